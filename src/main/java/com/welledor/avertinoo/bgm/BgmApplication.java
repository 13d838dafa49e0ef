package com.welledor.avertinoo.bgm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Application that keeps its live activities and tells its listeners when it is launched, goes to the
 * background, comes back and exits.
 */
public class BgmApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	private ArrayList<BgmListener> listeners = new ArrayList<BgmListener>();	// The listeners told of each trip
	private ArrayList<Activity> activities = new ArrayList<Activity>();	// The activities created and not yet destroyed
	private int started;		// The number of started activities, visible or about to be
	private boolean paused;		// True while the application is in the background
	
	/**
	 * Registers the activity lifecycle callbacks.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.registerActivityLifecycleCallbacks(this);
	}
	
	/**
	 * Adds a listener of the application's trips.
	 * @param listener
	 */
	public final void addBgmListener(BgmListener listener)
	{
		this.listeners.add(listener);
	}
	
	/**
	 * Finishes every live activity.
	 */
	public final void finishAllActivities()
	{
		for (Activity activity : new ArrayList<Activity>(this.activities))
			activity.finish();
	}
	
	/**
	 * Tells the listeners of the launch when the first activity is created.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		this.activities.add(activity);
		
		if (this.activities.size() == 1)
		{
			this.paused = false;
			for (BgmListener listener : this.listeners)
				listener.onApplicationLaunched();
		}
	}
	
	/**
	 * Tells the listeners of the return when an activity starts in the background.
	 */
	@Override
	public void onActivityStarted(Activity activity)
	{
		this.started++;
		
		if (this.paused)
		{
			this.paused = false;
			for (BgmListener listener : this.listeners)
				listener.onApplicationResumed();
		}
	}
	
	/**
	 * Tells the listeners of the trip to the background when the last visible activity stops, not for a configuration
	 * change, and none is finishing.
	 */
	@Override
	public void onActivityStopped(Activity activity)
	{
		this.started--;
		
		if (this.started > 0 || activity.isChangingConfigurations())
			return;
		for (Activity live : this.activities)
			if (live.isFinishing())
				return;
		this.paused = true;
		for (BgmListener listener : this.listeners)
			listener.onApplicationPaused();
	}
	
	/**
	 * Tells the listeners of the exit when the last activity is destroyed.
	 */
	@Override
	public void onActivityDestroyed(Activity activity)
	{
		this.activities.remove(activity);
		
		if (this.activities.isEmpty() && activity.isFinishing())
		{
			this.paused = false;
			for (BgmListener listener : this.listeners)
				listener.onApplicationExited();
		}
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onActivityResumed(Activity activity)
	{
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onActivityPaused(Activity activity)
	{
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}
}
