/*
 * Reverse-geocodes the current location with the platform Geocoder, asking for up to 3 addresses,
 * and stores the thoroughfare of the first address that has one in the static roadName. If no
 * address has a thoroughfare, or the lookup throws, roadName keeps its previous value.
 */
package com.welledor.avertinoo.application;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.welledor.avertinoo.classes.Geopoint;

import java.util.List;
import java.util.Locale;

public class TaskGeo extends AsyncTask<String, Integer, String>{

	public static String roadName;
	
	
	public static final void init(){
		roadName = "";
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		try{
			
			final Context context = Avertinoo.context;
			final Locale locale = Locale.getDefault();
			final Geopoint location = Avertinoo.locator.currLocation;
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();
			
			List<Address> addresses = new Geocoder(context,locale).getFromLocation(latitude, longitude, 3);
			
			Log.i("TaskGeo", addresses.size() + " results");
			// This first pass only logs the candidates; the second pass picks the value.
			for(Address address : addresses){
				if(address.getThoroughfare() != null)Log.i("TaskGeo", address.getThoroughfare());
			}
			
			for(Address address : addresses){
				if(address.getThoroughfare() != null){
					TaskGeo.roadName = address.getThoroughfare();
					Log.i("TaskGeo", TaskGeo.roadName);
					break;
				}
			}
			
			
	    }
		catch(Exception exception){
			exception.printStackTrace();
		}
		return null;
	}

}
