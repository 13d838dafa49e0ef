/*
 * Covers the map screen, the preferences screen, the three web screens, going to and from the
 * background, and the rules of Countdown and Version, all on top of the shared base class. Most
 * tests launch Main past the splash and act on it with clicks, key events, GPS fixes and stretches
 * of looper time. They then check overlays, summaries, notifications, started intents and the
 * app's static state. The Countdown test logs every callback into one string, so the exact order
 * of start, tick, finish and cancel events is asserted in a single comparison. The private helpers
 * open Preferences from Main, find and click preferences by key, confirm dialogs and write boolean
 * preferences.
 */
package com.welledor.avertinoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Manual;
import com.welledor.avertinoo.activities.Map;
import com.welledor.avertinoo.activities.Member;
import com.welledor.avertinoo.activities.Preferences;
import com.welledor.avertinoo.activities.Unlock;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.classes.Bounds;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.classes.Version;

import java.net.URL;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Map, preferences, web screens, background, and the rules of Countdown and Version.
 */
public class MoreTest extends Drive
{
	@Test
	public void mapShowsAlertsAroundTheFirstFixAndClosesAfterAMinute() throws Exception
	{
		// Before launch, a request to the alert receiver posts an alert under another id at the
		// coordinates of the first fix, so the map has a live alert to show there.
		new URL("http://ws.alerts.example/receiver.php?id=other&lat=44.84&lon=-0.58&data=N,44.841,-0.581,10,0,1,50,T,0").openStream().close();
		pref(R.string.prefs_active_dangerfreq_key, false);
		Main main = launchMain(Main.class);
		main.findViewById(R.id.main_map_icon).performClick();
		Map map = next(main, Map.class);
		MapView view = map.findViewById(R.id.map_view);
		TextView count = map.findViewById(R.id.map_count);
		fix(44.84, -0.58, 50, 0);
		// The map is read only after the first sync has ended. Until then its centre and overlays
		// are not yet set from this fix.
		waitFor(() -> TaskData.syncFirst);
		Point centre = view.getProjection().toPixels(new GeoPoint(44840000, -580000), null);
		assertEquals(view.getWidth() / 2, centre.x, 1);
		assertEquals(view.getHeight() / 2, centre.y, 1);
		// 0.01° of longitude east of the centre must land 117 ± 1 px to the right, which pins the
		// zoom level the map opens at.
		assertEquals(117, view.getProjection().toPixels(new GeoPoint(44840000, -570000), null).x - centre.x, 1);
		assertEquals(1, view.getOverlays().size());
		// Twenty seconds pass before pressing live, so the count text checked next must already be
		// back at 60 after the press.
		idle(20000);
		map.findViewById(R.id.map_button_live).performClick();
		idle(0);
		assertEquals(2, view.getOverlays().size());
		assertTrue(((ToggleButton) map.findViewById(R.id.map_button_live)).isChecked());
		assertEquals(string(R.string.map_count, 60), count.getText().toString());
		fix(47.3941, 0.6848, 50, 0);
		map.findViewById(R.id.map_button_poi).performClick();
		idle(0);
		// The POI button must replace the live view with twelve overlays and uncheck live.
		assertEquals(12, view.getOverlays().size());
		assertFalse(((ToggleButton) map.findViewById(R.id.map_button_live)).isChecked());
		idle(30000);
		assertNotEquals(string(R.string.map_count, 60), count.getText().toString());
		// Any touch on the map must reset the count to 60. Thirty seconds of idling beforehand
		// make sure the count had moved.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(string(R.string.map_count, 60), count.getText().toString());
		// After recreation the map must survive 59 s of idling and be finishing by 64 s. The
		// closing delay is therefore counted again from the recreated activity.
		map = controller(map).recreate().get();
		idle(59000);
		assertFalse(map.isFinishing());
		idle(5000);
		assertTrue(map.isFinishing());
	}

