package com.welledor.avertinoo.classes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import example.store.LicenceServer;

/**
 * Asks the store's licence server whether this application is licensed.
 */
public abstract class Licenser
{
	private Activity activity;	// Activity whose package is checked
	private String openId;		// Id of the user
	private Handler handler;	// Delivers the answer on the main thread
	private boolean destroyed;	// Set once a pending answer must be dropped
	
	/**
	 * Constructor class.
	 * @param activity
	 * @param openId
	 */
	public Licenser(Activity activity, String openId)
	{
		this.activity = activity;
		this.openId = openId;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Starts a check: calls onCheck, then one callback with the server's answer on the main thread.
	 */
	public final void check()
	{
		this.onCheck();
		final String packageName = this.activity.getPackageName();
		new Thread(new Runnable()
		{
			public void run()
			{
				final int answer = LicenceServer.check(packageName, Licenser.this.openId);
				Licenser.this.handler.post(new Runnable()
				{
					public void run()
					{
						Licenser.this.answer(answer);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Drops any pending answer: no callback is called after.
	 */
	public final void onDestroy()
	{
		this.destroyed = true;
		this.handler.removeCallbacksAndMessages(null);
	}
	
	// Calls the callback matching the server's answer.
	private void answer(int answer)
	{
		if (this.destroyed)
		{
			return;
		}
		switch (answer)
		{
			case LicenceServer.LICENSED:
				this.onAllow();
				break;
			case LicenceServer.NOT_LICENSED:
				this.onForbid();
				break;
			case LicenceServer.RETRY:
				this.onRetry();
				break;
			default:
				this.onError(answer);
				break;
		}
	}
	
	/**
	 * Called when a check starts.
	 */
	public abstract void onCheck();
	
	/**
	 * Called when the application is licensed.
	 */
	public abstract void onAllow();
	
	/**
	 * Called when the application is not licensed.
	 */
	public abstract void onForbid();
	
	/**
	 * Called when the server could not answer.
	 */
	public abstract void onRetry();
	
	/**
	 * Called on an error (1 invalid package name, 2 non matching uid, 3 not market managed,
	 * 4 check in progress, 5 invalid public key, 6 missing permission).
	 * @param code
	 */
	public abstract void onError(int code);
}
