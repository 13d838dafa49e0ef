// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

/**
 * Moves and zooms a MapView.
 */
public class MapController
{
	private MapView mapView;	// The controlled map
	
	/**
	 * Constructor class.
	 * @param mapView
	 */
	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}
	
	/**
	 * Centres the map on a point.
	 * @param point
	 */
	public void animateTo(GeoPoint point)
	{
		this.mapView.center = point;
		this.mapView.postInvalidate();
	}
	
	/**
	 * Sets the zoom level (1 to 21).
	 * @param zoom
	 */
	public void setZoom(int zoom)
	{
		this.mapView.zoom = Math.max(1, Math.min(21, zoom));
		this.mapView.postInvalidate();
	}
}
