/*
 * Refreshes the main driving screen on an AsyncTask background thread, reading the current and
 * previous location, the distance unit and the active alert from shared statics in Avertinoo, its
 * locator, TaskPoi, TaskData and TaskGeo, then pushing formatted values through Main's static
 * setters. With an alert in progress it picks the medallion, labels, remaining distance and
 * progress percent, fires sound, flash and vibration on the alert's first pass, and throttles
 * overspeed sounds. With no alert it cycles safety messages or shows a data or road status, then
 * applies the speed-threshold limiter. Timing state sits in static fields set by init, and
 * execute(rate) limits how often a pass runs.
 */
package com.welledor.avertinoo.application;

import android.content.Context;
import android.os.AsyncTask;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.managers.Prefs;

public class TaskUi extends AsyncTask<String, Integer, String> {

	/**
	 * Time in ms of the last pass that execute(rate) actually started.
	 */
	private static long			lastRun;
	/**
	 * When true, safety messages appear only inside acZone while TaskData.acdisabled is false;
	 * when false they appear whenever the interval has elapsed.
	 */
	public static boolean		secuMsgOnlyAfftac;
	/**
	 * Wait after one safety message ends before the next starts: 1000*60*60*2 = 7,200,000 ms, two
	 * hours.
	 */
	public static long			secuMsgInterval;
	/**
	 * End time of the last safety message; with 0 after init, currDate - 0 exceeds the interval,
	 * so the first message can show as soon as its condition holds.
	 */
	public static long			secuMsgTimestamp;
	/**
	 * 0 while no safety message is showing, else the time the current one began.
	 */
	public static long			secuMsgStart;
	public static long			secuMsgDuration;
	/**
	 * Index 0 to 6 of the safety message shown; it stays fixed while that message lasts.
	 */
	public static Integer		secuMsgId;
	public static long			lastOverspeedSound;					// date de la dernière alerte sonore de vitesse

