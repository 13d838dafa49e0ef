/*
 * Backs the main dashboard screen: other code pushes readings such as counts, speed, distance,
 * coordinates and the current alert medaillon through public static setters. Each setter stores
 * its value in a static field and posts a view update to a Handler created on the UI thread.
 * Because the fields are static they outlive a re-created activity, so onCreate runs init only on
 * a fresh start and onResume replays every stored value onto the new views. Setters, dialogs and
 * the flash overlay all reach the screen through the static activity and handler set in onCreate
 * and cleared in onDestroy once finishing. Taps on the screen send alert feedback, open other
 * screens, take screenshots and toggle night and limit modes.
 */
package com.welledor.avertinoo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.application.TaskDldb;
import com.welledor.avertinoo.application.TaskPoi;
import com.welledor.avertinoo.bgm.BgmActivity;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Flip3D;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each public setter first checks activity.isFinishing() inside a try with an empty catch, so a
 * call made while activity is null or the activity is finishing is dropped silently and its static
 * field keeps the old value. When the call goes through, the posted Runnable reads the static
 * field again when it runs rather than capturing the argument, so if several calls queue up before
 * the UI thread runs them, every queued Runnable shows the most recent value.
 */
public class Main extends BgmActivity {

	// Results
	public static final int FEEDBACK_CONFIRM = 1;
	/**
	 * Passed to TaskData.feedback by the confirm and infirm buttons to report on the alert in
	 * progress.
	 */
	public static final int FEEDBACK_INFIRM = 2;

	// Speed options
	public static final int SPEED_UNIT_KMH = 1;
	/**
	 * Keys of SPEED_UNITS and SPEED_COLORS; setSpeedUnit and setSpeedColor expect one of these
	 * values.
	 */
	public static final int SPEED_UNIT_MPH = 2;
	public static final int SPEED_COLOR_WHITE = 1;
	public static final int SPEED_COLOR_RED = 2;

	// Distance options
	public static final int DISTANCE_UNIT_MI = 1;
	/**
	 * Keys of DISTANCE_UNITS, turned by setDistanceUnit into the unit symbol shown next to the
	 * distance value.
	 */
	public static final int DISTANCE_UNIT_YD = 2;
	public static final int DISTANCE_UNIT_KM = 3;
	public static final int DISTANCE_UNIT_ME = 4;

	// Medaillon and flash light
	static Integer medaillonIcon;
	/**
	 * Full-screen overlay that setFlashLight fades in and out; it is null between onDestroy of a
	 * finishing activity and the next onCreate.
	 */
	static ImageView flashFilter;
	/**
	 * Only one flash sequence runs at a time: setFlashLight cancels this countdown before starting
	 * a new one, and onDestroy cancels it when finishing.
	 */
	static Countdown flashCountdown;

	// Medaillon icons
	public static final int MEDAILLON_NOGPS = 1;
	/**
	 * Medaillon ids 1 to 29 each have an entry in both MEDAILLON_ICONS and MEDAILLON_COLORS;
	 * setMedaillonIcon looks up both tables with the same id.
	 */
	public static final int MEDAILLON_NODATA = 2;
	public static final int MEDAILLON_ROAD = 3;
	public static final int MEDAILLON_NOBODY = 4;
	public static final int MEDAILLON_MEERKAT = 5;
	public static final int MEDAILLON_FIXED = 6;
	public static final int MEDAILLON_REDLIGHT = 7;
	public static final int MEDAILLON_ZCF = 8;
	public static final int MEDAILLON_MOBILE_MYWAY = 9;
	public static final int MEDAILLON_MOBILE_OPPOSITE = 10;
	public static final int MEDAILLON_LIDAR = 11;
	public static final int MEDAILLON_DANGER = 12;
	public static final int MEDAILLON_DANGER_PERM = 13;
	public static final int MEDAILLON_DANGER_FREQ = 14;
	public static final int MEDAILLON_RISK_MYWAY = 15;
	public static final int MEDAILLON_RISK_OPPOSITE = 16;
	public static final int MEDAILLON_ACCIDENT_MYWAY = 17;
	public static final int MEDAILLON_ACCIDENT_OPPOSITE = 18;
	public static final int MEDAILLON_ROADWORKS_MYWAY = 19;
	public static final int MEDAILLON_ROADWORKS_OPPOSITE = 20;
	public static final int MEDAILLON_HEAVYTRAFFIC_MYWAY = 21;
	public static final int MEDAILLON_HEAVYTRAFFIC_OPPOSITE = 22;
	public static final int MEDAILLON_FASTENSEATBELT = 23;
	public static final int MEDAILLON_BREAKAFTER2H = 24;
	public static final int MEDAILLON_CHECKYOURTIRES = 25;
	public static final int MEDAILLON_SECURITYDISTANCE = 26;
	public static final int MEDAILLON_ALCOHOLPROHIBITED = 27;
	public static final int MEDAILLON_TECHNICALINSPECTION = 28;
	public static final int MEDAILLON_RISKNEARYOURHOME = 29;

