/*
 * Drives Main through the shared base class: each test licenses, registers and launches the app,
 * then feeds GPS fixes, clicks, key events and preference edits. It then asserts what the screen,
 * sounds, vibrator, content resolver and toasts show. Private helpers read a TextView's text, the
 * resource an ImageView was built from and the final colour of the medaillon background. Another
 * helper finds the top-most child of a layout with a given background colour, which is how the
 * night and flash filters are located. drive idles one second of looper time before each fix, so
 * successive fixes arrive a second apart.
 */
package com.welledor.avertinoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Map;
import com.welledor.avertinoo.activities.Preferences;
import com.welledor.avertinoo.activities.Report;
import com.welledor.avertinoo.application.Avertinoo;

import example.alerts.AlertServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Main's screen and buttons: jobs 3, 8, 11, 15, 16, 17 and 19.
 */
public class MainTest extends Drive
{
	@Test
	public void screenShowsAlertPositionAndSync() throws Exception
	{
		// Before any fix, the screen must show placeholders: a dash for risk, the road medaillon
		// in blue, and the opener and follower panels instead of the alert panels.
		Main main = launchMain(Main.class);
		assertEquals("-", text(main, R.id.main_risk_value));
		assertEquals("risk", text(main, R.id.main_risk_label));
		assertEquals(R.drawable.medaillon_road, res(main, R.id.main_medaillon_icon));
		assertEquals(colour(main, R.color.blue), medaillon(main));
		assertVisible(main, true, R.id.main_include_opener, R.id.main_include_follower);
		assertVisible(main, false, R.id.main_include_alert, R.id.main_include_distance, R.id.main_include_moto);
		// At 80 km/h the expected speed of 50 in mph matches 80 × 0.62 = 49.6 rounded. The 10 m
		// accuracy set by fix is expected as 11 yd, since 10 / 0.9144 ≈ 10.9.
		fix(47.4118, 0.705, 80, 180);
		// One second of looper time lets the posted UI updates and the alert lookup reach the
		// views before they are read.
		idle(1000);
		assertEquals("Red light", text(main, R.id.main_alert_value));
		assertEquals("Radar", text(main, R.id.main_alert_label));
		assertEquals(R.drawable.medaillon_redlight, res(main, R.id.main_medaillon_icon));
		assertEquals(colour(main, R.color.red), medaillon(main));
		assertVisible(main, true, R.id.main_include_alert, R.id.main_include_distance);
		assertVisible(main, false, R.id.main_include_opener, R.id.main_include_follower, R.id.main_include_moto);
		assertEquals("220", text(main, R.id.main_distance_value));
		assertEquals("yd", text(main, R.id.main_distance_unit));
		assertEquals("50", text(main, R.id.main_speed_value));
		assertEquals(R.drawable.unit_mph_icon, res(main, R.id.main_unit_icon));
		// The speed text turns red because 50 is expected to equal the speed sign's value here.
		assertEquals(colour(main, R.color.red), ((TextView) main.findViewById(R.id.main_speed_value)).getCurrentTextColor());
		assertEquals("50", text(main, R.id.main_speedsign_value));
		assertEquals("Avenue de Grammont", text(main, R.id.main_textinfo_value));
		assertEquals("47.411800°", text(main, R.id.main_latitude_value));
		assertEquals("0.705000°", text(main, R.id.main_longitude_value));
		assertEquals("180°", text(main, R.id.main_bearing_value));
		assertEquals("11yd", text(main, R.id.main_accuracy_value));
		assertEquals("v 2.001", text(main, R.id.main_poiversion_value));
		// Only the hh:mm shape of the sync time is checked, since the time depends on when the
		// test runs.
		assertTrue(text(main, R.id.main_lastsync_value).matches("\\d\\d:\\d\\d"));
		assertEquals(AlertServer.interval + "s", text(main, R.id.main_frequency_value));
		// The radius is converted with the same 0.62 factor and rounded. A radius of 30 km, for
		// instance, would read 19mi.
		assertEquals(Math.round(AlertServer.radius * 0.62f) + "mi", text(main, R.id.main_radius_value));
		assertTrue(text(main, R.id.main_risk_value).matches("\\d+"));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void screenInKmhLabelsAndMotoPanels() throws Exception
	{
		// The vehicle preference is written before launch so Main builds its panels for a
		// motorbike from the start.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(string(R.string.prefs_vehicle_key), "moto").commit();
		Main main = launchMain(Main.class);
		// Two fixes a second apart and 0.0005° of latitude apart. The screen is checked only after
		// the second one.
		drive(43.3, 5.37, 60);
		drive(43.3005, 5.37, 60);
		assertEquals("60", text(main, R.id.main_speed_value));
		assertEquals(R.drawable.unit_kmh_icon, res(main, R.id.main_unit_icon));
		assertEquals(colour(main, R.color.white), ((TextView) main.findViewById(R.id.main_speed_value)).getCurrentTextColor());
		// Under the French locale the same 10 m accuracy and the radius stay metric, and the speed
		// shows unconverted in km/h.
		assertEquals("10m", text(main, R.id.main_accuracy_value));
		assertEquals(AlertServer.radius + "km", text(main, R.id.main_radius_value));
		assertEquals(colour(main, R.color.blue), medaillon(main));
		assertVisible(main, true, R.id.main_include_opener, R.id.main_include_moto);
		assertVisible(main, false, R.id.main_include_alert, R.id.main_include_distance, R.id.main_include_follower);
		// Main's static setters are called directly. "3" must give plural labels and "1" a
		// singular one, and the ZCF medaillon turns the background orange.
		Main.setRiskValue("3");
		Main.setMeerkatValue("3");
		Main.setOpenerValue("3");
		Main.setFollowerValue("1");
		Main.setMedaillonIcon(Main.MEDAILLON_ZCF);
		idle(1000);
		assertEquals("risks", text(main, R.id.main_risk_label));
		assertEquals("meerkats", text(main, R.id.main_meerkat_label));
		assertEquals("openers", text(main, R.id.main_opener_label));
		assertEquals("follower", text(main, R.id.main_follower_label));
		assertEquals(colour(main, R.color.orange), medaillon(main));
		assertVisible(main, true, R.id.main_include_alert, R.id.main_include_distance);
		assertVisible(main, false, R.id.main_include_opener, R.id.main_include_moto);
	}

	@Test
	public void limiterWarnsOnCrossingEnabledSpeeds() throws Exception
	{
		// Both vibration preferences are set before launch so the limiter warning is expected to
		// vibrate as well.
		prefs(R.string.prefs_active_vibrate_key, true, R.string.prefs_vibrate_limiter_key, true);
		Main main = launchMain(Main.class);
		// The flash filter is located before driving so its animation count can be compared later.
		View flash = filter(main, R.id.main_layout, R.color.flash_filter);
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
		drive(48.58, 7.75, 40);
		drive(48.58, 7.75, 60);
		drive(48.58, 7.75, 100);
		// The limiter is enabled only after the car has already run at 40, 60 and 100 km/h.
		main.findViewById(R.id.main_limit_icon).performClick();
		idle(0);
		assertEquals("Speed limiter on", toast());
		assertEquals(R.drawable.button_limit_enabled, res(main, R.id.main_limit_icon));
		// Rising to 115 right after enabling must stay silent, with no flash and no vibration. The
		// later drop to 45 followed by 55 must sound once, flash once and vibrate with a
		// three-value pattern.
		drive(48.58, 7.75, 115);
		assertFalse(played(R.raw.limiter));
		assertEquals(0, shadowOf(flash).getAnimations().size());
		assertNull(vibrator.getPattern());
		drive(48.58, 7.75, 45);
		drive(48.58, 7.75, 55);
		assertTrue(played(R.raw.limiter));
		assertEquals(1, shadowOf(flash).getAnimations().size());
		assertEquals(3, vibrator.getPattern().length);
		// A second click turns the limiter off and swaps the icon back.
		main.findViewById(R.id.main_limit_icon).performClick();
		idle(0);
		assertEquals("Speed limiter off", toast());
		assertEquals(R.drawable.button_limit_disabled, res(main, R.id.main_limit_icon));
	}

	@Test
	public void nightFilterOnMainMapAndReport() throws Exception
	{
		Main main = launchMain(Main.class);
		main.findViewById(R.id.main_night_icon).performClick();
		idle(0);
		assertEquals("Night mode on", toast());
		// Main hides the filter with INVISIBLE rather than GONE, so the check compares against
		// exact visibility values.
		assertEquals(View.VISIBLE, filter(main, R.id.main_layout, R.color.night_filter).getVisibility());
		main.findViewById(R.id.main_map_icon).performClick();
		// Map and Report must each carry their own night filter view while night mode is on.
		assertNotNull(filter(next(main, Map.class), R.id.map_layout, R.color.night_filter));
		// A position is sent before the layout click that is expected to open Report.
		fix(47.0, 1.0, 50, 0);
		main.findViewById(R.id.main_layout).performClick();
		assertNotNull(filter(next(main, Report.class), R.id.report_layout, R.color.night_filter));
		main.findViewById(R.id.main_night_icon).performClick();
		idle(0);
		assertEquals("Night mode off", toast());
		assertEquals(View.INVISIBLE, filter(main, R.id.main_layout, R.color.night_filter).getVisibility());
		// The saved state key is written directly, then Main is destroyed and started afresh. The
		// filter must show on creation from that preference alone, with no click.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("nightModeState", true).commit();
		main.finish();
		controller(main).pause().stop().destroy();
		main = start(Main.class, new Intent(app(), Main.class));
		idle(0);
		assertEquals(View.VISIBLE, filter(main, R.id.main_layout, R.color.night_filter).getVisibility());
	}

	@Test
	public void musicOpensPlayerOrToasts() throws Exception
	{
		Main main = launchMain(Main.class);
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that nothing resolves. This makes the first click take the toast path and leave
		// multitaskTemp false.
		shadowOf(app()).checkActivities(true);
		main.findViewById(R.id.main_music_icon).performClick();
		assertEquals("No music player found", toast());
		assertFalse(Avertinoo.multitaskTemp);
		Intent player = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		// Once a resolver entry exists for the music player action, the click must start that
		// intent and mark multitaskTemp, so leaving for the player is not treated as quitting.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(player, new ResolveInfo());
		main.findViewById(R.id.main_music_icon).performClick();
		assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(Avertinoo.multitaskTemp);
	}

	@Test
	public void longPressSavesScreenshot() throws Exception
	{
		Main main = launchMain(Main.class);
		View flash = filter(main, R.id.main_layout, R.color.flash_filter);
		ShadowContentResolver resolver = shadowOf(main.getContentResolver());
		// Sound and flash are turned off after the flash view was found, so the first screenshot
		// must neither play the shutter sound nor animate.
		prefs(R.string.prefs_active_sound_key, false, R.string.prefs_active_flash_key, false);
		assertTrue(main.findViewById(R.id.main_layout).performLongClick());
		idle(0);
		assertFalse(played(R.raw.apn));
		assertEquals(0, shadowOf(flash).getAnimations().size());
		// The screenshot is saved through the content resolver in pending form. It is inserted
		// with the expected name prefix, then updated with IS_PENDING set to 0, and nothing is
		// deleted.
		assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Screenshot Avertinoo "));
		assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertTrue(resolver.getDeletedUris().isEmpty());
		prefs(R.string.prefs_active_sound_key, true, R.string.prefs_active_flash_key, true);
		main.findViewById(R.id.main_layout).performLongClick();
		idle(0);
		assertTrue(played(R.raw.apn));
		assertEquals(1, shadowOf(flash).getAnimations().size());
		// Two inserts in total, one per long press, whatever the sound and flash settings.
		assertEquals(2, resolver.getInsertStatements().size());
	}

	@Test
	public void secondBackWithinTwoSecondsFinishes() throws Exception
	{
		Main main = launchMain(Main.class);
		// The first back press must be consumed and only toast, not finish.
		assertTrue(back(main));
		assertEquals("Press back again to quit", toast());
		int toasts = shadowOf(app()).getShownToasts().size();
		// After 2.1 s the window has expired, so this press counts as a first press again: it adds
		// one toast and does not finish.
		idle(2100);
		back(main);
		assertFalse(main.isFinishing());
		assertEquals(toasts + 1, shadowOf(app()).getShownToasts().size());
		// One second later is inside the two-second window, so this press finishes.
		idle(1000);
		back(main);
		assertTrue(main.isFinishing());
		// Restored with its saved state after the process was killed: Main's static fields are back to null.
		controller(main).pause().stop().destroy();
		// Every static non-final field of Main is set to null to mimic a killed process, then Main
		// is rebuilt with a saved-state Bundle. The back handling must still work from that state.
		for (Field field : Main.class.getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
			{
				field.setAccessible(true);
				field.set(null, null);
			}
		ActivityController<Main> restored = Robolectric.buildActivity(Main.class).setup(new Bundle());
		idle(0);
		assertTrue(back(restored.get()));
		assertEquals("Press back again to quit", toast());
		restored.get().finish();
		restored.pause().stop().destroy();
	}

	@Test
	public void preferencesReturnReloadsWallpaperAndPanels() throws Exception
	{
		Main main = launchMain(Main.class);
		assertEquals(R.drawable.bg_carbon, res(main, R.id.main_background_image));
		// The menu key is dispatched as a full key event, and Main must answer by starting
		// Preferences.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent preferences = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), preferences.getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(string(R.string.prefs_background_key), "sky")
				.putString(string(R.string.prefs_vehicle_key), "moto").commit();
		// Returning RESULT_OK delivers the result to Main. Main must then reload the background
		// from the edited preference and show the moto panel without being restarted.
		shadowOf(main).receiveResult(preferences, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(R.drawable.bg_sky, res(main, R.id.main_background_image));
		assertVisible(main, true, R.id.main_include_moto);
		fix(46.0, 2.0, 50, 0);
		main.findViewById(R.id.main_layout).performClick();
		// Report is expected to use the same wallpaper as Main.
		assertEquals(R.drawable.bg_sky, res(next(main, Report.class), R.id.report_background_image));
	}

	private static String text(Activity activity, int id)
	{
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	private static int res(Activity activity, int id)
	{
		// getCreatedFromResId gives the drawable resource the ImageView was inflated from, so
		// icons are compared by resource id and not by pixels.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int colour(Activity activity, int id)
	{
		// This returns the colour's packed int, which is what ColorDrawable.getColor and
		// getCurrentTextColor also return.
		return activity.getResources().getColor(id);
	}

	private static int medaillon(Activity activity)
	{
		Drawable drawable = ((ImageView) activity.findViewById(R.id.main_background_color)).getDrawable();
		// When the background colour changes by a transition, layer 1 holds the target colour.
		// That layer is read so the assertion does not depend on the animation's progress.
		if (drawable instanceof TransitionDrawable)
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		return ((ColorDrawable) drawable).getColor();
	}

	private static void assertVisible(Activity activity, boolean visible, int... ids)
	{
		for (int id : ids)
			assertEquals(activity.getResources().getResourceEntryName(id), visible, activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static View filter(Activity activity, int layout, int colour)
	{
		ViewGroup group = activity.findViewById(layout);
		// Children are scanned from last to first, so the top-most overlay of that colour is the
		// one found. The helper returns null when none matches.
		for (int i = group.getChildCount() - 1; i >= 0; i--)
			if (group.getChildAt(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) group.getChildAt(i).getBackground()).getColor() == colour(activity, colour))
				return group.getChildAt(i);
		return null;
	}

	private static void drive(double lat, double lon, float kmh) throws InterruptedException
	{
		idle(1000);
		fix(lat, lon, kmh, 0);
	}

	private static void prefs(int key1, boolean value1, int key2, boolean value2)
	{
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(string(key1), value1).putBoolean(string(key2), value2).commit();
	}

	private static boolean back(Activity activity)
	{
		// Returns whether the activity consumed the key. The tests rely on this being true for a
		// press that only toasts.
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
