package com.welledor.avertinoo.classes;

import android.location.Location;

/**
 * Square around a centre, in degrees, for database queries.
 */
public class Bounds
{
	private double latMin;	// South edge
	private double latMax;	// North edge
	private double lonMin;	// West edge
	private double lonMax;	// East edge
	
	/**
	 * Constructor class.
	 * @param centre
	 * @param metres half side of the square
	 */
	public Bounds(Location centre, double metres)
	{
		// One degree of latitude is about 111.2 km; a degree of longitude shrinks with the latitude's cosine.
		double dLat = Math.toDegrees(metres / 6371000.0);
		double dLon = dLat / Math.cos(Math.toRadians(centre.getLatitude()));
		this.latMin = centre.getLatitude() - dLat;
		this.latMax = centre.getLatitude() + dLat;
		this.lonMin = centre.getLongitude() - dLon;
		this.lonMax = centre.getLongitude() + dLon;
	}
	
	/**
	 * Returns the south edge.
	 * @return latitude
	 */
	public final double getLatMin()
	{
		return this.latMin;
	}
	
	/**
	 * Returns the north edge.
	 * @return latitude
	 */
	public final double getLatMax()
	{
		return this.latMax;
	}
	
	/**
	 * Returns the west edge.
	 * @return longitude
	 */
	public final double getLonMin()
	{
		return this.lonMin;
	}
	
	/**
	 * Returns the east edge.
	 * @return longitude
	 */
	public final double getLonMax()
	{
		return this.lonMax;
	}
}
