// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

/**
 * A point in microdegrees.
 */
public class GeoPoint
{
	private int latitudeE6;		// Latitude in microdegrees
	private int longitudeE6;	// Longitude in microdegrees
	
	/**
	 * Constructor class.
	 * @param latitudeE6
	 * @param longitudeE6
	 */
	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
	
	/**
	 * Returns the latitude in microdegrees.
	 * @return latitude
	 */
	public int getLatitudeE6()
	{
		return this.latitudeE6;
	}
	
	/**
	 * Returns the longitude in microdegrees.
	 * @return longitude
	 */
	public int getLongitudeE6()
	{
		return this.longitudeE6;
	}
}
