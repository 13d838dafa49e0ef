/*
 * Checks the server sync, POI download and road-name lookup of the app against the test alert
 * server, plus XmlRequest parsing and Database queries directly. Sync tests feed GPS fixes with
 * fix or move, wait on TaskData counters, then read screen values, dialogs and the server's stored
 * lines. AlertServer settings are static and shared by every test, so each test that changes one
 * restores it in a finally block. Street replaces Geocoder so the road name is whatever the test
 * sets.
 */
package com.welledor.avertinoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Preferences;
import com.welledor.avertinoo.activities.Subscribe;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.application.TaskGeo;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Bounds;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.classes.XmlRequest;
import com.welledor.avertinoo.managers.Database;

import example.alerts.AlertServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Server sync, POI database and road name (jobs 5, 6, 20), and the rules of XmlRequest and Database.
 */
public class SyncTest extends Drive
{
	/** Geocoder of the tests (robolectric.properties names it): one address on the street set here. */
	@Implements(Geocoder.class)
	public static class Street
	{
		/**
		 * Static and shared across tests, so roadNameShown resets it to null afterwards.
		 */
		static String name;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max)
		{
			// Any coordinates give the same single address; only the thoroughfare is set.
			Address address = new Address(Locale.getDefault());
			address.setThoroughfare(name);
			return List.of(address);
		}
	}

	@Test
	public void syncAppliesEveryAnswer() throws Exception
	{
		Main main = launchMain(Main.class);
		String id = Avertinoo.preferences.getOpenId();
		// POI updates are disabled so only the sync is exercised, and the sync sound is enabled so
		// played(R.raw.synchro) can be checked later.
		prefs().edit().putBoolean("active_poiupdate", false).putString("sound_synchronize", "sound").commit();
		// Another driver's sync leaves a live alert near Lyon, which this driver's first sync
		// receives (its genre 'M' is checked below).
		send("reporter", "N,45.76,4.84,10,90,1,50,M,1");
		// Server answers are tuned so each one can be seen on screen or in TaskData. The finally
		// block puts every value back to its default.
		AlertServer.interval = 0;
		AlertServer.seuilDistance = 300;
		AlertServer.seuilDeviance = 30;
		AlertServer.disabledAfftac = 1;
		// The popup text comes back as a toast, the message text as a dialog.
		AlertServer.setText("popup", "Hello");
		AlertServer.setText("message", "Read me");
		try
		{
			fix(45.75, 4.84, 50, 0);
			waitFor(() -> TaskData.syncSuccessTot == 1);
			assertEquals("1 1 1 0 0 ' 0s 6mi", text(main, R.id.main_risk_value) + " " + text(main, R.id.main_meerkat_value) + " "
					+ text(main, R.id.main_opener_value) + " " + text(main, R.id.main_follower_value) + " "
					+ text(main, R.id.main_lastmeerkat_value) + " " + text(main, R.id.main_frequency_value) + " " + text(main, R.id.main_radius_value));
			assertEquals(300, TaskData.syncDistMin, 0);
			assertEquals(30, TaskData.syncBrngMax);
			assertTrue(TaskData.allowfeedm && TaskData.acdisabled && !Avertinoo.syncforce);
			assertEquals("Hello", toast());
			assertEquals("Read me", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(TaskData.userwelcome);
			assertEquals("driver", TaskData.userpseudo);
			assertEquals(string(R.string.application_foreground_notification), notification());
			Alert live = Avertinoo.database.getLiveAlertsIn(new Bounds(Avertinoo.locator.currLocation, 3000)).get(0);
			assertEquals('M', live.getGenre());

			AlertServer.setText("savemessage", "Once");
			AlertServer.forceData = 1;
			// At 45.751 the car is about 111 m from the first fix (0.001° of latitude), below the
			// 300 m sync distance. A report line is queued locally, but nothing reaches the server
			// yet.
			move(45.751, 90);
			assertTrue(TaskData.syncList.startsWith("R,") && AlertServer.getLines(id).isEmpty());
			// At 45.755 it is about 556 m from the first fix, above 300 m, so a sync runs and
			// sends both queued R lines. forceData makes the answer set syncforce and play the
			// sync sound.
			move(45.755, 90);
			waitFor(() -> TaskData.syncSuccessTot == 2);
			assertEquals(2, AlertServer.getLines(id).stream().filter(line -> line.startsWith("R,")).count());
			assertTrue(played(R.raw.synchro) && Avertinoo.syncforce);
			assertEquals("Once", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

			int shown = ShadowDialog.getShownDialogs().size();
			// The same savemessage text a second time adds no dialog, so the count of shown
			// dialogs stays the same.
			AlertServer.setText("savemessage", "Once");
			move(45.755, 90);
			waitFor(() -> TaskData.syncSuccessTot == 3);
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			// An open id the server does not know makes the next sync clear the registration and
			// open Subscribe.
			Avertinoo.preferences.setOpenId("stranger");
			move(45.755, 90);
			waitFor(() -> TaskData.syncSuccessTot == 4);
			assertFalse(Avertinoo.preferences.isRegistred());
			next(main, Subscribe.class);
			send("reporter", "F," + live.getNum() + ",45.76,4.84,M,90,0");
		}
		finally
		{
			AlertServer.interval = 60;
			AlertServer.seuilDistance = 500;
			AlertServer.seuilDeviance = 45;
			AlertServer.disabledAfftac = 0;
			AlertServer.forceData = 0;
		}
	}

	@Test
	public void poiDownloadedAndReset() throws Exception
	{
		Main main = launchMain(Main.class);
		// The bundled POI database starts at version 2.001; the automatic download on the first
		// fix lifts it to 2.002.
		assertEquals("2.001", Avertinoo.database.version);
		prefs().edit().putString("poidownload", "automatic").commit();
		fix(48.85, 2.35, 50, 0);
		waitFor(() -> "2.002".equals(Avertinoo.database.version));

		prefs().edit().putString("poidownload", "manuel").commit();
		try
		{
			// A server error first leaves the reset database as it is; the download that follows succeeds.
			for (int status : new int[] {500, 200})
			{
				AlertServer.poiStatus = status;
				Preferences preferences = start(Preferences.class, new Intent(app(), Preferences.class));
				Preference reset = preferences.findPreference(string(R.string.prefs_resetpoi_key));
				reset.getOnPreferenceClickListener().onPreferenceClick(reset);
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitFor(() -> string(R.string.main_dialog_download_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
				assertEquals("2.001", Avertinoo.database.version);
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
				assertEquals(status == 200 ? "2.002" : "2.001", Avertinoo.database.version);
			}
		}
		finally
		{
			AlertServer.poiStatus = 200;
		}
		// After the successful pass the progress dialog ends at 100.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		assertEquals("v 2.002", text(main, R.id.main_poiversion_value));
	}

	@Test
	public void lockedDownloadAsksUnlock() throws Exception
	{
		launchMain(Main.class);
		Avertinoo.preferences.setOpenId("locked");
		// For a locked id, the download clears the licence, leaves the database at version "0" and
		// shows the unlock dialog.
		AlertServer.lock("locked");
		fix(44.84, -0.58, 50, 0);
		waitFor(() -> !Avertinoo.preferences.isLicensed());
		assertEquals("0", Avertinoo.database.version);
		assertEquals(string(R.string.main_dialog_unlock_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void roadNameShown() throws Exception
	{
		Main main = launchMain(Main.class);
		Street.name = "Cours Victor Hugo";
		try
		{
			fix(44.84, -0.58, 50, 0);
			// The lookup result lands in TaskGeo.roadName first; the on-screen text is read after
			// a later fix a second on.
			waitFor(() -> Street.name.equals(TaskGeo.roadName));
			idle(1000);
			fix(44.8401, -0.58, 50, 0);
			assertEquals(Street.name, text(main, R.id.main_textinfo_value));
		}
		finally
		{
			Street.name = null;
		}
	}

	@Test
	public void xmlRequestParsesAndFails() throws Exception
	{
		// Port 0 lets the system pick a free port. Only the /ok path answers 200; any other path
		// answers 500 with the same body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "<?xml version=\"1.0\"?><answer>\n<sql>a</sql><poi>2</poi><sql>b &amp; c</sql><none/></answer>".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Elements are grouped by tag in document order, entities are decoded, and an empty
			// element gives an empty list.
			assertEquals("{none=[], poi=[2], sql=[a, b & c]}", request(url + "/ok"));
			assertEquals("error", request(url + "/ko"));
			// Nothing listens on port 1, so the connection fails and onError is called.
			assertEquals("error", request("http://127.0.0.1:1/"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void databaseQueriesByBounds() throws Exception
	{
		Database database = Avertinoo.database;
		// The bundled database holds version 2.001 with 13 as its number.
		assertEquals("2.001 13", database.version + " " + database.number);
		database.injectSqlRequest("INSERT INTO live (num, lat, lon, genre, ac, cap, speed, minute, route, poly) VALUES (500, 47.3941, 0.6848, 'T', 0, NULL, NULL, '5', '', NULL)");
		// This live row lies in Paris, outside the 1000 m bounds around the first one, so it is
		// never returned.
		database.injectSqlRequest("INSERT INTO live (num, lat, lon, genre, ac, cap, speed, minute, route, poly) VALUES (501, 48.85, 2.35, 'T', 0, 90, NULL, '5', '', NULL)");
		Bounds bounds = new Bounds(new Geopoint(47.3941, 0.6848), 1000);
		ArrayList<Alert> near = database.getNearAlertsIn(bounds);
		// Near alerts list the live row first, then the POIs; the two asserts below check that
		// they split into exactly those parts.
		assertEquals("[500, 1, 2, 9]", nums(near));
		assertEquals(near.subList(1, 4), database.getPoiAlertsIn(bounds));
		assertEquals(near.subList(0, 1), database.getLiveAlertsIn(bounds));
		Alert poi = near.get(1), live = near.get(0);
		assertEquals("90 50 Boulevard Heurteloup null null 5", poi.getCap() + " " + poi.getSpeed() + " " + poi.getRoute() + " "
				+ live.getCap() + " " + live.getSpeed() + " " + live.getMinute());
		assertEquals(4, database.getPoiAlertsIn(new Bounds(new Geopoint(47.375, 0.685), 100)).get(0).getPoly().size());
		// Purging removes only live rows; the POIs stay.
		database.purgeLiveAlerts();
		assertEquals("[1, 2, 9]", nums(database.getNearAlertsIn(bounds)));

		// A database file with no content reports version "0" and number 0, and purging or
		// querying it does not fail.
		Database empty = new Database(app(), "empty.sqlite").open();
		assertEquals("0 0", empty.version + " " + empty.number);
		empty.purgeLiveAlerts();
		assertTrue(empty.getNearAlertsIn(bounds).isEmpty());
		empty.close();
	}

	// A position at Lyon a second after the last one.
	private static void move(double lat, float bearing) throws Exception
	{
		idle(1000);
		fix(lat, 4.84, 50, bearing);
	}

	// The answer of a request as sorted text, or "error"; either comes on the main thread.
	private static String request(String url) throws Exception
	{
		// An array lets the anonymous callbacks store the answer; "off main" marks a callback run
		// on another thread, so the asserts fail.
		String[] result = new String[1];
		new XmlRequest()
		{
			@Override
			public void onSucces(HashMap<String, ArrayList<String>> data)
			{
				// TreeMap sorts the keys so the text is the same on every run.
				result[0] = Looper.myLooper() == Looper.getMainLooper() ? new TreeMap<>(data).toString() : "off main";
			}

			@Override
			public void onError()
			{
				result[0] = Looper.myLooper() == Looper.getMainLooper() ? "error" : "off main";
			}
		}.setUrl(url).sendRequest();
		waitFor(() -> result[0] != null);
		return result[0];
	}

	// A sync of another driver at Lyon with its data lines.
	private static void send(String id, String data) throws Exception
	{
		// Stands for another driver at Lyon; the server keeps its data lines and returns them to
		// later syncs.
		new URL("http://ws.alerts.example/receiver.php?id=" + id + "&lat=45.76&lon=4.84&data=" + data).openStream().close();
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String nums(List<Alert> alerts)
	{
		return alerts.stream().map(Alert::getNum).toList().toString();
	}
}
