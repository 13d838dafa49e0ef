// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over a MapView.
 */
public abstract class Overlay
{
	/**
	 * Draws the overlay; does nothing unless overridden.
	 * @param canvas
	 * @param mapView
	 * @param shadow
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}
	
	/**
	 * Handles a tap on the map; does nothing unless overridden.
	 * @param geoPoint
	 * @param mapView
	 * @return false
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView)
	{
		return false;
	}
}
