/*
 * Drives the Robolectric-run app through simulated GPS fixes and checks the screen, status
 * notification, sounds, vibration patterns, report lines and server lines that result. Whole-app
 * tests go through drive(), which waits one second before each fix; poiRules and uiRules instead
 * run TaskPoi and TaskUi directly on positions that at() builds some metres south of (LAT, LON).
 * Static state spans tests and steps: Avertinoo.locator, TaskPoi, TaskData, TaskUi fields and the
 * num counter. rearm() zeroes the tasks' lastRun fields so that a later fix runs the full chain
 * again, and main() reads Main's static fields by reflection.
 */
package com.welledor.avertinoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Report;
import com.welledor.avertinoo.activities.Startup;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.application.TaskDb;
import com.welledor.avertinoo.application.TaskPoi;
import com.welledor.avertinoo.application.TaskUi;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Geopoint;

import example.alerts.AlertServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * GPS tracking, alerts, alert feedback and reports, and the rules of TaskPoi and TaskUi.
 */
public class AlertTest extends Drive
{
	/**
	 * The one spot where poiRules and uiRules place every alert.
	 */
	private static final double LAT = 47.4, LON = 0.6;
	/**
	 * noAlertStates reads this with icon - 23, so the icons from 23 upward must follow this order.
	 */
	private static final int[] SECURITY = {R.string.main_security_fastenseatbelt, R.string.main_security_breakafter2h,
		R.string.main_security_checkyourtires, R.string.main_security_securitydistance, R.string.main_security_alcoholprohibited,
		R.string.main_security_technicalinspection, R.string.main_security_risknearyourhome};
	/**
	 * Raised by alert() so every alert gets its own number; it is static and keeps growing across
	 * tests.
	 */
	private static int num;
	private Main main;

