package com.welledor.avertinoo.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.welledor.avertinoo.classes.Geopoint;

import java.util.Locale;

/**
 * Locator class, following the GPS provider.
 */
public class Locator
{
	private LocationManager manager;	// Gives access to the GPS provider
	private LocationListener listener;	// Receives the GPS positions and provider changes
	private Handler handler;		// Times the loss of the fix on the main looper
	private Runnable timeout;		// Run when no position came for 10 s
	private boolean fix;			// Whether positions are coming
	
	/** The last position, null until the first fix. */
	public Geopoint currLocation;
	/** The position before the last one. */
	public Geopoint prevLocation;
	/** The distance in metres since start. */
	public float totalDistance;
	/** The distance unit; 0: miles and yards, 1: kilometres and metres. */
	public int distUnit;
	/** Whether alerts are shown as danger zones. */
	public boolean acZone;
	
	/**
	 * Constructor class.
	 * @param context
	 */
	public Locator(Context context)
	{
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.handler = new Handler(Looper.getMainLooper());
		
		this.listener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				Locator.this.onLocation(location);
			}
			
			@Override
			public void onProviderEnabled(String provider)
			{
				Locator.this.onEnabled();
			}
			
			@Override
			public void onProviderDisabled(String provider)
			{
				Locator.this.onDisabled();
			}
		};
		
		this.timeout = new Runnable()
		{
			@Override
			public void run()
			{
				Locator.this.fix = false;
				Locator.this.onFixChanged(false);
			}
		};
	}
	
	/**
	 * Resets the fields and starts following the GPS provider.
	 */
	public final void start()
	{
		String country = Locale.getDefault().getCountry();
		
		this.currLocation = null;
		this.prevLocation = null;
		this.totalDistance = 0;
		this.fix = false;
		this.distUnit = (country.equals("US") || country.equals("GB")) ? 0 : 1;
		this.acZone = country.equals("FR");
		
		this.manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this.listener, Looper.getMainLooper());
		
		if (this.manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			this.onSearch();
		}
		else
		{
			this.onDisabled();
		}
	}
	
	/**
	 * Stops following the GPS provider.
	 */
	public final void stop()
	{
		this.manager.removeUpdates(this.listener);
		this.handler.removeCallbacks(this.timeout);
	}
	
	/**
	 * Called when the GPS provider is enabled.
	 */
	public void onEnabled()
	{
	}
	
	/**
	 * Called when the GPS provider is disabled.
	 */
	public void onDisabled()
	{
	}
	
	/**
	 * Called when started and no position came yet.
	 */
	public void onSearch()
	{
	}
	
	/**
	 * Called on the first position.
	 * @param point
	 */
	public void onFirstFix(Geopoint point)
	{
	}
	
	/**
	 * Called when positions start coming (true) or stop coming for 10 s (false).
	 * @param gpsFix
	 */
	public void onFixChanged(boolean gpsFix)
	{
	}
	
	/**
	 * Called for each position.
	 * @param location
	 */
	public void onLocationGet(Geopoint location)
	{
	}
	
	// Stores a new position and calls the callbacks.
	private void onLocation(Location location)
	{
		this.prevLocation = this.currLocation;
		this.currLocation = new Geopoint(location);
		
		// The fix is lost when no other position comes within 10 s.
		this.handler.removeCallbacks(this.timeout);
		this.handler.postDelayed(this.timeout, 10000L);
		
		if (this.prevLocation == null)
		{
			this.onFirstFix(this.currLocation);
		}
		else
		{
			this.totalDistance += this.prevLocation.distanceTo(this.currLocation);
		}
		
		if (!this.fix)
		{
			this.fix = true;
			this.onFixChanged(true);
		}
		
		this.onLocationGet(this.currLocation);
	}
}
