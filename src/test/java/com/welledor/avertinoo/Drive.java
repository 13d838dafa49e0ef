package com.welledor.avertinoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.classes.Sound;

import example.alerts.AlertServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: drives the app as its host would, with the alert server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Drive
{
	/** The mail each test registers with. */
	public static final String MAIL = "driver@mail.example";

	private final ArrayList<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	@Before
	public void startServer()
	{
		AlertServer.start();
	}

	@After
	public void finishActivities()
	{
		for (ActivityController<? extends Activity> controller : this.controllers)
		{
			controller.get().finish();
			controller.close();
		}
		idle(0);
	}

	/** The application. */
	public static Avertinoo app()
	{
		return (Avertinoo) RuntimeEnvironment.getApplication();
	}

	/** Starts an activity of the app with an intent and keeps its controller for the end of the test. */
	public <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		this.controllers.add(controller);
		return controller.get();
	}

	/** The controller of a started activity. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> controller(T activity)
	{
		for (ActivityController<? extends Activity> controller : this.controllers)
			if (controller.get() == activity)
				return (ActivityController<T>) controller;
		return null;
	}

	/** Starts the activity that another one asked for, checking its class; a finishing one then ends, as in the host. */
	public <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		T activity = this.start(type, intent);
		if (from.isFinishing() && this.controller(from) != null)
			this.controller(from).pause().stop().destroy();
		return activity;
	}

	/** Starts the launcher activity, as the home screen does. */
	public Activity launch() throws Exception
	{
		Context context = app();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return this.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Licenses and registers the app (here and at the server), launches it and opens Main past the splash. */
	public <T extends Activity> T launchMain(Class<T> main) throws Exception
	{
		app();
		Avertinoo.preferences.setLicensed(true);
		Avertinoo.preferences.setMail(MAIL);
		Avertinoo.preferences.setRegistred(true);
		Activity startup = this.launch();
		idle(2000);
		new URL("http://www.app-service.example/subscribe/index.php?mail=" + MAIL + "&id=" + Avertinoo.preferences.getOpenId()).openStream().close();
		return this.next(startup, main);
	}

	/** Runs the main looper for some milliseconds of its clock. */
	public static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while background work goes on, until a condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background tasks and requests started so far end. */
	public static void settle() throws InterruptedException
	{
		for (int i = 0; i < 15; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
	}

	/** Sends a GPS position to the app, at a speed in km/h and a bearing. */
	public static void fix(double lat, double lon, float kmh, float bearing) throws InterruptedException
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(kmh / 3.6f);
		location.setBearing(bearing);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		settle();
	}

	/** Tells whether a raw sound was played. */
	public static boolean played(int raw) throws Exception
	{
		Field library = Avertinoo.soundlib.getClass().getDeclaredField("library");
		library.setAccessible(true);
		Sound sound = (Sound) ((SparseArray<?>) library.get(Avertinoo.soundlib)).get(raw);
		Field pool = Sound.class.getDeclaredField("pool");
		pool.setAccessible(true);
		return shadowOf((android.media.SoundPool) pool.get(sound)).wasResourcePlayed(raw);
	}

	/** The text of the latest toast. */
	public static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of the app's notification, or null. */
	public static String notification()
	{
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** A string of the app. */
	public static String string(int id, Object... args)
	{
		return app().getString(id, args);
	}
}
