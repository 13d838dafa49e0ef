package com.welledor.avertinoo.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Bounds;
import com.welledor.avertinoo.classes.Geopoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Database class.
 */
public class Database
{
	private Context context;		// Provide access to global information about an application environment
	private String filename;		// The name of the database file
	private SQLiteDatabase database;	// The opened POI database
	
	/** The version of the POI database, "0" when the file has none. */
	public String version;
	/** The number of POI of the database, "0" when the file has none. */
	public String number;
	
	/**
	 * Constructor class.
	 * @param context
	 * @param filename Name of the database file, also the name of its asset.
	 */
	public Database(Context context, String filename)
	{
		this.context = context;
		this.filename = filename;
		this.version = "0";
		this.number = "0";
	}
	
	/**
	 * Opens the database, unless it is open, and reads its version and number.
	 * @return This database.
	 */
	public final Database open()
	{
		if (this.database == null || !this.database.isOpen())
		{
			this.database = this.context.openOrCreateDatabase(this.filename, Context.MODE_PRIVATE, null);
		}
		this.version = "0";
		this.number = "0";
		
		// A file without the info table (first install, empty download) keeps "0".
		try
		{
			Cursor cursor = this.database.rawQuery("SELECT version, number FROM info", null);
			if (cursor.moveToFirst())
			{
				this.version = cursor.getString(0);
				this.number = cursor.getString(1);
			}
			cursor.close();
		}
		catch (SQLException exception) {}
		
		return this;
	}
	
	/**
	 * Closes the database; closing it twice is harmless.
	 * @return This database.
	 */
	public final Database close()
	{
		this.database.close();
		
		return this;
	}
	
	/**
	 * Replaces the database file with the asset of the same name.
	 * @return This database.
	 */
	public final Database copyFromAsset()
	{
		try (InputStream inputStream = this.context.getAssets().open(this.filename))
		{
			return this.copyFromInputStream(inputStream);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Replaces the database file with the content of a stream.
	 * @param inputStream
	 * @return This database.
	 */
	public final Database copyFromInputStream(InputStream inputStream)
	{
		try
		{
			OutputStream outputStream = new FileOutputStream(this.context.getDatabasePath(this.filename));
			byte[] buffer = new byte[1024];
			int bytes;
			
			while ((bytes = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, bytes);
			}
			outputStream.close();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Gets the live alerts and then the POI alerts inside bounds.
	 * @param bounds
	 * @return The alerts.
	 */
	public final ArrayList<Alert> getNearAlertsIn(Bounds bounds)
	{
		ArrayList<Alert> alerts = this.getLiveAlertsIn(bounds);
		
		alerts.addAll(this.getPoiAlertsIn(bounds));
		
		return alerts;
	}
	
	/**
	 * Gets the POI alerts inside bounds.
	 * @param bounds
	 * @return The alerts.
	 */
	public final ArrayList<Alert> getPoiAlertsIn(Bounds bounds)
	{
		return this.getAlertsIn("poi", bounds);
	}
	
	/**
	 * Gets the live alerts inside bounds.
	 * @param bounds
	 * @return The alerts.
	 */
	public final ArrayList<Alert> getLiveAlertsIn(Bounds bounds)
	{
		return this.getAlertsIn("live", bounds);
	}
	
	/**
	 * Deletes all live alerts.
	 */
	public final void purgeLiveAlerts()
	{
		try
		{
			this.database.execSQL("DELETE FROM live");
		}
		catch (SQLException exception) {}
	}
	
	/**
	 * Runs a SQL statement sent by the server, as given.
	 * @param request
	 */
	public final void injectSqlRequest(String request)
	{
		this.database.execSQL(request);
	}
	
	// Reads the alerts of a table inside bounds; a missing table gives an empty list.
	private ArrayList<Alert> getAlertsIn(String table, Bounds bounds)
	{
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		String[] args = {
			String.valueOf(bounds.getLatMin()), String.valueOf(bounds.getLatMax()),
			String.valueOf(bounds.getLonMin()), String.valueOf(bounds.getLonMax())
		};
		
		try
		{
			Cursor cursor = this.database.rawQuery("SELECT num, lat, lon, genre, ac, cap, speed, minute, route, poly FROM " + table
					+ " WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?", args);
			while (cursor.moveToNext())
			{
				alerts.add(new Alert(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3).charAt(0),
						cursor.getInt(4), cursor.isNull(5) ? null : cursor.getInt(5), cursor.isNull(6) ? null : cursor.getInt(6),
						cursor.getString(7), cursor.getString(8), this.toPolygon(cursor.getString(9))));
			}
			cursor.close();
		}
		catch (SQLException exception) {}
		
		return alerts;
	}
	
	// Parses "lat lon;lat lon;..." into points; null stays null.
	private ArrayList<Geopoint> toPolygon(String poly)
	{
		if (poly == null)
		{
			return null;
		}
		
		ArrayList<Geopoint> polygon = new ArrayList<Geopoint>();
		for (String point : poly.split(";"))
		{
			String[] values = point.trim().split(" ");
			polygon.add(new Geopoint(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
		}
		
		return polygon;
	}
}