	@Test
	public void preferencesShowChoicesPreviewThemAndOpenTheirScreens() throws Exception
	{
		Preferences prefs = preferences(launchMain(Main.class));
		ListPreference vehicle = (ListPreference) find(prefs, R.string.prefs_vehicle_key);
		ListPreference sound = (ListPreference) find(prefs, R.string.prefs_sound_dangerfreq_key);
		ListPreference vibrate = (ListPreference) find(prefs, R.string.prefs_vibrate_perturbation_key);
		// The summaries are expected to follow each list's chosen entry at once after setValue.
		assertEquals("Car", vehicle.getSummary());
		assertEquals("Sound 4", sound.getSummary());
		vehicle.setValue("moto");
		sound.setValue("voice");
		assertEquals("Motorbike", vehicle.getSummary());
		assertEquals("Voice", sound.getSummary());
		// Choosing a sound must play it as a preview, which played reads from the sound pool.
		assertTrue(played(R.raw.voice_z));
		sound.setValue("sound2");
		assertTrue(played(R.raw.alarm2));
		assertTrue(sound.isEnabled());
		// The vibration choice is expected to be disabled while vibration is off. Toggling the
		// sound and vibration boxes then swaps which list is enabled.
		assertFalse(vibrate.isEnabled());
		((CheckBoxPreference) find(prefs, R.string.prefs_active_sound_key)).setChecked(false);
		((CheckBoxPreference) find(prefs, R.string.prefs_active_vibrate_key)).setChecked(true);
		assertFalse(sound.isEnabled());
		assertTrue(vibrate.isEnabled());
		vibrate.setValue("vibrate3");
		assertEquals("3 vibrations", vibrate.getSummary());
		// vibrate3 previews as no delay, then three 100 ms pulses separated by 150 ms pauses,
		// giving seven values.
		assertArrayEquals(new long[] {0, 100, 150, 100, 150, 100, 150}, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		click(prefs, R.string.prefs_manual_key);
		next(prefs, Manual.class);
		click(prefs, R.string.prefs_member_key);
		next(prefs, Member.class);
		// Contact starts a chooser that wraps a send intent and marks multitaskTemp, since it
		// leaves for another app.
		click(prefs, R.string.prefs_contact_key);
		Intent chooser = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		assertTrue(Avertinoo.multitaskTemp);
	}

	@Test
	public void preferencesResetThePoiDatabaseAndAllChoices() throws Exception
	{
		Main main = launchMain(Main.class);
		Preferences prefs = preferences(main);
		// The POI table is emptied first, so the 13 alerts counted next can only come from the
		// reset.
		Avertinoo.database.injectSqlRequest("DELETE FROM poi");
		click(prefs, R.string.prefs_resetpoi_key);
		confirm();
		// After confirmation the table must be refilled with 13 alerts in that area at version
		// 2.001, and Preferences must finish.
		assertEquals(13, Avertinoo.database.getPoiAlertsIn(new Bounds(new Geopoint(47.3941, 0.6848), 30000)).size());
		assertEquals("2.001", Avertinoo.database.version);
		assertTrue(prefs.isFinishing());
		controller(prefs).pause().stop().destroy();
		prefs = preferences(main);
		((CheckBoxPreference) find(prefs, R.string.prefs_active_multitask_key)).setChecked(true);
		// Resetting everything must clear the multitask choice while keeping the licence, the
		// registration and the mail. Preferences must finish and start itself again.
		click(prefs, R.string.prefs_resetall_key);
		confirm();
		assertFalse(Avertinoo.preferences.isActiveMultitask());
		assertTrue(Avertinoo.preferences.isLicensed() && Avertinoo.preferences.isRegistred());
		assertEquals(MAIL, Avertinoo.preferences.getMail());
		assertTrue(prefs.isFinishing());
		next(prefs, Preferences.class);
		fix(47.3941, 0.6848, 50, 0);
		// After the reset, a fix must still trigger exactly one successful sync.
		waitFor(() -> TaskData.syncSuccessTot == 1);
	}

	@Test
	public void webScreensLoadTheirPageAndSendMailLinksToAnotherApp() throws Exception
	{
		launchMain(Main.class);
		String[] pages = {"https://www.roadwatch.example/doc.php?mobile=iphone",
			"https://www.roadwatch.example/membres/index.php?id=&serial=" + Avertinoo.preferences.getOpenId() + "&mobile=iphone",
			"http://www.app-service.example/doc.php?rub=unlock&mobile=iphone"};
		Class<?>[] types = {Manual.class, Member.class, Unlock.class};
		// Each screen must load its page and let web links load inside the WebView, returning
		// false and starting nothing. A mailto link must instead be handed off as an ACTION_VIEW
		// intent.
		for (int i = 0; i < 3; i++)
		{
			Activity screen = start(types[i].asSubclass(Activity.class), new Intent(app(), types[i]));
			WebView web = screen.findViewById(R.id.browser_webview);
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.roadwatch.example/faq.php"));
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@mail.example"));
			Intent mail = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, mail.getAction());
			assertEquals("mailto:help@mail.example", mail.getDataString());
		}
	}

	@Test
	public void leavingStopsTheAppUnlessAnotherAppWasOpenedAndComingBackRestarts() throws Exception
	{
		Main main = launchMain(Main.class);
		ActivityController<Main> controller = controller(main);
		// The music click marks another app as opened, so the following stop goes to the
		// background with a notification of 10 min 0 s instead of ending.
		main.findViewById(R.id.main_music_icon).performClick();
		controller.pause().stop();
		assertEquals(string(R.string.application_background_notification, 10, 0), notification());
		controller.restart().resume();
		assertEquals(string(R.string.application_foreground_notification), notification());
		// Coming back must show the foreground notification and stop the background countdown.
		assertFalse(Avertinoo.multitaskCountdown.isRunning());
		// Without another app opened, this stop must remove the notification and finish Main.
		controller.pause().stop();
		assertNull(notification());
		assertTrue(main.isFinishing());
		fix(47.3941, 0.6848, 50, 0);
		// A fix sent while stopped must be ignored. After restart the locator must take fixes
		// again.
		assertNull(Avertinoo.locator.currLocation);
		controller.restart();
		fix(47.3941, 0.6848, 50, 0);
		assertNotNull(Avertinoo.locator.currLocation);
	}