	/**
	 * Maps each DISTANCE_UNIT_* id to the string resource of its symbol. SparseIntArray.get
	 * returns 0 for a key that is not in the table, so only the four listed ids give a valid
	 * resource.
	 */
	private static final SparseIntArray DISTANCE_UNITS = new SparseIntArray() {{
		put(DISTANCE_UNIT_MI, R.string.symbol_miles);
		put(DISTANCE_UNIT_YD, R.string.symbol_yards);
		put(DISTANCE_UNIT_KM, R.string.symbol_kilometers);
		put(DISTANCE_UNIT_ME, R.string.symbol_meters);
	}};
	/**
	 * Maps SPEED_COLOR_* ids to color resources that setSpeedColor applies to the speed digits.
	 */
	private static final SparseIntArray SPEED_COLORS = new SparseIntArray() {{
		put(SPEED_COLOR_WHITE, R.color.white);
		put(SPEED_COLOR_RED, R.color.red);
	}};
	/**
	 * Maps SPEED_UNIT_* ids to the unit icon drawn beside the speed.
	 */
	private static final SparseIntArray SPEED_UNITS = new SparseIntArray() {{
		put(SPEED_UNIT_KMH, R.drawable.unit_kmh_icon);
		put(SPEED_UNIT_MPH, R.drawable.unit_mph_icon);
	}};
	/**
	 * Icon drawn in the medaillon for each MEDAILLON_* id.
	 */
	static final SparseIntArray MEDAILLON_ICONS = new SparseIntArray() {{
		put(MEDAILLON_NOGPS, R.drawable.medaillon_nogps);
		put(MEDAILLON_NODATA, R.drawable.medaillon_nodata);
		put(MEDAILLON_ROAD, R.drawable.medaillon_road);
		put(MEDAILLON_NOBODY, R.drawable.medaillon_nobody);
		put(MEDAILLON_MEERKAT, R.drawable.medaillon_meerkat);
		put(MEDAILLON_FIXED, R.drawable.medaillon_fixed);
		put(MEDAILLON_REDLIGHT, R.drawable.medaillon_redlight);
		put(MEDAILLON_ZCF, R.drawable.medaillon_zcf);
		put(MEDAILLON_MOBILE_MYWAY, R.drawable.medaillon_mobile_myway);
		put(MEDAILLON_MOBILE_OPPOSITE, R.drawable.medaillon_mobile_opposite);
		put(MEDAILLON_LIDAR, R.drawable.medaillon_lidar);
		put(MEDAILLON_DANGER, R.drawable.medaillon_danger);
		put(MEDAILLON_DANGER_PERM, R.drawable.medaillon_danger_perm);
		put(MEDAILLON_DANGER_FREQ, R.drawable.medaillon_danger_freq);
		put(MEDAILLON_RISK_MYWAY, R.drawable.medaillon_risk_myway);
		put(MEDAILLON_RISK_OPPOSITE, R.drawable.medaillon_risk_opposite);
		put(MEDAILLON_ACCIDENT_MYWAY, R.drawable.medaillon_accident_myway);
		put(MEDAILLON_ACCIDENT_OPPOSITE, R.drawable.medaillon_accident_opposite);
		put(MEDAILLON_ROADWORKS_MYWAY, R.drawable.medaillon_roadworks_myway);
		put(MEDAILLON_ROADWORKS_OPPOSITE, R.drawable.medaillon_roadworks_opposite);
		put(MEDAILLON_HEAVYTRAFFIC_MYWAY, R.drawable.medaillon_heavytraffic_myway);
		put(MEDAILLON_HEAVYTRAFFIC_OPPOSITE, R.drawable.medaillon_heavytraffic_opposite);
		put(MEDAILLON_FASTENSEATBELT, R.drawable.medaillon_fastenseatbelt);
		put(MEDAILLON_BREAKAFTER2H, R.drawable.medaillon_breakafter2h);
		put(MEDAILLON_CHECKYOURTIRES, R.drawable.medaillon_checkyourtires);
		put(MEDAILLON_SECURITYDISTANCE, R.drawable.medaillon_securitydistance);
		put(MEDAILLON_ALCOHOLPROHIBITED, R.drawable.medaillon_alcoholprohibited);
		put(MEDAILLON_TECHNICALINSPECTION, R.drawable.medaillon_technicalinspection);
		put(MEDAILLON_RISKNEARYOURHOME, R.drawable.medaillon_risknearyourhome);
	}};
	/**
	 * Background color for each medaillon id. The color also selects the layout: setMedaillonIcon
	 * shows the alert and distance panels for red and orange, and the opener, follower or moto
	 * panels for every other color.
	 */
	static final SparseIntArray MEDAILLON_COLORS = new SparseIntArray() {{
		put(MEDAILLON_NOGPS, R.color.violet);
		put(MEDAILLON_NODATA, R.color.violet);
		put(MEDAILLON_ROAD, R.color.blue);
		put(MEDAILLON_NOBODY, R.color.blue);
		put(MEDAILLON_MEERKAT, R.color.green);
		put(MEDAILLON_FIXED, R.color.red);
		put(MEDAILLON_REDLIGHT, R.color.red);
		put(MEDAILLON_ZCF, R.color.orange);
		put(MEDAILLON_MOBILE_MYWAY, R.color.red);
		put(MEDAILLON_MOBILE_OPPOSITE, R.color.red);
		put(MEDAILLON_LIDAR, R.color.red);
		put(MEDAILLON_DANGER, R.color.orange);
		put(MEDAILLON_DANGER_PERM, R.color.red);
		put(MEDAILLON_DANGER_FREQ, R.color.orange);
		put(MEDAILLON_RISK_MYWAY, R.color.red);
		put(MEDAILLON_RISK_OPPOSITE, R.color.red);
		put(MEDAILLON_ACCIDENT_MYWAY, R.color.red);
		put(MEDAILLON_ACCIDENT_OPPOSITE, R.color.red);
		put(MEDAILLON_ROADWORKS_MYWAY, R.color.orange);
		put(MEDAILLON_ROADWORKS_OPPOSITE, R.color.orange);
		put(MEDAILLON_HEAVYTRAFFIC_MYWAY, R.color.orange);
		put(MEDAILLON_HEAVYTRAFFIC_OPPOSITE, R.color.orange);
		put(MEDAILLON_FASTENSEATBELT, R.color.blue);
		put(MEDAILLON_BREAKAFTER2H, R.color.blue);
		put(MEDAILLON_CHECKYOURTIRES, R.color.blue);
		put(MEDAILLON_SECURITYDISTANCE, R.color.blue);
		put(MEDAILLON_ALCOHOLPROHIBITED, R.color.blue);
		put(MEDAILLON_TECHNICALINSPECTION, R.color.blue);
		put(MEDAILLON_RISKNEARYOURHOME, R.color.blue);
	}};