	/**
	 * Sets the static timing state; the fields' language defaults would give a zero interval and a
	 * false secuMsgOnlyAfftac, so this should run before the first pass. A safety message lasts
	 * 20,000 ms.
	 */
	public static final void init() {

		lastRun = 0;
		secuMsgOnlyAfftac = true;
		secuMsgInterval = 1000 * 60 * 60 * 2;
		secuMsgTimestamp = 0;
		secuMsgStart = 0;
		secuMsgDuration = 1000 * 20;
		secuMsgId = null;

		lastOverspeedSound = 0;
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// Shared values are read once into locals, and all later steps of this pass use these.
			Context ctx = Avertinoo.context;
			Prefs prefs = Avertinoo.preferences;

			// récupère le contexte ...
			final Geopoint currloc = Avertinoo.locator.currLocation;
			final Geopoint prevloc = Avertinoo.locator.prevLocation;
			final float totalDistance = Avertinoo.locator.totalDistance;
			final float alertDistRef = TaskPoi.alertDistRef;
			final Alert alertInProgress = TaskPoi.alertInProgress;
			final int distUnit = Avertinoo.locator.distUnit;
			final boolean acZone = Avertinoo.locator.acZone;
			final long currDate = System.currentTimeMillis();

			// lat/lgt
			Main.setLatitudeValue(currloc.getLatitudeFormated() + ctx.getString(R.string.symbol_degrees));
			Main.setLongitudeValue(currloc.getLongitudeFormated() + ctx.getString(R.string.symbol_degrees));
			Main.setBearingValue(currloc.getBearingFormated() + ctx.getString(R.string.symbol_degrees));

			// vitesse, precision unité
			switch (distUnit) {
			case 0:
				Main.setAccuracyValue(currloc.getAccuracyYdFormated() + ctx.getString(R.string.symbol_yards));
				Main.setSpeedValue(currloc.getSpeedMphFormated());
				Main.setSpeedUnit(Main.SPEED_UNIT_MPH);
				break;
			case 1:
				Main.setAccuracyValue(currloc.getAccuracyMeFormated() + ctx.getString(R.string.symbol_meters));
				Main.setSpeedValue(currloc.getSpeedKmhFormated());
				Main.setSpeedUnit(Main.SPEED_UNIT_KMH);
				break;
			}

			// vitesse, surlignage
			if ((alertInProgress != null) && (alertInProgress.getSpeed() != null)
					&& (currloc.getSpeedKmh() > alertInProgress.getSpeed())) {
				Main.setSpeedColor(Main.SPEED_COLOR_RED);
			} else {
				Main.setSpeedColor(Main.SPEED_COLOR_WHITE);
			}

			//
			if (alertInProgress != null) {

				// donnees principales
				final double alertTaken = totalDistance - alertDistRef;
				final double alertStillToTake = currloc.distanceTo(alertInProgress);
				// Ahead when the alert is under 90 degrees from the current heading; myWayAlert
				// compares the alert's cap the same way, and an alert with no cap counts as on my
				// way.
				final boolean frontAlert = currloc.deltaBrng180To(alertInProgress) < 90;
				final boolean myWayAlert = alertInProgress.getCap() != null ? (currloc.deltaBrng180With(alertInProgress
						.getCap()) < 90) : true;

				// --------------------------------------------------
				// affichage, distance avant, en %, sens de cap

				if (!TaskData.acdisabled && (alertInProgress.getAc() != 0)) {

					switch (alertInProgress.getGenre()) {
					case 'C':
					case 'F':
						Main.setAlertValue(ctx.getString(R.string.main_alert_danger));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_permanent));
						Main.setMedaillonIcon(Main.MEDAILLON_DANGER_PERM);
						break;
					case 'D':
						Main.setAlertValue(ctx.getString(R.string.main_alert_perturbation));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_temporary));
						Main.setMedaillonIcon(myWayAlert ? Main.MEDAILLON_ROADWORKS_MYWAY : Main.MEDAILLON_ROADWORKS_OPPOSITE);
						break;
					case 'L':
					case 'T':
						Main.setAlertValue(ctx.getString(R.string.main_alert_risk));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_temporary));
						Main.setMedaillonIcon(myWayAlert ? Main.MEDAILLON_RISK_MYWAY : Main.MEDAILLON_RISK_OPPOSITE);
						break;
					case 'M':
						Main.setAlertValue(ctx.getString(R.string.main_alert_danger));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_frequent));
						Main.setMedaillonIcon(Main.MEDAILLON_DANGER_FREQ);
						break;
					}

					// Range by ac level: 1 gives 4000 m, 2 gives 2000 m, 3 gives 500 m.
					double rangemax = 0;
					switch (alertInProgress.getAc()) {
					case 1:
						rangemax = 4000;
						break;
					case 2:
						rangemax = 2000;
						break;
					case 3:
						rangemax = 500;
						break;
					}

					// Range left, floored at 0; for example ac 2 with alertTaken 1500 gives 2000 -
					// 1500 = 500 m.
					final double stilltotraverse = Math.max(0, rangemax - alertTaken);

					// ----------------------------------------
					// unites distances, en m, en km...

					if ((stilltotraverse >= 1000) && (distUnit == 1)) { // >= 1000 m
						Main.setDistanceValue(String.valueOf(Math.round(stilltotraverse / 100d) / 10f));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_KM);
					}
					if ((stilltotraverse < 1000) && (distUnit == 1)) { // < 1000 m
						Main.setDistanceValue(String.valueOf(Math.round(stilltotraverse / 10d) * 10));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_ME);
					}
					// Imperial divides by 160.934 to get tenths of a mile: 2000 m gives
					// round(12.43) = 12, shown as 1.2 mi. Below the threshold, dividing by 9.144
					// gives tens of yards: 500 m gives round(54.68) * 10 = 550 yd.
					if ((stilltotraverse >= 1093.6133) && (distUnit == 0)) {
						Main.setDistanceValue(String.valueOf(Math.round(stilltotraverse / 160.934) / 10f));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_MI);
					}
					if ((stilltotraverse < 1093.6133) && (distUnit == 0)) {
						Main.setDistanceValue(String.valueOf(Math.round(stilltotraverse / 9.144) * 10));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_YD);
					}

					// Share of the range covered: 500 m left of 2000 gives 100 * (1 - 0.25) = 75.
					Main.setDistancePercent((int) Math.round(100 * (1 - (stilltotraverse / rangemax))));

				} else {

					// With ac disabled or at 0, each genre gets its own radar medallion, and
					// genres not listed keep the previous display.
					switch (alertInProgress.getGenre()) {
					case 'C':
						Main.setAlertValue(ctx.getString(R.string.main_alert_redlight));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_radar));
						Main.setMedaillonIcon(Main.MEDAILLON_REDLIGHT);
						break;
					case 'D':
						Main.setAlertValue(ctx.getString(R.string.main_alert_danger));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_zone));
						Main.setMedaillonIcon(Main.MEDAILLON_DANGER);
						break;
					case 'F':
						Main.setAlertValue(ctx.getString(R.string.main_alert_fixed));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_radar));
						Main.setMedaillonIcon(Main.MEDAILLON_FIXED);
						break;
					case 'L':
						Main.setAlertValue(ctx.getString(R.string.main_alert_lidar));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_radar));
						Main.setMedaillonIcon(Main.MEDAILLON_LIDAR);
						break;
					case 'M':
						Main.setAlertValue(ctx.getString(R.string.main_alert_zcf));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_radar));
						Main.setMedaillonIcon(Main.MEDAILLON_ZCF);
						break;
					case 'T':
						Main.setAlertValue(ctx.getString(R.string.main_alert_mobile));
						Main.setAlertLabel(ctx.getString(R.string.main_alert_radar));
						Main.setMedaillonIcon(myWayAlert ? Main.MEDAILLON_MOBILE_MYWAY : Main.MEDAILLON_MOBILE_OPPOSITE);
						break;
					default:
						break;
					}

					// Remaining distance is the straight-line distance to the point while it is
					// ahead, and 0 once it is behind, which puts the percent at 100.
					double stilltotraverse = 0;

					if (frontAlert) {
						stilltotraverse = alertStillToTake;
					}

					// ----------------------------------------
					// unites distances, en m, en km...

					if ((stilltotraverse >= 1000) && (distUnit == 1)) { // >= 1000 m
						Main.setDistanceValue(String.valueOf(Math.round((stilltotraverse / 100d)) / 10f));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_KM);
					}
					if ((stilltotraverse < 1000) && (distUnit == 1)) { // < 1000 m
						Main.setDistanceValue(String.valueOf(Math.round((stilltotraverse / 10d)) * 10));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_ME);
					}
					if ((stilltotraverse >= 1093.6133) && (distUnit == 0)) {
						Main.setDistanceValue(String.valueOf(Math.round((stilltotraverse / 160.934f)) / 10f));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_MI);
					}
					if ((stilltotraverse < 1093.6133) && (distUnit == 0)) {
						Main.setDistanceValue(String.valueOf(Math.round((stilltotraverse / 9.144f)) * 10));
						Main.setDistanceUnit(Main.DISTANCE_UNIT_YD);
					}

					// Covered over covered plus remaining: 300 m covered with 700 m left gives 100
					// * 300 / 1000 = 30.
					Main.setDistancePercent((int) Math.round(100 * (alertTaken / (alertTaken + stilltotraverse))));

				}

				// ------------------------------------------------------------
				if (alertTaken == 0) {

					// son, flash, vibreur sur les nouvelles alertes
					String sound = "no";
					String flash = "no";
					String vibr = "no";

					switch (alertInProgress.getGenre()) {
					case 'C':
						sound = prefs.getSoundDangerPerm();
						flash = prefs.getFlashDangerPerm();
						vibr = prefs.getVibrateDangerPerm();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_c);
						}
						break;
					case 'D':
						sound = prefs.getSoundPerturbation();
						flash = prefs.getFlashPerturbation();
						vibr = prefs.getVibratePerturbation();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_d);
						}
						break;
					case 'F':
						sound = prefs.getSoundDangerPerm();
						flash = prefs.getFlashDangerPerm();
						vibr = prefs.getVibrateDangerPerm();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_f);
						}
						break;
					case 'L':
						sound = prefs.getSoundRiskTemp();
						flash = prefs.getFlashRiskTemp();
						vibr = prefs.getVibrateRiskTemp();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_m);
						}
						break;
					case 'M':
						sound = prefs.getSoundDangerFreq();
						flash = prefs.getFlashDangerFreq();
						vibr = prefs.getVibrateDangerFreq();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_z);
						}
						break;
					case 'T':
						sound = prefs.getSoundRiskTemp();
						flash = prefs.getFlashRiskTemp();
						vibr = prefs.getVibrateRiskTemp();
						if ((prefs.isActiveSound()) && (sound.equals("voice"))) {
							Avertinoo.soundlib.play(R.raw.voice_m);
						}
						break;
					}

					// Each named sound maps to alarm1 to alarm5; an unknown name plays nothing.
					if ((prefs.isActiveSound()) && (!sound.equals("no")) && (!sound.equals("voice"))) {
						if (sound.equals("sound1")) {
							Avertinoo.soundlib.play(R.raw.alarm1);
						}
						if (sound.equals("sound2")) {
							Avertinoo.soundlib.play(R.raw.alarm2);
						}
						if (sound.equals("sound3")) {
							Avertinoo.soundlib.play(R.raw.alarm3);
						}
						if (sound.equals("sound4")) {
							Avertinoo.soundlib.play(R.raw.alarm4);
						}
						if (sound.equals("sound5")) {
							Avertinoo.soundlib.play(R.raw.alarm5);
						}
					}

					// "continue" passes -1 and flash1 to flash3 pass 1 to 3; 0 is used elsewhere
					// to switch the light off.
					if ((prefs.isActiveFlash()) && (!flash.equals("no"))) {
						if (flash.equals("continue")) {
							Main.setFlashLight(-1);
						}
						if (flash.equals("flash1")) {
							Main.setFlashLight(1);
						}
						if (flash.equals("flash2")) {
							Main.setFlashLight(2);
						}
						if (flash.equals("flash3")) {
							Main.setFlashLight(3);
						}
					}

					if ((prefs.isActiveVibrate()) && (!vibr.equals("no"))) {
						if (vibr.equals("vibrate1")) {
							Avertinoo.vibrator.vibrate(1);
						}
						if (vibr.equals("vibrate2")) {
							Avertinoo.vibrator.vibrate(2);
						}
						if (vibr.equals("vibrate3")) {
							Avertinoo.vibrator.vibrate(3);
						}
					}

				}

				// sons et sons de vitesse

				if ((alertInProgress.getSpeed() != null) && (alertInProgress.getSpeed() > 0)) {
					if ((currloc.getSpeedKmh() > alertInProgress.getSpeed())) {

						if ((prefs.isActiveSound()) && (prefs.getSoundOverspeed().equals("voice"))) {
							if (currDate - lastOverspeedSound > 5000 + 5000) {
								lastOverspeedSound = currDate;
							} else if (currDate - lastOverspeedSound > 5000) {
								Avertinoo.soundlib.play(R.raw.overspeed2);
								lastOverspeedSound = currDate;
							}
						}

						if ((prefs.isActiveSound()) && (prefs.getSoundOverspeed().equals("sound"))) {
							if (currDate - lastOverspeedSound > 5000 + 2000) {
								lastOverspeedSound = currDate;
							} else if (currDate - lastOverspeedSound > 2000) {
								Avertinoo.soundlib.play(R.raw.overspeed1);
								lastOverspeedSound = currDate;
							}
						}

					}
				}

				// informations sur l'alerte, minute, route
				String textinfo = "";

				if ((alertInProgress.getMinute() != null) && (!alertInProgress.getMinute().equals(""))) {
					textinfo += alertInProgress.getMinute() + "' ";
				}
				if ((alertInProgress.getRoute() != null) && (!alertInProgress.getRoute().equals(""))) {
					textinfo += alertInProgress.getRoute();
				}

				Main.setTextinfoValue(textinfo);

				// panneau de vitesse, si la vitesse existe
				String speedinfo = "";

				if ((alertInProgress.getSpeed() != null) && (alertInProgress.getSpeed() > 0)) {
					speedinfo = String.valueOf(alertInProgress.getSpeed());
				}

				Main.setSpeedsignValue(speedinfo);

				// voyant mode feedback
				switch (alertInProgress.getGenre()) {
				case 'C':
				case 'F':
					Main.setFeedbackState(false);
					break;
				case 'D':
				case 'L':
				case 'T':
					Main.setFeedbackState(true);
					break;
				case 'M':
					Main.setFeedbackState(TaskData.allowfeedm);
					break;
				}

			} else {
				// pas d'alerte, images de fond en cours...

				// messages de securite
				if (((acZone && !TaskData.acdisabled) || !secuMsgOnlyAfftac)
						&& ((currDate - secuMsgTimestamp) > secuMsgInterval)) {
					if (secuMsgStart == 0) {
						secuMsgStart = currDate;
						// Math.random() is below 1, so the index falls in 0 to 6, matching the
						// seven cases.
						secuMsgId = (int) (7 * Math.random());
					}

					switch (secuMsgId) {
					case 0:
						Main.setMedaillonIcon(Main.MEDAILLON_FASTENSEATBELT);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_fastenseatbelt));
						break;
					case 1:
						Main.setMedaillonIcon(Main.MEDAILLON_BREAKAFTER2H);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_breakafter2h));
						break;
					case 2:
						Main.setMedaillonIcon(Main.MEDAILLON_CHECKYOURTIRES);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_checkyourtires));
						break;
					case 3:
						Main.setMedaillonIcon(Main.MEDAILLON_SECURITYDISTANCE);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_securitydistance));
						break;
					case 4:
						Main.setMedaillonIcon(Main.MEDAILLON_ALCOHOLPROHIBITED);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_alcoholprohibited));
						break;
					case 5:
						Main.setMedaillonIcon(Main.MEDAILLON_TECHNICALINSPECTION);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_technicalinspection));
						break;
					case 6:
						Main.setMedaillonIcon(Main.MEDAILLON_RISKNEARYOURHOME);
						Main.setTextinfoValue(ctx.getString(R.string.main_security_risknearyourhome));
						break;
					}

					// The closing pass still shows the message; a later pass falls through to the
					// status branch and replaces it.
					if ((currDate - secuMsgStart) > secuMsgDuration) {
						secuMsgStart = 0;
						secuMsgTimestamp = currDate;
					}

				} else {
					// Checks run in order: network trouble (at least one sync ever succeeded, then
					// 3 or more errors in a row), then data loading, then no successful sync yet,
					// then all good.
					if ((TaskData.syncSuccessTot > 0) && (TaskData.syncErrorSucc >= 3)) {
						// probleme reseau
						Main.setMedaillonIcon(Main.MEDAILLON_NODATA);
						Main.setTextinfoValue(ctx.getString(R.string.main_alert_nodata));
					} else if (TaskData.openers > 0) {
						// chargemment des données
						Main.setMedaillonIcon(Main.MEDAILLON_MEERKAT);
						Main.setTextinfoValue(TaskGeo.roadName);
					} else if (TaskData.syncSuccessTot == 0) {
						// geolocalisation initialisée
						Main.setMedaillonIcon(Main.MEDAILLON_ROAD);
						Main.setTextinfoValue(TaskGeo.roadName);
					} else if (TaskData.syncSuccessTot > 0) {
						// tout est OK
						Main.setMedaillonIcon(Main.MEDAILLON_NOBODY);
						Main.setTextinfoValue(TaskGeo.roadName);
					}
				}

				// Every pass without an alert turns the flash off, clears the speed sign and
				// disables feedback.
				Main.setFlashLight(0);
				Main.setSpeedsignValue("");
				Main.setFeedbackState(false);
			}

			// limiteur, sons avertissement
			if (Main.getLimitModeState()) {
				if ((((prevloc.getSpeedKmh() < 50) && (currloc.getSpeedKmh() >= 50) && (prefs.isActiveLimiter50()))
						|| ((prevloc.getSpeedKmh() < 90) && (currloc.getSpeedKmh() >= 90) && (prefs.isActiveLimiter90()))
						|| ((prevloc.getSpeedKmh() < 110) && (currloc.getSpeedKmh() >= 110) && (prefs
								.isActiveLimiter110()))
						|| ((prevloc.getSpeedKmh() < 130) && (currloc.getSpeedKmh() >= 130) && (prefs
								.isActiveLimiter130())))) {
					if (prefs.isActiveSound() && prefs.isActiveSoundLimiter()) {
						Avertinoo.soundlib.play(R.raw.limiter);
					}
					if (prefs.isActiveFlash() && prefs.isActiveFlashLimiter()) {
						Main.setFlashLight(1);
					}
					if (prefs.isActiveVibrate() && prefs.isActiveVibrateLimiter()) {
						Avertinoo.vibrator.vibrate(1);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Starts a background pass only when at least rate ms have passed since the last one; lastRun
	 * is set before starting. Otherwise it calls onPostExecute(null) directly on the calling
	 * thread, without a background pass.
	 */
	public final void execute(long rate) {
		long currTime = System.currentTimeMillis();
		if ((currTime - TaskUi.lastRun) >= rate) {
			TaskUi.lastRun = currTime;
			super.execute();
		} else {
			onPostExecute(null);
		}
	}
}
