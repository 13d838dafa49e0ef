// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns points into screen pixels of a MapView (Web Mercator, 256-pixel tiles).
 */
public class Projection
{
	private MapView mapView;	// The projected map
	
	/**
	 * Constructor class.
	 * @param mapView
	 */
	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}
	
	/**
	 * Returns the pixels of a point, the map's centre being the view's middle.
	 * @param in the point
	 * @param out the point to fill, or null for a new one
	 * @return out
	 */
	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
		{
			out = new Point();
		}
		// The world is 256 * 2^zoom pixels wide at this zoom.
		double world = 256 * Math.pow(2, this.mapView.zoom);
		out.x = (int) Math.round((x(in) - x(this.mapView.center)) * world + this.mapView.getWidth() / 2.0);
		out.y = (int) Math.round((y(in) - y(this.mapView.center)) * world + this.mapView.getHeight() / 2.0);
		return out;
	}
	
	// Mercator x of a point, 0 to 1 from west to east.
	private static double x(GeoPoint point)
	{
		return (point.getLongitudeE6() / 1E6 + 180) / 360;
	}
	
	// Mercator y of a point, 0 to 1 from north to south.
	private static double y(GeoPoint point)
	{
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