	@Test
	public void gpsTracking() throws Exception
	{
		this.main = launchMain(Main.class);
		assertEquals(string(R.string.application_location_search), notification());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		assertEquals(string(R.string.application_location_disabled), notification());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);
		assertEquals(string(R.string.application_location_enabled), notification());
		TaskData.userwelcome = true; // no welcome notification over the found one
		drive(47.9, 1.9, 50, 0);
		assertEquals(string(R.string.application_location_found), notification());
		assertTrue(played(R.raw.signalok));
		assertEquals("47.900000°", this.text(R.id.main_latitude_value));
		// Wait until 100 ms before the 10 s timeout that Locator posts on each fix, so the loss
		// sound must not have played yet.
		idle(Avertinoo.locator.currLocation.getElapsedRealtimeMillis() + 9900 - SystemClock.uptimeMillis());
		assertFalse(played(R.raw.signalko));
		// These 1000 ms pass the timeout, so the lost notification and signalko are expected.
		idle(1000);
		assertEquals(string(R.string.application_location_lost), notification());
		assertTrue(played(R.raw.signalko));
		assertEquals(1, main("medaillonIcon"));
		assertEquals(string(R.string.main_alert_nogps), this.text(R.id.main_textinfo_value));
	}

	@Test
	public void alertAhead() throws Exception
	{
		pref("active_vibrate", true);
		this.main = launchMain(Main.class);
		// Heading 90 at 60 km/h toward a fixed alert; yards are expected because Locator.start
		// sets distUnit 0 only for a US or GB country.
		drive(47.3941, 0.6824, 60, 90);
		assertEquals(6, main("medaillonIcon"));
		assertEquals(string(R.string.main_alert_fixed), this.text(R.id.main_alert_value));
		assertEquals(string(R.string.main_alert_radar), this.text(R.id.main_alert_label));
		assertEquals("200", this.text(R.id.main_distance_value));
		assertEquals(string(R.string.symbol_yards), this.text(R.id.main_distance_unit));
		assertEquals("Boulevard Heurteloup", this.text(R.id.main_textinfo_value));
		assertEquals("50", this.text(R.id.main_speedsign_value));
		assertEquals(this.main.getColor(R.color.red), ((TextView) this.main.findViewById(R.id.main_speed_value)).getCurrentTextColor());
		assertTrue(played(R.raw.alarm3));
		assertTrue(((Countdown) main("flashCountdown")).isRunning());
		assertEquals(5, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
		assertEquals(Startup.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// 0.0012° of longitude at this latitude is about 90 m, roughly half of the 200 yards
		// (about 183 m) first shown, hence 50.
		drive(47.3941, 0.6836, 60, 90);
		assertEquals(50, main("distancePercent"));
	}

	@Test
	public void noAlertStates() throws Exception
	{
		Locale locale = Locale.getDefault();
		// France is the default only while the app starts and takes its first fix, so
		// Locator.start sets acZone true and distUnit 1; the finally block restores the locale for
		// the other tests.
		Locale.setDefault(Locale.FRANCE);
		try
		{
			this.main = launchMain(Main.class);
			drive(47.9, 1.9, 50, 0);
		}
		finally
		{
			Locale.setDefault(locale);
		}
		int icon = (Integer) main("medaillonIcon");
		assertEquals(string(SECURITY[icon - 23]), this.text(R.id.main_textinfo_value));
		waitFor(() -> TaskData.syncSuccessTot > 0);
		// With secuMsgTimestamp at now, the next fix is expected to give icon 4 instead of a
		// security message.
		TaskUi.secuMsgTimestamp = System.currentTimeMillis();
		drive(47.9, 1.9, 50, 0);
		assertEquals(4, main("medaillonIcon"));
		// Three sync errors in a row must then turn the screen to icon 2 and the no-data text.
		TaskData.syncErrorSucc = 3;
		drive(47.9, 1.9, 50, 0);
		assertEquals(2, main("medaillonIcon"));
		assertEquals(string(R.string.main_alert_nodata), this.text(R.id.main_textinfo_value));
	}

	@Test
	public void feedbackPassConfirm() throws Exception
	{
		this.main = launchMain(Main.class);
		// Heading north at 30 km/h just south of alert 8 puts it in progress.
		drive(47.4041, 0.675, 30, 0);
		assertEquals(8, TaskPoi.alertInProgress.getNum());
		assertTrue(this.main.findViewById(R.id.main_button_confirm_icon).isEnabled());
		this.main.findViewById(R.id.main_button_pass).performClick();
		idle(0);
		assertTrue(played(R.raw.pass));
		assertFalse(this.main.findViewById(R.id.main_button_confirm_icon).isEnabled());
		rearm();
		// About 55 m further north, with the throttles reset, no alert may remain in progress.
		drive(47.4046, 0.675, 30, 0);
		assertNull(TaskPoi.alertInProgress);
		rearm();
		drive(47.4141, 0.689, 30, 0);
		waitFor(() -> TaskData.syncSuccessTot == 2);
		assertEquals(10, TaskPoi.alertInProgress.getNum());
		this.main.findViewById(R.id.main_button_confirm_icon).performClick();
		idle(0);
		assertEquals(string(R.string.main_feedback_confirmed), toast());
		assertTrue(played(R.raw.submit));
		assertTrue(TaskPoi.ignoreAlerts.contains(TaskPoi.alertInProgress));
		assertFalse(this.main.findViewById(R.id.main_button_infirm_icon).isEnabled());
		rearm();
		drive(47.4195, 0.689, 30, 0);
		// The confirmation for alert 10 must reach the server under this device's open id.
		waitFor(() -> AlertServer.getLines(Avertinoo.preferences.getOpenId()).contains("F,10,47.415,0.689,L,0,1"));
	}

	@Test
	public void reportAndInfirm() throws Exception
	{
		pref("active_vibrate", true);
		this.main = launchMain(Main.class);
		this.main.findViewById(R.id.main_layout).performClick();
		// A tap before any fix must refuse a report with the wait-location toast.
		assertEquals(string(R.string.main_wait_location), toast());
		drive(48.58, 7.75, 50, 0);
		waitFor(() -> TaskData.syncSuccessTot > 0);
		Report report = this.report(R.id.report_perturbation_button);
		idle(1000);
		assertEquals(string(R.string.report_count, 4), ((TextView) report.findViewById(R.id.report_title)).getText().toString());
		assertTrue(played(R.raw.count));
		assertEquals(3, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
		// After one click on the cancel icon, 5 s pass without the report finishing or submitting;
		// a second click, then 6 s in done(), lets it finish.
		report.findViewById(R.id.report_cancel_icon).performClick();
		idle(5000);
		assertFalse(report.isFinishing() || played(R.raw.submit));
		report.findViewById(R.id.report_cancel_icon).performClick();
		this.done(report);
		report = this.report(R.id.report_risk_opposite_button);
		// A fix at 48.581 comes while the opposite-risk report counts down, yet its line still
		// holds 48.580000, so the report keeps the position from when it opened.
		drive(48.581, 7.75, 50, 0);
		this.done(report);
		assertTrue(played(R.raw.submit));
		assertEquals(string(R.string.main_report_sent), toast());
		assertTrue(TaskData.syncList.endsWith("N,48.580000,7.750000,10,0,0,50,M,0\n"));
		this.done(this.report(R.id.report_perturbation_button));
		assertTrue(TaskData.syncList.endsWith("N,48.581000,7.750000,10,0,1,50,D,0\n"));
		this.done(this.report(R.id.report_risk_myway_button));
		assertTrue(TaskData.syncList.endsWith("N,48.581000,7.750000,10,0,1,50,M,0\n"));
		rearm();
		// A fix about 490 m south, with the throttles reset, starts the second sync; the expected
		// risk count then includes the report just sent.
		drive(48.5756, 7.75, 50, 0);
		waitFor(() -> TaskData.syncSuccessTot == 2);
		assertEquals("3", this.text(R.id.main_risk_value));
		assertTrue(AlertServer.getLines(Avertinoo.preferences.getOpenId()).contains("N,48.580000,7.750000,10,0,0,50,M,0"));
		rearm();
		// Heading north toward the perturbation reported at 48.581 must bring a 'D' alert with
		// icon 12, whose infirm click adds a feedback line at that spot.
		drive(48.57965, 7.75, 50, 0);
		assertEquals('D', TaskPoi.alertInProgress.getGenre());
		assertEquals(12, main("medaillonIcon"));
		this.main.findViewById(R.id.main_button_infirm_icon).performClick();
		idle(0);
		assertEquals(string(R.string.main_feedback_infirmed), toast());
		assertTrue(TaskData.syncList.endsWith(",48.581,7.75,D,0,0\n"));
		rearm();
		drive(48.5756, 7.75, 50, 0);
		waitFor(() -> TaskData.syncSuccessTot == 3);
		assertEquals("2", this.text(R.id.main_risk_value));
	}

	@Test
	public void poiRules() throws Exception
	{
		app();
		// TaskData and TaskPoi are reset so each run here starts from empty state.
		TaskData.init();
		TaskPoi.init();
		Alert a = alert('T', 0, null, null);
		// Of three alerts at one spot, 200 m ahead at speed 0, the F alert with cap 180 is passed
		// over and the first T alert is chosen; choosing it also starts Startup.
		assertSame(a, poi(0, 0, 200, 0, alert('F', 0, 180, null), a, alert('T', 0, null, null)));
		assertEquals(Startup.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// The same alert chosen again must start no activity.
		poi(0, 0, 200, 0, a);
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Keys paired by index with the genres C, F, M, D, T, L; C and F share one key, as do T
		// and L.
		String[] keys = {"active_dangerperm", "active_dangerperm", "active_dangerfreq", "active_perturbation", "active_risktemp", "active_risktemp"};
		for (int i = 0; i < 6; i++)
		{
			char genre = "CFMDTL".charAt(i);
			pref(keys[i], false);
			assertNull(poi(0, 0, 200, 0, alert(genre, 0, null, null)));
			pref(keys[i], true);
			// Heading 0, a cap of 180 still lets only D, T and L through, and a cap of 90 only T
			// and L.
			assertEquals(i > 2, poi(0, 0, 200, 0, alert(genre, 0, 180, null)) != null);
			assertEquals(i > 3, poi(0, 0, 200, 0, alert(genre, 0, 90, null)) != null);
		}
		// Negative metres put the position 200 m north, past the alert, so nothing is chosen.
		assertNull(poi(0, 0, -200, 0, a));
		// Bearings 35 and 45 bound the angle allowed against the direction to the alert; against
		// the alert's own cap, 350 with 20 (30° apart) passes and 350 with 40 (50° apart) does
		// not.
		assertSame(a, poi(35, 0, 200, 0, a));
		assertNull(poi(45, 0, 200, 0, a));
		assertTrue(poi(350, 0, 200, 0, alert('F', 0, 20, null)) != null);
		assertNull(poi(350, 0, 200, 0, alert('F', 0, 40, null)));
		// At speed 0 the reach lies between 290 and 310 m; at 60 km/h it lies between 440 and 460
		// m.
		assertSame(a, poi(0, 0, 290, 0, a));
		assertNull(poi(0, 0, 310, 0, a));
		assertSame(a, poi(0, 60, 440, 0, a));
		assertNull(poi(0, 60, 460, 0, a));
		// 200 m is about 0.0018° of latitude, so the position lies inside square(0) but outside
		// square(0.01), which begins 0.005° north of LAT.
		assertTrue(poi(0, 0, 200, 0, alert('T', 0, null, square(0))) != null);
		assertNull(poi(0, 0, 200, 0, alert('T', 0, null, square(0.01))));
		// Indexed by ac: a zone alert of level 1, 2 or 3 stays in progress while the total
		// distance is below 4000, 2000 or 500 m.
		int[] lengths = {0, 4000, 2000, 500};
		for (int ac = 1; ac <= 3; ac++)
		{
			assertTrue(kept(alert('T', ac, null, null), -100, lengths[ac] - 1));
			assertFalse(kept(alert('T', ac, null, null), -100, lengths[ac]));
		}
		// An alert without zone stays until between 190 and 210 m past it; F stops at 10 m past,
		// and M does too unless allowfeedm is set.
		assertTrue(kept(a, -190, 0));
		assertFalse(kept(a, -210, 0));
		assertFalse(kept(alert('F', 0, null, null), -10, 0));
		assertFalse(kept(alert('M', 0, null, null), -10, 0));
		TaskData.allowfeedm = true;
		assertTrue(kept(alert('M', 0, null, null), -190, 0));
		// With acdisabled, a level 2 zone no longer holds the alert 210 m past it.
		TaskData.acdisabled = true;
		assertFalse(kept(alert('T', 2, null, null), -210, 0));
		TaskPoi.init();
		poi(0, 0, 200, 0, a);
		// A passed alert is not chosen again; it returns only after a run with no alerts nearby.
		TaskPoi.passAlertInProgress();
		assertNull(poi(0, 0, 200, 0, a));
		assertNull(poi(0, 0, 200, 0, a));
		poi(0, 0, 200, 0);
		assertSame(a, poi(0, 0, 100, 0, a));
		TaskPoi.passAlertInProgress();
		assertNull(poi(0, 0, -100, 0, a));
	}

	@Test
	public void uiRules() throws Exception
	{
		pref("active_sound", false);
		pref("active_vibrate", true);
		this.main = launchMain(Main.class);
		Avertinoo.locator.distUnit = 1;
		// Percent is total / (total + distance): 437 m with 100 m driven gives 100 / 537, or 19 %,
		// and 437 m shows as 440.
		this.ui(alert('F', 0, null, null), 1234, 0, "1.2", R.string.symbol_kilometers, 0);
		this.ui(alert('F', 0, null, null), 437, 100, "440", R.string.symbol_meters, 19);
		this.ui(alert('F', 0, null, null), -300, 100, "0", R.string.symbol_meters, 100);
		Alert zone = alert('T', 2, 0, null);
		// A level 2 zone spans 2000 m: after 1563 m, 437 m remain, shown as 440, and 1563 / 2000
		// gives 78 %.
		this.ui(zone, 0, 1563, "440", R.string.symbol_meters, 78);
		assertEquals(15, main("medaillonIcon"));
		assertEquals(string(R.string.main_alert_risk), this.text(R.id.main_alert_value));
		this.ui(alert('T', 2, 180, null), 0, 0, "2.0", R.string.symbol_kilometers, 0);
		assertEquals(16, main("medaillonIcon"));
		this.ui(alert('T', 3, 0, null), 0, 600, "0", R.string.symbol_meters, 100);
		Avertinoo.locator.distUnit = 0;
		// 3219 m shows as 2.0 miles and 500 m as 546.8 yards, shown as 550; the 4000 m of a level
		// 1 zone gives 2.5 miles.
		this.ui(alert('F', 0, null, null), 3219, 0, "2.0", R.string.symbol_miles, 0);
		this.ui(alert('F', 0, null, null), 500, 0, "550", R.string.symbol_yards, 0);
		this.ui(alert('T', 1, 0, null), 0, 0, "2.5", R.string.symbol_miles, 0);
		this.ui(alert('T', 3, 0, null), 0, 0, "550", R.string.symbol_yards, 0);
		TaskData.acdisabled = true;
		// With zones disabled, the zone shows its plain distance, icon 9 and text "5' A10", built
		// from the alert's "5" and "A10".
		this.ui(zone, 500, 0, "550", R.string.symbol_yards, 0);
		assertEquals(9, main("medaillonIcon"));
		assertEquals("5' A10", this.text(R.id.main_textinfo_value));
		assertEquals(true, main("feedbackState"));
		this.ui(alert('M', 0, null, null), 500, 0, "550", R.string.symbol_yards, 0);
		assertEquals(false, main("feedbackState"));
		pref("active_sound", true);
		pref("sound_risktemp", "sound5");
		// 100 m driven with 500 m left gives 17 %; the overspeed sound time is recorded although
		// no sound is heard yet.
		this.ui(zone, 500, 100, "550", R.string.symbol_yards, 17);
		assertFalse(played(R.raw.alarm5) || played(R.raw.overspeed1));
		assertTrue(TaskUi.lastOverspeedSound > 0);
		// Moving the last overspeed sound 3 s back lets the next run play both sounds.
		TaskUi.lastOverspeedSound -= 3000;
		this.ui(zone, 500, 0, "550", R.string.symbol_yards, 0);
		assertTrue(played(R.raw.alarm5) && played(R.raw.overspeed1));
		assertEquals(3, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
		// With voice sounds, an F alert plays voice_f, and neither its alarm nor the overspeed
		// voice plays while the last overspeed sound is 3 s old.
		pref("sound_dangerperm", "voice");
		pref("sound_overspeed", "voice");
		TaskUi.lastOverspeedSound = System.currentTimeMillis() - 3000;
		this.ui(alert('F', 0, null, null), 500, 0, "550", R.string.symbol_yards, 0);
		assertTrue(played(R.raw.voice_f));
		assertFalse(played(R.raw.alarm3) || played(R.raw.overspeed2));
		TaskUi.lastOverspeedSound -= 3000;
		this.ui(zone, 500, 100, "550", R.string.symbol_yards, 17);
		assertTrue(played(R.raw.overspeed2));
	}

	// Runs TaskUi with an alert due north of a position some metres south of it at 60 km/h, checks distance and percentage.
	private void ui(Alert alert, double metres, float total, String distance, int unit, int percent) throws Exception
	{
		// Bearing 0 at 60 km/h, so the position heads north toward the alert.
		Avertinoo.locator.currLocation = at(metres, 0, 60);
		Avertinoo.locator.totalDistance = total;
		TaskPoi.alertInProgress = alert;
		// At 0, the percent is reckoned from the start of totalDistance.
		TaskPoi.alertDistRef = 0;
		new TaskUi().execute().get();
		idle(0);
		assertEquals(distance, this.text(R.id.main_distance_value));
		assertEquals(string(unit), this.text(R.id.main_distance_unit));
		assertEquals(percent, main("distancePercent"));
	}

	// Runs TaskPoi from a position some metres south of (LAT, LON) among alerts there; returns the alert in progress.
	private static Alert poi(float bearing, float kmh, double metres, float total, Alert... alerts) throws Exception
	{
		Avertinoo.locator.currLocation = at(metres, bearing, kmh);
		Avertinoo.locator.totalDistance = total;
		// The alerts become the proximity list that TaskPoi reads.
		TaskDb.proximityAlerts = new ArrayList<Alert>(Arrays.asList(alerts));
		new TaskPoi().execute().get();
		return TaskPoi.alertInProgress;
	}

	// Tells whether an alert met 100 m ahead is still in progress once it lies some metres back (negative) after a distance.
	private static boolean kept(Alert alert, double metres, float total) throws Exception
	{
		// Clears any alert passed or in progress, then meets this one 100 m ahead so it starts in
		// progress.
		TaskPoi.init();
		poi(0, 0, 100, 0, alert);
		return poi(0, 0, metres, total, alert) == alert;
	}

	private static Geopoint at(double metres, float bearing, float kmh)
	{
		// Metres per degree of latitude, measured with the same distanceTo the tasks use; positive
		// metres go south and negative go north.
		double perDegree = new Geopoint(LAT - 0.01, LON).distanceTo(new Geopoint(LAT, LON)) / 0.01;
		Geopoint point = new Geopoint(LAT - metres / perDegree, LON);
		point.setBearing(bearing);
		// km/h to m/s, e.g. 60 / 3.6 = 16.7.
		point.setSpeed(kmh / 3.6f);
		return point;
	}

	private static Alert alert(char genre, int ac, Integer cap, ArrayList<Geopoint> poly)
	{
		// Every alert sits at (LAT, LON) with the texts "5" and "A10".
		return new Alert(++num, LAT, LON, genre, ac, cap, 50, "5", "A10", poly);
	}

	// A square of 0.01° around (LAT + dLat, LON).
	private static ArrayList<Geopoint> square(double dLat)
	{
		double lat = LAT + dLat;
		// Corners in order around the square, each 0.005° from its centre.
		return new ArrayList<Geopoint>(Arrays.asList(new Geopoint(lat - 0.005, LON - 0.005), new Geopoint(lat - 0.005, LON + 0.005),
			new Geopoint(lat + 0.005, LON + 0.005), new Geopoint(lat + 0.005, LON - 0.005)));
	}

	private Report report(int button)
	{
		// A tap on the main layout opens the Report activity, whose button picks the kind of
		// report.
		this.main.findViewById(R.id.main_layout).performClick();
		Report report = this.next(this.main, Report.class);
		report.findViewById(button).performClick();
		return report;
	}

	// Lets a report end its countdown and checks it left; destroys it, as the host would, for the next one.
	private void done(Report report)
	{
		idle(6000);
		assertTrue(report.isFinishing());
		this.controller(report).close();
	}

	// A position one second after the last one: the host drops positions that come faster than the app asked for.
	private static void drive(double lat, double lon, float kmh, float bearing) throws Exception
	{
		idle(1000);
		fix(lat, lon, kmh, bearing);
	}

	private String text(int id)
	{
		return ((TextView) this.main.findViewById(id)).getText().toString();
	}

	private static Object main(String name) throws Exception
	{
		// Read with a null target, so the field must be static.
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	// Lets the next position run the whole task chain again, past the tasks' real-time throttles.
	private static void rearm() throws Exception
	{
		for (Class<?> task : new Class<?>[] {TaskData.class, TaskDb.class, TaskPoi.class})
		{
			Field field = task.getDeclaredField("lastRun");
			field.setAccessible(true);
			// Zero counts as never run, so each task's throttle lets the next fix through.
			field.setLong(null, 0);
		}
	}

	private static void pref(String key, Object value)
	{
		// Booleans go to checkbox keys; anything else must be a String for list keys.
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, (String) value).commit();
	}
}
