/*
 * Drives the start-up checks of Startup and the subscription in Subscribe through Robolectric, one
 * scenario per test. Each test first shapes a system service or a preference so that one start-up
 * branch is taken, then launches Startup, lets the looper run, and answers the dialog that branch
 * shows. The helpers find a showing dialog by its title, press its buttons, and type mails into
 * Subscribe while reading back the toast. Scenarios meet at two ends: the licence-buy dialog when
 * the app is not licensed, or Main once it is licensed and registered.
 */
package com.welledor.avertinoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Subscribe;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.classes.Md5;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Jobs 1 and 2: the start-up checks of Startup and the subscription of Subscribe.
 */
public class StartupTest extends Drive
{
	private static final String DEVICE = "356938035643809";
	private static final String MAC = "00:11:22:33:44:55";

	@Test
	public void freshStartEndsAtLicenceBuyDialog() throws Exception
	{
		// With no device id set, the open id falls back to the Wi-Fi MAC (see
		// openIdFallsBackToWifiMacElseWifiRequired), so this id is what the hash at the end is
		// checked against.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		Activity startup = this.launch();
		idle(1900);
		// The activity is recreated part way through its start-up delay. The assertions that
		// follow show the open id is still empty at that point and is only stored after 100 ms
		// more.
		startup = this.controller(startup).recreate().get();
		assertEquals("", Avertinoo.preferences.getOpenId());
		idle(100);
		assertEquals(Md5.encode(DEVICE), Avertinoo.preferences.getOpenId());
		AlertDialog buy = dialog(R.string.startup_license_forbid);
		assertEquals(string(R.string.startup_license_forbid), notification());
		assertFalse(Avertinoo.preferences.isLicensed());
		// The positive button opens the Market page of this package and closes Startup.
		click(buy, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(startup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=" + app().getPackageName(), market.getDataString());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void subscribeRegistersAndStartupGoesOnToMain() throws Exception
	{
		app();
		// Licence is set ahead so the checks pass it and Startup goes on to Subscribe.
		Avertinoo.preferences.setLicensed(true);
		Activity startup = this.launch();
		idle(2000);
		Subscribe subscribe = this.next(startup, Subscribe.class);
		new URL("http://www.app-service.example/subscribe/index.php?mail=taken@mail.example&id=other").openStream().close();
		assertEquals(string(R.string.subscribe_email_empty), send(subscribe, " "));
		assertEquals(string(R.string.subscribe_email_invalid), send(subscribe, "start@mail"));
		assertEquals(string(R.string.subscribe_email_invalid), send(subscribe, "taken@mail.example"));
		assertFalse(Avertinoo.preferences.isRegistred() || subscribe.isFinishing());
		// Spaces and capitals are accepted: the stored mail is trimmed and lower-cased, as the
		// next asserts show.
		assertNull(send(subscribe, " Start@Mail-Box.Example "));
		assertTrue(Avertinoo.preferences.isRegistred());
		assertEquals("start@mail-box.example", Avertinoo.preferences.getMail());
		assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
		// The Subscribe result is handed to Startup by hand, since the test drives both activities
		// itself; RESULT_OK lets Startup open Main.
		shadowOf(startup).receiveResult(subscribe.getIntent(), Activity.RESULT_OK, null);
		assertEquals(Main.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void emulatorIsRefused() throws Exception
	{
		app();
		// Forcing the emulator flag makes Startup refuse before any open id or licence is set, as
		// the last two asserts check.
		Avertinoo.isemulator = true;
		Activity startup = this.launch();
		idle(2000);
		click(dialog(R.string.startup_emulator_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(startup.isFinishing());
		assertFalse(Avertinoo.preferences.isLicensed());
		assertEquals("", Avertinoo.preferences.getOpenId());
	}

	@Test
	public void openIdFallsBackToWifiMacElseWifiRequired() throws Exception
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With no device id and a null MAC there is no open id source, so the Wi-Fi-required
		// dialog appears.
		shadowOf(info).setMacAddress(null);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		this.launch();
		idle(2000);
		AlertDialog wifi = dialog(R.string.startup_wifi_required_dialog_title);
		assertEquals("", Avertinoo.preferences.getOpenId());
		// The MAC is given before the click, so the retry triggered by the positive button finds
		// it and hashes it.
		shadowOf(info).setMacAddress(MAC);
		click(wifi, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Md5.encode(MAC), Avertinoo.preferences.getOpenId());
		dialog(R.string.startup_license_forbid);
	}

	@Test
	public void dataOffDialogContinuesToLicenceCheck() throws Exception
	{
		// A null active network makes Startup ask for data; accepting still goes on to the licence
		// check.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		this.launch();
		idle(2000);
		click(dialog(R.string.startup_data_disabled_dialog_title), DialogInterface.BUTTON_POSITIVE);
		dialog(R.string.startup_license_forbid);
	}

	@Test
	public void gpsOffDialogOpensSettingsThenMain() throws Exception
	{
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Avertinoo.preferences.setLicensed(true);
		Avertinoo.preferences.setRegistred(true);
		Activity startup = this.launch();
		idle(2000);
		click(dialog(R.string.startup_gps_disabled_dialog_title), DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(startup).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// GPS is enabled before the settings screen "returns". Even with RESULT_CANCELED, Startup
		// rechecks and proceeds to Main.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(startup).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(Main.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	// Waits for the shown alert dialog with a title.
	private static AlertDialog dialog(int title) throws InterruptedException
	{
		// The title is compared through String.valueOf, so a dialog without a title gives "null"
		// and never matches.
		waitFor(() ->
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && string(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		// The wait above guarantees this is the showing dialog with the wanted title.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Clicks a button of a dialog.
	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs the tasks posted by the click so its effects are visible to the next assert.
		idle(0);
	}

	// Types a mail in Subscribe, validates it and returns the toast shown, or null once it finishes.
	private static String send(Subscribe subscribe, String mail) throws InterruptedException
	{
		// Clearing old toasts keeps the previous send's toast from ending this wait at once.
		ShadowToast.reset();
		((EditText) subscribe.findViewById(R.id.subscribe_email)).setText(mail);
		subscribe.findViewById(R.id.subscribe_valid).performClick();
		// Either a toast (refused mail) or a finishing activity (accepted mail) ends the wait; in
		// the second case toast() yields null.
		waitFor(() -> toast() != null || subscribe.isFinishing());
		return toast();
	}
}