	// Dialogs
	private static final int DIALOG_MESSAGE = 1;
	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_DOWNLOAD = 2;
	private static final int DIALOG_DOWNLOADING = 3;
	private static final int DIALOG_UNLOCK = 4;

	// Activity results
	private static final int REQUEST_CODE_PREFERENCES = 1;
	/**
	 * Request codes that onActivityResult uses to tell the Preferences, Subscribe and Unlock
	 * screens apart.
	 */
	private static final int REQUEST_CODE_SUBSCRIBE = 2;
	private static final int REQUEST_CODE_UNLOCK = 3;

	// Objects
	static Activity activity;
	/**
	 * Created in onCreate on the UI thread, so every Runnable the setters post runs on that thread
	 * and may touch views, whichever thread called the setter.
	 */
	private static Handler handler;
	/**
	 * Set only when onCreateDialog builds DIALOG_DOWNLOADING; setDialogDownloading and
	 * closeDialogDownloading rely on it being set.
	 */
	private static ProgressDialog dialogProgress;

	// Dialogs properties
	private static String dialogMessage;

	// GUI properties
	private static LinearLayout nightFilter;
	/**
	 * Each of these fields holds the last value given to its setter. Because they are static they
	 * survive activity re-creation, and onResume pushes them back onto the views.
	 */
	private static String riskValue;
	private static String meerkatValue;
	private static String openerValue;
	/**
	 * onResume does not replay this one; onWindowFocusChanged reapplies it once the window has
	 * focus.
	 */
	private static Boolean openerFlashState;
	private static String alertValue;
	private static String alertLabel;
	private static String followerValue;
	/**
	 * Progress along the distance bar, 0 to 100 after clamping in setDistancePercent.
	 */
	private static Integer distancePercent;
	private static String distanceValue;
	private static Integer distanceUnit;
	private static String lastsyncValue;
	private static String poiversionValue;
	private static String latitudeValue;
	private static String longitudeValue;
	private static String frequencyValue;
	private static String radiusValue;
	private static String bearingValue;
	private static String accuracyValue;
	private static String speedValue;
	private static Integer speedColor;
	private static Integer speedUnit;
	private static String lastmeerkatValue;
	private static String speedsignValue;
	private static String textinfoValue;
	private static Boolean feedbackState;
	private static Boolean nightModeState;
	private static Boolean limitModeState;
	/**
	 * Drives the two-press back-key exit. onKeyDown starts it on a back press and cancels it on a
	 * back press while it is running.
	 */
	private static Countdown finishCountdown;

