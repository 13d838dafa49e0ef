// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Overlay showing the GPS position as a dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener
{
	private LocationManager locationManager;	// Source of the GPS fixes
	private MapView mapView;					// Map redrawn at each fix
	private Location lastFix;					// Last GPS fix, null before the first
	private ArrayList<Runnable> firstFix;		// Runnables waiting for the first fix
	
	/**
	 * Constructor class.
	 * @param context
	 * @param mapView
	 */
	public MyLocationOverlay(Context context, MapView mapView)
	{
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		this.firstFix = new ArrayList<Runnable>();
	}
	
	/**
	 * Starts listening to the GPS.
	 */
	public void enableMyLocation()
	{
		this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
	}
	
	/**
	 * Stops listening to the GPS.
	 */
	public void disableMyLocation()
	{
		this.locationManager.removeUpdates(this);
	}
	
	/**
	 * Does nothing: no compass is drawn.
	 */
	public void enableCompass()
	{
	}
	
	/**
	 * Does nothing: no compass is drawn.
	 */
	public void disableCompass()
	{
	}
	
	/**
	 * Returns the last GPS fix.
	 * @return the fix, or null before the first
	 */
	public Location getLastFix()
	{
		return this.lastFix;
	}
	
	/**
	 * Returns the last GPS fix as a point.
	 * @return the point, or null before the first fix
	 */
	public GeoPoint getMyLocation()
	{
		if (this.lastFix == null)
		{
			return null;
		}
		return new GeoPoint((int) (this.lastFix.getLatitude() * 1E6), (int) (this.lastFix.getLongitude() * 1E6));
	}
	
	/**
	 * Runs a runnable at the first fix, or at once when there is one.
	 * @param runnable
	 */
	public void runOnFirstFix(Runnable runnable)
	{
		if (this.lastFix != null)
		{
			runnable.run();
		}
		else
		{
			this.firstFix.add(runnable);
		}
	}
	
	/**
	 * Keeps a new GPS fix and redraws the map.
	 * @param location
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		this.lastFix = location;
		for (Runnable runnable : this.firstFix)
		{
			runnable.run();
		}
		this.firstFix.clear();
		this.mapView.postInvalidate();
	}
	
	/**
	 * Draws a dot at the last fix.
	 * @param canvas
	 * @param mapView
	 * @param shadow
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (this.lastFix != null)
		{
			Point point = mapView.getProjection().toPixels(this.getMyLocation(), null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF3366FF);
			canvas.drawCircle(point.x, point.y, 8, paint);
		}
	}
}
