package com.welledor.avertinoo.classes;

import java.util.ArrayList;
import java.util.Locale;

import android.location.Location;

/**
 * Position with time, speed, bearing and accuracy, and its formatted values.
 */
public class Geopoint extends Location
{
	/**
	 * Constructor class, copying a location.
	 * @param location
	 */
	public Geopoint(Location location)
	{
		super(location);
	}
	
	/**
	 * Constructor class, from coordinates.
	 * @param latitude
	 * @param longitude
	 */
	public Geopoint(double latitude, double longitude)
	{
		super("");
		this.setLatitude(latitude);
		this.setLongitude(longitude);
	}
	
	/**
	 * Returns the speed in km/h.
	 * @return speed
	 */
	public final float getSpeedKmh()
	{
		return this.getSpeed() * 3.6f;
	}
	
	/**
	 * Returns the latitude with 6 decimals and a dot.
	 * @return latitude
	 */
	public final String getLatitudeFormated()
	{
		return String.format(Locale.US, "%.6f", this.getLatitude());
	}
	
	/**
	 * Returns the longitude with 6 decimals and a dot.
	 * @return longitude
	 */
	public final String getLongitudeFormated()
	{
		return String.format(Locale.US, "%.6f", this.getLongitude());
	}
	
	/**
	 * Returns the bearing in whole degrees (0 to 359).
	 * @return bearing
	 */
	public final String getBearingFormated()
	{
		return String.valueOf(Math.round(this.getBearing()) % 360);
	}
	
	/**
	 * Returns the speed in whole km/h.
	 * @return speed
	 */
	public final String getSpeedKmhFormated()
	{
		return String.valueOf(Math.round(this.getSpeedKmh()));
	}
	
	/**
	 * Returns the speed in whole mph.
	 * @return speed
	 */
	public final String getSpeedMphFormated()
	{
		return String.valueOf(Math.round(this.getSpeed() * 2.2369363f));
	}
	
	/**
	 * Returns the accuracy in whole metres.
	 * @return accuracy
	 */
	public final String getAccuracyMeFormated()
	{
		return String.valueOf(Math.round(this.getAccuracy()));
	}
	
	/**
	 * Returns the accuracy in whole yards.
	 * @return accuracy
	 */
	public final String getAccuracyYdFormated()
	{
		return String.valueOf(Math.round(this.getAccuracy() * 1.0936133f));
	}
	
	/**
	 * Returns the angle (0 to 180) between this bearing and the bearing of another location.
	 * @param other
	 * @return angle in degrees
	 */
	public final double deltaBrng180With(Location other)
	{
		return delta(this.getBearing(), other.getBearing());
	}
	
	/**
	 * Returns the angle (0 to 180) between this bearing and a cap.
	 * @param cap in degrees
	 * @return angle in degrees
	 */
	public final double deltaBrng180With(int cap)
	{
		return delta(this.getBearing(), cap);
	}
	
	/**
	 * Returns the angle (0 to 90) between this bearing and a cap in either sense.
	 * @param cap in degrees
	 * @return angle in degrees
	 */
	public final double deltaBrng90With(int cap)
	{
		double delta = this.deltaBrng180With(cap);
		return (delta > 90) ? 180 - delta : delta;
	}
	
	/**
	 * Returns the angle (0 to 180) between this bearing and the direction to a point.
	 * @param point
	 * @return angle in degrees
	 */
	public final double deltaBrng180To(Location point)
	{
		return delta(this.getBearing(), this.bearingTo(point));
	}
	
	/**
	 * Returns the angle (0 to 180) between this bearing and the direction to an alert.
	 * @param alert
	 * @return angle in degrees
	 */
	public final double deltaBrng180To(Alert alert)
	{
		return this.deltaBrng180To(new Geopoint(alert.getLat(), alert.getLon()));
	}
	
	/**
	 * Returns the distance in metres to an alert.
	 * @param alert
	 * @return distance
	 */
	public final float distanceTo(Alert alert)
	{
		return this.distanceTo(new Geopoint(alert.getLat(), alert.getLon()));
	}
	
	/**
	 * Tells whether this position lies inside a polygon.
	 * @param polygon
	 * @return true when inside
	 */
	public final boolean isInsidePolygon(ArrayList<Geopoint> polygon)
	{
		// Ray casting along the latitude: each edge crossed to the east flips the result.
		boolean inside = false;
		double lat = this.getLatitude();
		double lon = this.getLongitude();
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++)
		{
			Geopoint a = polygon.get(i);
			Geopoint b = polygon.get(j);
			if ((a.getLatitude() > lat) != (b.getLatitude() > lat)
			&& lon < a.getLongitude() + (lat - a.getLatitude()) * (b.getLongitude() - a.getLongitude()) / (b.getLatitude() - a.getLatitude()))
				inside = !inside;
		}
		return inside;
	}
	
	// Angle between two bearings, folded to 0..180.
	private static double delta(double a, double b)
	{
		double delta = Math.abs(a - b) % 360;
		return (delta > 180) ? 360 - delta : delta;
	}
}