	/**
	 * Resets every display field to its starting value and builds finishCountdown. onCreate calls
	 * it only when there is no saved state or finishCountdown is still null, so a re-created
	 * activity keeps the values the setters stored.
	 */
	private static void init(Context context) {
		riskValue = context.getString(R.string.symbol_null);
		meerkatValue = context.getString(R.string.symbol_null);
		openerValue = context.getString(R.string.symbol_null);
		openerFlashState = false;
		alertValue = context.getString(R.string.main_alert_danger);
		alertLabel = context.getString(R.string.main_alert_permanent);
		followerValue = context.getString(R.string.symbol_null);
		distancePercent = 0;
		distanceValue = context.getString(R.string.symbol_zero);
		// Defaults: miles for distance, km/h for speed, the road medaillon, feedback and limit
		// modes off, and night mode as stored.
		distanceUnit = DISTANCE_UNIT_MI;
		lastsyncValue = context.getString(R.string.main_lastsync);
		poiversionValue = context.getString(R.string.main_poiversion);
		latitudeValue = context.getString(R.string.main_latitude);
		longitudeValue = context.getString(R.string.main_longitude);
		frequencyValue = context.getString(R.string.main_frequency);
		radiusValue = context.getString(R.string.main_radius);
		bearingValue = context.getString(R.string.main_bearing);
		accuracyValue = context.getString(R.string.main_accuracy);
		speedValue = context.getString(R.string.symbol_zero);
		speedColor = SPEED_COLOR_WHITE;
		speedUnit = SPEED_UNIT_KMH;
		medaillonIcon = MEDAILLON_ROAD;
		lastmeerkatValue = context.getString(R.string.symbol_zero);
		// An empty string makes setSpeedsignValue hide the speed-sign panel, so the sign starts
		// hidden.
		speedsignValue = "";
		textinfoValue = context.getString(R.string.main_road);
		feedbackState = false;
		// Night mode is the one field restored from preferences; every other field starts from a
		// fixed default.
		nightModeState = Avertinoo.preferences.getBoolean("nightModeState", false);
		limitModeState = false;
		// onStart shows the stop toast. onCancel, reached when the back key cancels a running
		// countdown, closes the toast and finishes the activity. onFinish only closes the toast,
		// so the activity stays open if back is not pressed again in time. Each callback checks
		// activity first and swallows exceptions because the countdown can outlive the screen.
		finishCountdown = new Countdown(2, 1000) {
			@Override
			public void onStart(int remain) {
				try {
					if (!activity.isFinishing())
						Avertinoo.toaster.show(R.string.main_stop_toast);
				} catch (Exception exception) {}
			}

			@Override
			public void onCancel(int remain) {
				try {
					if (!activity.isFinishing()) {
						Avertinoo.toaster.cancel();
						activity.finish();
					}
				} catch (Exception exception) {}
			}

			@Override
			public void onFinish() {
				try {
					if (!activity.isFinishing())
						Avertinoo.toaster.cancel();
				} catch (Exception exception) {}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before the overlays are added to main_layout and the
		// listeners are attached below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Makes the hardware volume keys adjust the music stream, which carries the sounds the
		// screen plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Publishes this instance to the static setters; until this line every setter call is
		// dropped.
		activity = this;
		handler = new Handler();
		// The flash overlay is added after the layout's own children so it covers them.
		// nightFilter is added after it and is therefore drawn above the flash overlay.
		flashFilter = new ImageView(this);
		flashFilter.setVisibility(View.INVISIBLE);
		flashFilter.setBackgroundColor(getResources().getColor(R.color.flash_filter));
		((RelativeLayout) findViewById(R.id.main_layout)).addView(flashFilter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		nightFilter = new LinearLayout(this);
		nightFilter.setVisibility(View.INVISIBLE);
		nightFilter.setBackgroundColor(getResources().getColor(R.color.night_filter));
		((RelativeLayout) findViewById(R.id.main_layout)).addView(nightFilter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Night mode
		setNightModeState(Avertinoo.preferences.getBoolean("nightModeState", false));

		// Background
		((ImageView) findViewById(R.id.main_background_image)).setImageDrawable(Avertinoo.wallpaper.get());

		// Fonts
		Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
		((TextView) findViewById(R.id.main_risk_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_meerkat_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_opener_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_follower_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_alert_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_distance_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_textinfo_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_lastmeerkat_value)).setTypeface(font);
		((TextView) findViewById(R.id.main_speedsign_value)).setTypeface(font);
		font = Typeface.createFromAsset(getAssets(), "Prototype.ttf");
		((TextView) findViewById(R.id.main_risk_label)).setTypeface(font);
		((TextView) findViewById(R.id.main_meerkat_label)).setTypeface(font);
		((TextView) findViewById(R.id.main_opener_label)).setTypeface(font);
		((TextView) findViewById(R.id.main_alert_label)).setTypeface(font);
		((TextView) findViewById(R.id.main_distance_unit)).setTypeface(font);
		((TextView) findViewById(R.id.main_follower_label)).setTypeface(font);
		font = Typeface.createFromAsset(getAssets(), "DB LCD Temp-Black.ttf");
		((TextView) findViewById(R.id.main_speed_value)).setTypeface(font);

		// EVENT - Night button - onClick()
		((ImageButton) findViewById(R.id.main_night_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored state and lets setNightModeState repaint the button and the
				// overlay.
				nightModeState = !nightModeState;
				setNightModeState(nightModeState);
				Avertinoo.toaster.show(nightModeState ? R.string.main_night_enabled_toast : R.string.main_night_disabled_toast);
			}
		});

		// EVENT - Limit button - onClick()
		((ImageButton) findViewById(R.id.main_limit_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				limitModeState = !limitModeState;
				setLimitModeState(limitModeState);
				Avertinoo.toaster.show(limitModeState ? R.string.main_limit_enabled_toast : R.string.main_limit_disabled_toast);
			}
		});

		// EVENT - Map button - onClick()
		findViewById(R.id.main_map_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, Map.class));
			}
		});

		// EVENT - Music button - onClick()
		findViewById(R.id.main_music_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The music-player action is looked up by field name through reflection.
				// MediaStore.INTENT_ACTION_MUSIC_PLAYER is tried first, then
				// Intent.CATEGORY_APP_MUSIC, and if neither field can be read an error toast is
				// shown and nothing is started.
				String action = null;
				try {
					action = (String) MediaStore.class.getDeclaredField("INTENT_ACTION_MUSIC_PLAYER").get(null);
				} catch (Exception exception) {
					try {
						action = (String) Intent.class.getDeclaredField("CATEGORY_APP_MUSIC").get(null);
					} catch (Exception exception1) {
						Avertinoo.toaster.show(R.string.main_music_error);
						return;
					}
				}
				try {
					startActivity(new Intent(action));
					// Set only after startActivity returns without throwing.
					Avertinoo.multitaskTemp = true;
				} catch (Exception exception) {
					Avertinoo.toaster.show(R.string.main_music_error);
				}
			}
		});

		// EVENT - Main panel - onClick()
		((RelativeLayout) findViewById(R.id.main_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report screen opens only once the locator has a current fix; otherwise a
				// wait toast is shown.
				if (Avertinoo.locator.currLocation != null)
					startActivity(new Intent(Main.this, Report.class));
				else
					Avertinoo.toaster.show(R.string.main_wait_location);
			}
		});

		// EVENT - Infirm button - onClick()
		((ImageButton) findViewById(R.id.main_button_infirm_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the feedback first, then moves the alert in progress along, then disables
				// both buttons through setFeedbackState(false) so the same alert cannot be
				// answered twice.
				TaskData.feedback(FEEDBACK_INFIRM);
				TaskPoi.passAlertInProgress();
				Avertinoo.toaster.show(R.string.main_feedback_infirmed);
				if (Avertinoo.preferences.isActiveSound())
					Avertinoo.soundlib.play(R.raw.submit);
				setFeedbackState(false);
			}
		});

		// EVENT - Confirm button - onClick()
		((ImageButton) findViewById(R.id.main_button_confirm_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskData.feedback(FEEDBACK_CONFIRM);
				TaskPoi.passAlertInProgress();
				Avertinoo.toaster.show(R.string.main_feedback_confirmed);
				if (Avertinoo.preferences.isActiveSound())
					Avertinoo.soundlib.play(R.raw.submit);
				setFeedbackState(false);
			}
		});

		// EVENT - Pass button - onClick()
		findViewById(R.id.main_button_pass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the alert without sending any feedback, with its own sound, and disables
				// the confirm and infirm buttons as the answer buttons do.
				TaskPoi.passAlertInProgress();
				if (Avertinoo.preferences.isActiveSound())
					Avertinoo.soundlib.play(R.raw.pass);
				setFeedbackState(false);
			}
		});

		// EVENT - Main panel - onLongClick()
		findViewById(R.id.main_layout).setDrawingCacheEnabled(true);
		findViewById(R.id.main_layout).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					Bitmap src = ((RelativeLayout) findViewById(R.id.main_layout)).getDrawingCache();
					// The timestamp makes each saved image title distinct, for example a title
					// ending in 2000-01-02 03:04:05.
					String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					MediaStore.Images.Media.insertImage(getContentResolver(), src, "Screenshot Avertinoo " + date, null);
					if (Avertinoo.preferences.isActiveSound())
						Avertinoo.soundlib.play(R.raw.apn);
					if (Avertinoo.preferences.isActiveFlash())
						Main.setFlashLight(1);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// Returning true consumes the long press, so the panel's click listener does not
				// also open the report screen.
				return true;
			}
		});

		// Initialization
		if (savedInstanceState == null || finishCountdown == null) {
			// A fresh start sets the defaults and flags the main screen as running for the rest of
			// the app.
			init(this);
			Avertinoo.mainStarted = true;
		}
	}

	@Override
	protected void onResume() {
		// The views may be new after re-creation while the static fields kept their values, so
		// every setter is called with its own stored value to repaint the screen.
		super.onResume();

		// Reset GUI properties
		setRiskValue(riskValue);
		setMeerkatValue(meerkatValue);
		setOpenerValue(openerValue);
		setAlertValue(alertValue);
		setAlertLabel(alertLabel);
		setFollowerValue(followerValue);
		setDistancePercent(distancePercent);
		setDistanceValue(distanceValue);
		setDistanceUnit(distanceUnit);
		setLastsyncValue(lastsyncValue);
		setPoiversionValue(poiversionValue);
		setLatitudeValue(latitudeValue);
		setLongitudeValue(longitudeValue);
		setFrequencyValue(frequencyValue);
		setRadiusValue(radiusValue);
		setBearingValue(bearingValue);
		setAccuracyValue(accuracyValue);
		setSpeedValue(speedValue);
		setSpeedColor(speedColor);
		setSpeedUnit(speedUnit);
		setMedaillonIcon(medaillonIcon);
		setLastmeerkatValue(lastmeerkatValue);
		setSpeedsignValue(speedsignValue);
		setTextinfoValue(textinfoValue);
		setFeedbackState(feedbackState);
		setNightModeState(nightModeState);
		setLimitModeState(limitModeState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// AnimationDrawable.start has no effect before the window is attached, so the opener flash
		// is restarted here when focus arrives rather than in onResume.
		if (hasFocus)
			setOpenerFlashState(openerFlashState);
	}

	@Override
	protected void onDestroy() {
		// Static references are cleared only when the activity is really closing; a configuration
		// change skips this so the statics carry over to the next instance. Cancelling
		// flashCountdown stops flash ticks from reaching a view that is gone.
		if (isFinishing()) {
			activity = null;
			handler = null;
			flashFilter = null;
			if (flashCountdown != null) {
				flashCountdown.cancel();
				flashCountdown = null;
			}
			nightFilter = null;
			Avertinoo.mainStarted = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens Preferences and then still falls through to the else branch, so the
		// system also handles the key.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			startActivityForResult(new Intent(this, Preferences.class), REQUEST_CODE_PREFERENCES);
		// Back never reaches super: the first press starts finishCountdown and a press while it is
		// running cancels it, and that cancel is where the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (finishCountdown.isRunning())
				finishCountdown.cancel();
			else
				finishCountdown.start();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Static entry point that opens the subscription screen on behalf of other code; it does
	 * nothing while activity is null or finishing.
	 */
	public static final void register() {
		try {
			if (!activity.isFinishing())
				activity.startActivityForResult(new Intent(activity, Subscribe.class), REQUEST_CODE_SUBSCRIBE);
		} catch (Exception exception) {}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case REQUEST_CODE_PREFERENCES:
				// Preferences may have changed the vehicle mode that decides between the follower
				// and moto panels, so the medaillon is reapplied, then the background is reset
				// from the chosen preference.
				setMedaillonIcon(medaillonIcon);
				Avertinoo.wallpaper.set(Avertinoo.preferences.getBackground());
				((ImageView) findViewById(R.id.main_background_image)).setImageDrawable(Avertinoo.wallpaper.get());
				break;
			case REQUEST_CODE_SUBSCRIBE:
				// The main screen closes if the subscribe screen returns without the user being
				// registered.
				if (!Avertinoo.preferences.isRegistred())
					finish();
				break;
			case REQUEST_CODE_UNLOCK:
				// The activity finishes whenever the unlock screen returns, whatever its result
				// code.
				finish();
				break;
		}
	}

	/**
	 * Auto-unboxes the stored Boolean, so it needs init or onCreate to have set the field first.
	 */
	public static final boolean getNightModeState() {
		return nightModeState;
	}

	public static final boolean getLimitModeState() {
		return limitModeState;
	}

	/**
	 * The label switches to the plural string only when the value parses as an integer above 1:
	 * "3" gives main_risks, while "1", "0" or a non-numeric placeholder such as the initial null
	 * symbol give main_risk. The meerkat, opener and follower setters below follow the same rule.
	 */
	public static final void setRiskValue(String value) {
		try {
			if (!activity.isFinishing()) {
				riskValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = riskValue;
						TextView valueTextView = (TextView) activity.findViewById(R.id.main_risk_value);
						TextView labelTextView = (TextView) activity.findViewById(R.id.main_risk_label);
						valueTextView.setText(value);
						try {
							labelTextView.setText(Integer.parseInt(value) > 1 ? R.string.main_risks : R.string.main_risk);
						} catch (NumberFormatException exception) {
							labelTextView.setText(R.string.main_risk);
						}
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setMeerkatValue(String value) {
		try {
			if (!activity.isFinishing()) {
				meerkatValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = meerkatValue;
						TextView valueTextView = (TextView) activity.findViewById(R.id.main_meerkat_value);
						TextView labelTextView = (TextView) activity.findViewById(R.id.main_meerkat_label);
						valueTextView.setText(value);
						try {
							labelTextView.setText(Integer.parseInt(value) > 1 ? R.string.main_meerkats : R.string.main_meerkat);
						} catch (NumberFormatException exception) {
							labelTextView.setText(R.string.main_meerkat);
						}
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setOpenerValue(String value) {
		try {
			if (!activity.isFinishing()) {
				openerValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = openerValue;
						TextView valueTextView = (TextView) activity.findViewById(R.id.main_opener_value);
						TextView labelTextView = (TextView) activity.findViewById(R.id.main_opener_label);
						valueTextView.setText(value);
						try {
							labelTextView.setText(Integer.parseInt(value) > 1 ? R.string.main_openers : R.string.main_opener);
						} catch (NumberFormatException exception) {
							labelTextView.setText(R.string.main_opener);
						}
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setOpenerFlashState(Boolean state) {
		try {
			if (!activity.isFinishing()) {
				openerFlashState = state;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Boolean state = openerFlashState;
						ImageView imageView = (ImageView) activity.findViewById(R.id.main_opener_flash);
						((AnimationDrawable) imageView.getDrawable()).stop();
						// The old animation is stopped before the drawable is swapped, and the new
						// AnimationDrawable is started after it; both drawables are expected to be
						// AnimationDrawables or the cast throws and the empty catch ends the
						// update.
						imageView.setImageResource(state ? R.drawable.opener_flash_enabled : R.drawable.opener_flash_disabled);
						((AnimationDrawable) imageView.getDrawable()).start();
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setAlertValue(String value) {
		try {
			if (!activity.isFinishing()) {
				alertValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = alertValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_alert_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setAlertLabel(String label) {
		try {
			if (!activity.isFinishing()) {
				alertLabel = label;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String label = alertLabel;
						TextView textView = (TextView) activity.findViewById(R.id.main_alert_label);
						textView.setText(label);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setFollowerValue(String value) {
		try {
			if (!activity.isFinishing()) {
				followerValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = followerValue;
						TextView valueTextView = (TextView) activity.findViewById(R.id.main_follower_value);
						TextView labelTextView = (TextView) activity.findViewById(R.id.main_follower_label);
						valueTextView.setText(value);
						try {
							labelTextView.setText(Integer.parseInt(value) > 1 ? R.string.main_followers : R.string.main_follower);
						} catch (NumberFormatException exception) {
							labelTextView.setText(R.string.main_follower);
						}
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setDistancePercent(Integer percent) {
		try {
			if (!activity.isFinishing()) {
				distancePercent = percent;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Integer percent = distancePercent;
						ImageView imageView = (ImageView) activity.findViewById(R.id.main_distance_bar);
						Bitmap srcBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.distance_bar);
						// Clamps to 0–100, so -5 draws like 0 and 150 like 100.
						int percentMinMax = Math.max(0, Math.min(100, percent));
						// The bar only fills between 16.5625% and 83.4375% of the bitmap width, so
						// the left part up to start is always drawn. With a 320 px bitmap, start
						// is 53 and end is 267; a percent of 50 gives stop = round(53 + 0.5 × 214)
						// = 160.
						float start = srcBitmap.getWidth() * 0.165625f;
						float end = srcBitmap.getWidth() * 0.834375f;
						int stop = Math.round(start + (percentMinMax / 100f) * (end - start));
						Rect rect = new Rect(0, 0, stop, srcBitmap.getHeight());
						// The target bitmap is fully transparent, so copying only the rectangle
						// from x = 0 to stop leaves the rest of the bar empty.
						Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(dstBitmap);
						canvas.drawBitmap(srcBitmap, rect, rect, null);
						imageView.setImageBitmap(dstBitmap);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setDistanceValue(String value) {
		try {
			if (!activity.isFinishing()) {
				distanceValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = distanceValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_distance_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setDistanceUnit(Integer unit) {
		try {
			if (!activity.isFinishing()) {
				distanceUnit = unit;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Integer unit = distanceUnit;
						TextView textView = (TextView) activity.findViewById(R.id.main_distance_unit);
						textView.setText(DISTANCE_UNITS.get(unit));
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setLastsyncValue(String value) {
		try {
			if (!activity.isFinishing()) {
				lastsyncValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = lastsyncValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_lastsync_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setPoiversionValue(String value) {
		try {
			if (!activity.isFinishing()) {
				poiversionValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = poiversionValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_poiversion_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setLatitudeValue(String value) {
		try {
			if (!activity.isFinishing()) {
				latitudeValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = latitudeValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_latitude_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setLongitudeValue(String value) {
		try {
			if (!activity.isFinishing()) {
				longitudeValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = longitudeValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_longitude_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setFrequencyValue(String value) {
		try {
			if (!activity.isFinishing()) {
				frequencyValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = frequencyValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_frequency_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setRadiusValue(String value) {
		try {
			if (!activity.isFinishing()) {
				radiusValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = radiusValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_radius_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setBearingValue(String value) {
		try {
			if (!activity.isFinishing()) {
				bearingValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = bearingValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_bearing_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setAccuracyValue(String value) {
		try {
			if (!activity.isFinishing()) {
				accuracyValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = accuracyValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_accuracy_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setSpeedValue(String value) {
		try {
			if (!activity.isFinishing()) {
				speedValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = speedValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_speed_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setSpeedColor(Integer color) {
		try {
			if (!activity.isFinishing()) {
				speedColor = color;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Integer color = speedColor;
						TextView textView = (TextView) activity.findViewById(R.id.main_speed_value);
						textView.setTextColor(activity.getResources().getColor(SPEED_COLORS.get(color)));
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setSpeedUnit(Integer unit) {
		try {
			if (!activity.isFinishing()) {
				speedUnit = unit;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Integer unit = speedUnit;
						ImageView imageView = (ImageView) activity.findViewById(R.id.main_unit_icon);
						imageView.setImageDrawable(activity.getResources().getDrawable(SPEED_UNITS.get(unit)));
					}
				});
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Switches the medaillon to a new alert id and rearranges the panels around it. isSame is
	 * computed before medaillonIcon is overwritten, so it compares the new id with the one
	 * currently shown. The same id, or no previous id, repaints the color and icon directly; a
	 * different id cross-fades the color and flips the medaillon to swap the icon. The switches at
	 * the end choose which side panels are visible.
	 */
	public static final void setMedaillonIcon(Integer icon) {
		try {
			// Without a previous icon, the new one is shown without animation
			final boolean isSame = (medaillonIcon == null) || medaillonIcon.equals(icon);
			if (!activity.isFinishing()) {
				medaillonIcon = icon;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Integer icon = medaillonIcon;
						ImageView colorView = (ImageView) activity.findViewById(R.id.main_background_color);
						final ImageView imageView = (ImageView) activity.findViewById(R.id.main_medaillon_icon);
						if (isSame) {
							colorView.setImageDrawable(activity.getResources().getDrawable(MEDAILLON_COLORS.get(icon)));
							imageView.setImageDrawable(activity.getResources().getDrawable(MEDAILLON_ICONS.get(icon)));
						} else {
							// Cross-fades from whatever drawable the color view shows now to the
							// new color over 500 ms.
							TransitionDrawable transition = new TransitionDrawable(new Drawable[] {colorView.getDrawable(), activity.getResources().getDrawable(MEDAILLON_COLORS.get(icon))});
							colorView.setImageDrawable(transition);
							transition.startTransition(500);
							final RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.main_include_medaillon);
							final Float centerX = activity.getResources().getDimension(R.dimen.main_medaillon_width) / 2f;
							final Float centerY = activity.getResources().getDimension(R.dimen.main_medaillon_height) / 2f;
							// The first flip runs 0 to 90 around the medaillon's center for 500
							// ms. Only when it ends is the icon replaced, and a second 500 ms flip
							// runs -90 to 0, so the whole change takes about one second.
							Flip3D flip3d = new Flip3D(0, 90, centerX, centerY, 0, false);
							flip3d.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									imageView.setImageDrawable(activity.getResources().getDrawable(MEDAILLON_ICONS.get(icon)));
									Flip3D flip3d = new Flip3D(-90, 0, centerX, centerY, 0, false);
									flip3d.setDuration(500);
									layout.startAnimation(flip3d);
								}
							});
							flip3d.setDuration(500);
							layout.startAnimation(flip3d);
						}
						// The last-meerkat icon and time are visible only for the meerkat
						// medaillon and hidden for every other id.
						switch (icon) {
							case MEDAILLON_MEERKAT:
								((ImageView) activity.findViewById(R.id.main_lastmeerkat_icon)).setVisibility(View.VISIBLE);
								((TextView) activity.findViewById(R.id.main_lastmeerkat_value)).setVisibility(View.VISIBLE);
								break;
							default:
								((ImageView) activity.findViewById(R.id.main_lastmeerkat_icon)).setVisibility(View.INVISIBLE);
								((TextView) activity.findViewById(R.id.main_lastmeerkat_value)).setVisibility(View.INVISIBLE);
								break;
						}
						// Red and orange medaillons swap the opener and follower panels for the
						// alert label and the distance bar.
						switch (MEDAILLON_COLORS.get(icon)) {
							case R.color.red:
							case R.color.orange:
								((RelativeLayout) activity.findViewById(R.id.main_include_opener)).setVisibility(View.INVISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_alert)).setVisibility(View.VISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_follower)).setVisibility(View.INVISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_distance)).setVisibility(View.VISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_moto)).setVisibility(View.INVISIBLE);
								break;
							default:
								// Outside an alert, the moto panel takes the follower's place when
								// the vehicle mode preference is "moto"; the two are never shown
								// together.
								boolean moto = Avertinoo.preferences.getVehicleMode().equals("moto");
								((RelativeLayout) activity.findViewById(R.id.main_include_opener)).setVisibility(View.VISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_alert)).setVisibility(View.INVISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_follower)).setVisibility(moto ? View.INVISIBLE : View.VISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_distance)).setVisibility(View.INVISIBLE);
								((RelativeLayout) activity.findViewById(R.id.main_include_moto)).setVisibility(moto ? View.VISIBLE : View.INVISIBLE);
								break;
						}
					}
				});
			}
		} catch (Exception exception) {}
	}

	/**
	 * count is passed to Countdown together with a 2000 value, and every onCount tick replays the
	 * 300 ms fade, so setFlashLight(1) from the screenshot handler gives one flash. Unlike the
	 * setters it stores nothing, so onResume does not replay it.
	 */
	public static final void setFlashLight(final int count) {
		try {
			if (!activity.isFinishing()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cancel old countdown
						if (flashCountdown != null) {
							// A new request replaces any sequence still running instead of running
							// alongside it.
							flashCountdown.cancel();
							flashCountdown = null;
						}
						// Initialize countdown
						flashCountdown = new Countdown(count, 2000) {
							private AlphaAnimation anim;
							@Override
							public void onStart(int remain){
								// One fade is built per sequence and reused on every tick: the
								// overlay becomes visible when the fade starts at full opacity and
								// is hidden again when it ends.
								anim = new AlphaAnimation(1.0f, 0.0f);
								anim.setDuration(300L);
								anim.setAnimationListener(new Animation.AnimationListener(){
									@Override
									public void onAnimationStart(Animation animation) {
										flashFilter.setVisibility(View.VISIBLE);
									}
									@Override
									public void onAnimationEnd(Animation animation) {
										flashFilter.setVisibility(View.INVISIBLE);
									}
									@Override
									public void onAnimationRepeat(Animation animation) {}
								});
							}
							@Override
							public void onCount(int count){
								// flashFilter is null once a finishing activity is destroyed, and
								// the countdown then stops itself instead of animating.
								if (flashFilter != null) {
									flashFilter.startAnimation(anim);
								} else {
									cancel();
								}
							}
						}.start();
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setLastmeerkatValue(String value) {
		try {
			if (!activity.isFinishing()) {
				lastmeerkatValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = lastmeerkatValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_lastmeerkat_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setSpeedsignValue(String value) {
		try {
			if (!activity.isFinishing()) {
				speedsignValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = speedsignValue;
						RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.main_include_speedsign);
						TextView textView = (TextView) activity.findViewById(R.id.main_speedsign_value);
						// The empty string hides the speed-sign panel; any other value shows it
						// with that text.
						layout.setVisibility(value.equals("") ? View.INVISIBLE : View.VISIBLE);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setTextinfoValue(String value) {
		try {
			if (!activity.isFinishing()) {
				textinfoValue = value;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String value = textinfoValue;
						TextView textView = (TextView) activity.findViewById(R.id.main_textinfo_value);
						textView.setText(value);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setFeedbackState(Boolean state) {
		try {
			if (!activity.isFinishing()) {
				feedbackState = state;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Boolean state = feedbackState;
						ImageButton infirm = (ImageButton) activity.findViewById(R.id.main_button_infirm_icon);
						ImageButton confirm = (ImageButton) activity.findViewById(R.id.main_button_confirm_icon);
						infirm.setImageResource(state ? R.drawable.button_infirm_enabled : R.drawable.button_infirm_disabled);
						confirm.setImageResource(state ? R.drawable.button_confirm_enabled : R.drawable.button_confirm_disabled);
						// Enabled and clickable follow the same state as the images, so disabled
						// buttons cannot be pressed.
						infirm.setEnabled(state);
						infirm.setClickable(state);
						confirm.setEnabled(state);
						confirm.setClickable(state);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setNightModeState(Boolean state) {
		try {
			if (!activity.isFinishing()) {
				nightModeState = state;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Boolean state = nightModeState;
						ImageButton imageButton = (ImageButton) activity.findViewById(R.id.main_night_icon);
						imageButton.setImageResource(state ? R.drawable.button_night_enabled : R.drawable.button_night_disabled);
						// The night overlay is shown or hidden along with the button image.
						nightFilter.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setLimitModeState(Boolean state) {
		try {
			if (!activity.isFinishing()) {
				limitModeState = state;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Boolean state = limitModeState;
						ImageButton imageButton = (ImageButton) activity.findViewById(R.id.main_limit_icon);
						imageButton.setImageResource(state ? R.drawable.button_limit_enabled : R.drawable.button_limit_disabled);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void showDialogMessage(final String message) {
		try {
			if (!activity.isFinishing()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// removeDialog drops the cached managed dialog so showDialog calls
						// onCreateDialog again and the new dialogMessage is used; without it the
						// first message would be shown again.
						dialogMessage = message;
						activity.removeDialog(DIALOG_MESSAGE);
						activity.showDialog(DIALOG_MESSAGE);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void showDialogUnlock() {
		try {
			if (!activity.isFinishing()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Managed dialog: built once by onCreateDialog and reused by later calls.
						activity.showDialog(DIALOG_UNLOCK);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void showDialogDownload() {
		try {
			if (!activity.isFinishing()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.showDialog(DIALOG_DOWNLOAD);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void showDialogDownloading() {
		try {
			if (!activity.isFinishing()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On the first call showDialog runs onCreateDialog, which assigns
						// dialogProgress. Progress and close updates post to the same handler, so
						// when they are called after this one they run after dialogProgress
						// exists.
						activity.showDialog(DIALOG_DOWNLOADING);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void setDialogDownloading(final int percent) {
		try {
			if (!activity.isFinishing()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						// percent is read against the maximum of 100 set in onCreateDialog.
						dialogProgress.setProgress(percent);
					}
				});
			}
		} catch (Exception exception) {}
	}

	public static final void closeDialogDownloading() {
		try {
			if (!activity.isFinishing()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialogProgress.dismiss();
					}
				});
			}
		} catch (Exception exception) {}
	}

	/**
	 * Builds the managed dialogs on the first showDialog for each id; any other id returns null.
	 * All of them are not cancelable, so the user must choose a button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_MESSAGE:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.application_icon)
					.setTitle(R.string.main_dialog_message_title)
					.setMessage(dialogMessage)
					.setPositiveButton(R.string.main_dialog_message_valid, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {}
					})
					.setCancelable(false)
					.create();
				break;
			case DIALOG_UNLOCK:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.application_icon)
					.setTitle(R.string.main_dialog_unlock_title)
					.setMessage(R.string.main_dialog_unlock_message)
					.setPositiveButton(R.string.main_dialog_unlock_valid, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							// Opens the unlock screen for a result; onActivityResult then finishes
							// this activity for REQUEST_CODE_UNLOCK.
							activity.startActivityForResult(new Intent(activity, Unlock.class), REQUEST_CODE_UNLOCK);
						}
					})
					.setNegativeButton(R.string.main_dialog_unlock_abord, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							// Declining to unlock closes the main screen.
							finish();
						}
					})
					.setCancelable(false)
					.create();
				break;
			case DIALOG_DOWNLOAD:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.application_icon)
					.setTitle(R.string.main_dialog_download_title)
					.setMessage(R.string.main_dialog_download_message)
					.setPositiveButton(R.string.main_dialog_download_valid, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							// Accepting starts the download task.
							new TaskDldb().execute();
						}
					})
					.setNegativeButton(R.string.main_dialog_download_abord, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {}
					})
					.setCancelable(false)
					.create();
				break;
			case DIALOG_DOWNLOADING:
				// Kept in dialogProgress so setDialogDownloading and closeDialogDownloading can
				// reach the dialog from the static side.
				dialogProgress = new ProgressDialog(this);
				dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialogProgress.setTitle(R.string.main_dialog_download_title);
				dialogProgress.setMessage(getString(R.string.main_dialog_downloading_message));
				dialogProgress.setMax(100);
				dialogProgress.setCancelable(false);
				dialog = dialogProgress;
				break;
		}
		return dialog;
	}

}
