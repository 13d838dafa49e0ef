package com.welledor.avertinoo.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Notifier class, for the one status bar notification of the application.
 */
public class Notifier
{
	private static final int ID = 1;		// The id of the notification
	private static final String CHANNEL = "status";	// The id of the notification channel
	
	private Context context;			// Provide access to global information about an application environment
	private NotificationManager manager;		// Posts and removes the notification
	private String title;				// The title of the notification
	private int icon;				// The icon of the notification
	
	/**
	 * Constructor class.
	 * @param context
	 * @param title
	 * @param icon
	 */
	public Notifier(Context context, String title, int icon)
	{
		this.context = context;
		this.title = title;
		this.icon = icon;
		
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
	}
	
	/**
	 * Shows a string resource in the notification.
	 * @param resource
	 * @param ticker Whether the text is also the ticker.
	 */
	public final void show(int resource, boolean ticker)
	{
		this.show(this.context.getString(resource), ticker);
	}
	
	/**
	 * Shows a string in the notification.
	 * @param text
	 * @param ticker Whether the text is also the ticker.
	 */
	public final void show(String text, boolean ticker)
	{
		Notification.Builder builder = new Notification.Builder(this.context, CHANNEL)
			.setSmallIcon(this.icon)
			.setContentTitle(this.title)
			.setContentText(text);
		
		if (ticker)
		{
			builder.setTicker(text);
		}
		
		this.manager.notify(ID, builder.build());
	}
	
	/**
	 * Removes the notification.
	 */
	public final void cancel()
	{
		this.manager.cancel(ID);
	}
}
