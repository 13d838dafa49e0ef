/*
 * Boots the app from its manifest's launch intent under Robolectric's native graphics and follows
 * each activity it starts for about six seconds of wall time, moving the main looper's clock along
 * with real time. The controller reached last is the screen that gets reported. Its class, any
 * showing dialog's title and message, the latest toast and every posted notification text go to
 * standard output. The screen's decor view, with the dialog drawn centred over it, is then written
 * out as a PNG.
 */
package com.welledor.avertinoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its manifest's launcher intent in Robolectric, runs it for a few seconds in real
 * time, prints what is on screen and writes target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	/**
	 * Launches the launcher activity, following the activities it starts.
	 */
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> controller = launch(intent);
		// The bound is wall-clock time, not looper time. Each pass advances the looper by 100 ms
		// and also sleeps 100 ms so background threads get real time, which gives about sixty
		// passes.
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Only the current activity's started intents are checked. An intent with no
			// component, such as an implicit one, is never launched, and the loop keeps watching
			// the same activity.
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
			{
				ActivityController<? extends Activity> previous = controller;
				controller = launch(next);
				// The previous activity is torn down only if it called finish, as a host would do.
				// Otherwise it stays alive but is no longer watched.
				if (previous.get().isFinishing())
					previous.pause().stop().destroy();
			}
		}
		Activity activity = controller.get();
		System.out.println("Resumed activity: " + activity.getClass().getName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogView = null;
		if (dialog != null && dialog.isShowing())
		{
			dialogView = dialog.getWindow().getDecorView();
			System.out.println("Dialog: " + text(dialogView, android.R.id.title, "alertTitle") + " / " + text(dialogView, android.R.id.message, null));
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The decor view was laid out by setup, so its width and height set the bitmap size. A
		// zero size would make createBitmap throw.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialogView != null)
		{
			// The dialog lives in its own window, so it is drawn onto the same canvas after
			// shifting it so its centre meets the screen's centre. For example, a 1080-wide screen
			// and a 900-wide dialog give an x offset of 90.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The path is relative to the working directory, so the target folder must already exist
		// there or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	private static ActivityController<? extends Activity> launch(Intent intent) throws Exception
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static String text(View root, int id, String name)
	{
		View view = root.findViewById(id);
		// When the public id finds nothing, the named id is looked up among the platform's own
		// resources. The message passes no name and so gets no fallback.
		if (view == null && name != null)
			view = root.findViewById(root.getResources().getIdentifier(name, "id", "android"));
		// A missing view or one that is not a TextView yields an empty string rather than failing
		// the run.
		return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
	}
}