	@Test
	public void multitaskingCountsTenMinutesInTheNotificationThenStops() throws Exception
	{
		// With multitasking chosen in the preferences, stopping goes to the background without any
		// other app being opened.
		pref(R.string.prefs_active_multitask_key, true);
		Main main = launchMain(Main.class);
		ActivityController<Main> controller = controller(main);
		controller.pause().stop();
		idle(5000);
		// Five seconds into the ten-minute countdown, the notification is expected to read 9 min
		// 55 s.
		assertEquals(string(R.string.application_background_notification, 9, 55), notification());
		controller.restart().resume();
		// Ten minutes in the foreground must not end the app, so the countdown only runs while
		// stopped.
		idle(600000);
		assertEquals(string(R.string.application_foreground_notification), notification());
		assertFalse(main.isFinishing());
		controller.pause().stop();
		// The countdown restarts on each stop. Main is still alive at 599 s and finishes, with its
		// notification removed, at 600 s.
		idle(599000);
		assertFalse(main.isFinishing());
		idle(1000);
		assertNull(notification());
		assertTrue(main.isFinishing());
	}

	@Test
	public void countdownTicksFinishesAtZeroCancelsWhenRunningAndRestarts()
	{
		StringBuilder log = new StringBuilder();
		// The trace of the log reads as follows. start logs s3 and an immediate c3, and the tick
		// at 1000 ms logs c2. Restarting at 1500 ms begins again with s3 c3, followed by c2 and
		// c1, and the 3000 ms step logs f instead of c0. The later cancel of this ended countdown
		// logs nothing.
		Countdown three = countdown(3, log).start();
		idle(1500);
		three.start();
		idle(3000);
		three.cancel();
		assertFalse(three.isRunning());
		// A count of zero is expected to start and finish at once, so s0 and f are logged and the
		// countdown is not left running.
		assertFalse(countdown(0, log).start().isRunning());
		// A negative count never reaches zero. It keeps ticking downwards, with c-1 right away and
		// then c-2, c-3 and c-4 over three seconds. Its cancel logs x-4, after which nothing more
		// is logged.
		Countdown endless = countdown(-1, log).start();
		idle(3000);
		assertTrue(endless.isRunning());
		endless.cancel();
		idle(3000);
		assertEquals(" s3 c3 c2 s3 c3 c2 c1 f s0 f s-1 c-1 c-2 c-3 c-4 x-4", log.toString());
	}

	@Test
	public void versionsCompareByTheirDottedNumbers()
	{
		// Components are compared as numbers, not as text: 10.0 exceeds 9.99 and 1.10 exceeds 1.9.
		assertEquals(-1, new Version("2.001").compareTo(new Version("2.002")));
		assertEquals(1, new Version("10.0").compareTo(new Version("9.99")));
		assertEquals(1, new Version("1.10").compareTo(new Version("1.9")));
		assertEquals(-1, new Version("1").compareTo(new Version("5")));
		assertEquals(-1, new Version("").compareTo(new Version("0.0.1")));
		// Missing or trailing zero components count as zero. So 2.1 equals 2.1.0, and an empty
		// version equals 0 both in equals and in hashCode.
		assertEquals(0, new Version("2.1").compareTo(new Version("2.1.0")));
		assertEquals(new Version("2.1"), new Version("2.1.0"));
		assertEquals(new Version(""), new Version("0"));
		assertEquals(new Version("").hashCode(), new Version("0").hashCode());
		assertFalse(new Version("9.099").equals(new Version("2.002")));
	}

	// Opens the preferences with Main's menu key.
	private Preferences preferences(Main main)
	{
		// onKeyDown is called directly here, unlike the dispatched key event in MainTest, and must
		// still start Preferences.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return next(main, Preferences.class);
	}

	private static Preference find(Preferences prefs, int key)
	{
		return prefs.findPreference(string(key));
	}

	private static void click(Preferences prefs, int key)
	{
		Preference preference = find(prefs, key);
		// The preference's click listener is called directly rather than through a view. A
		// preference without a listener would therefore throw here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle(0);
	}

	private static void confirm()
	{
		// This clicks the positive button of the newest alert dialog, so it must run right after
		// the click that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static void pref(int key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(string(key), value).commit();
	}

	// Destroys the finished activities (Startup), as the host does, and returns the activity.

	private static Countdown countdown(int count, StringBuilder log)
	{
		// Each callback appends a letter and the value it receives, and ticks are spaced 1000 ms
		// apart in looper time.
		return new Countdown(count, 1000)
		{
			@Override
			public void onStart(int value)
			{
				log.append(" s").append(value);
			}

			@Override
			public void onCount(int value)
			{
				log.append(" c").append(value);
			}

			@Override
			public void onCancel(int value)
			{
				log.append(" x").append(value);
			}

			@Override
			public void onFinish()
			{
				log.append(" f");
			}
		};
	}
}
