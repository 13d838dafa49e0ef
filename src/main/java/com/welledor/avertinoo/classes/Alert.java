package com.welledor.avertinoo.classes;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Alert read from the database: a position and its properties.
 * Not a Location, whose float getSpeed() would clash with the Integer speed limit; Geopoint measures to it instead.
 */
public class Alert
{
	private int num;				// Row number
	private double lat;				// Latitude
	private double lon;				// Longitude
	private char genre;				// Genre: C, F, M, T, L or D
	private int ac;					// Ac level, 0 to 3
	private Integer cap;			// Cap in degrees, null when unknown
	private Integer speed;			// Speed limit in km/h, null when unknown
	private String minute;			// Minute text
	private String route;			// Route text
	private ArrayList<Geopoint> poly;	// Polygon points, null when none
	
	/**
	 * Constructor class.
	 * @param num
	 * @param lat
	 * @param lon
	 * @param genre
	 * @param ac
	 * @param cap
	 * @param speed
	 * @param minute
	 * @param route
	 * @param poly
	 */
	public Alert(int num, double lat, double lon, char genre, int ac, Integer cap, Integer speed, String minute, String route, ArrayList<Geopoint> poly)
	{
		this.num = num;
		this.lat = lat;
		this.lon = lon;
		this.genre = genre;
		this.ac = ac;
		this.cap = cap;
		this.speed = speed;
		this.minute = minute;
		this.route = route;
		this.poly = poly;
	}
	
	/**
	 * Returns the row number.
	 * @return num
	 */
	public final int getNum()
	{
		return this.num;
	}
	
	/**
	 * Returns the latitude.
	 * @return lat
	 */
	public final double getLat()
	{
		return this.lat;
	}
	
	/**
	 * Returns the longitude.
	 * @return lon
	 */
	public final double getLon()
	{
		return this.lon;
	}
	
	/**
	 * Returns the genre.
	 * @return genre
	 */
	public final char getGenre()
	{
		return this.genre;
	}
	
	/**
	 * Returns the ac level.
	 * @return ac
	 */
	public final int getAc()
	{
		return this.ac;
	}
	
	/**
	 * Returns the cap, or null.
	 * @return cap
	 */
	public final Integer getCap()
	{
		return this.cap;
	}
	
	/**
	 * Returns the speed limit, or null.
	 * @return speed
	 */
	public final Integer getSpeed()
	{
		return this.speed;
	}
	
	/**
	 * Returns the minute text.
	 * @return minute
	 */
	public final String getMinute()
	{
		return this.minute;
	}
	
	/**
	 * Returns the route text.
	 * @return route
	 */
	public final String getRoute()
	{
		return this.route;
	}
	
	/**
	 * Returns the polygon points, or null.
	 * @return poly
	 */
	public final ArrayList<Geopoint> getPoly()
	{
		return this.poly;
	}
	
	/**
	 * Two alerts are equal when they come from the same row (num, genre, lat, lon).
	 * @param object
	 * @return true when equal
	 */
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof Alert))
			return false;
		Alert other = (Alert) object;
		return this.num == other.num && this.genre == other.genre && this.lat == other.lat && this.lon == other.lon;
	}
	
	/**
	 * Hash code matching equals.
	 * @return hash code
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(this.num, this.genre, this.lat, this.lon);
	}
}
