/*
 * Looks up the alerts inside Bounds built from the current location and 2500.0 on a background
 * thread, and publishes them by replacing the static proximityAlerts list. Runs are throttled by a
 * static clock shared by all instances.
 */
package com.welledor.avertinoo.application;

import android.os.AsyncTask;

import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Bounds;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.managers.Database;

import java.util.ArrayList;

public class TaskDb extends AsyncTask<String, Integer, String>{

	private static long lastRun;
	public static ArrayList<Alert> proximityAlerts;
	
	
	public static final void init(){
		lastRun = 0;
		proximityAlerts = new ArrayList<Alert>();
	}
	

	/**
	 * Starts only if frequency milliseconds have passed since lastRun; otherwise
	 * onPostExecute(null) is called directly.
	 */
	public final void execute(long frequency) {
		long currentTime = System.currentTimeMillis();
			
		if ((currentTime - lastRun) >= frequency) {
			lastRun = currentTime;
			execute();
		}
		else{
			onPostExecute(null);
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		try{
	
			final Database database = Avertinoo.database;
			final Geopoint location = Avertinoo.locator.currLocation;
			
			TaskDb.proximityAlerts = database.getNearAlertsIn(new Bounds(location,2500.0));
		}
		catch(Exception exception){
			// If the lookup throws, proximityAlerts keeps its previous list.
			exception.printStackTrace();
		}

		return null;
	}

}
