/*
 * Collects position, report and feedback records into a shared text buffer and posts them to the
 * alert web service, then applies the server's reply to settings, screen values and the live alert
 * database. All state is static, so every TaskData instance and the static report and feedback
 * helpers share one buffer, one throttle clock and one isSyncing flag. The throttled execute
 * records a route point and may start the background request. The first successful exchange goes
 * to the version endpoint, and later ones go to the receiver endpoint, which posts the buffer.
 * Records added while a request is in flight wait in a second buffer, which is swapped in or
 * merged when the request ends.
 */
package com.welledor.avertinoo.application;

import android.content.Context;
import android.os.AsyncTask;
import android.util.FloatMath;
import android.util.Log;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.activities.Report;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.classes.Version;
import com.welledor.avertinoo.classes.XmlRequest;
import com.welledor.avertinoo.managers.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class TaskData extends AsyncTask<String, Integer, String>{
	
	/**
	 * Time in milliseconds of the last throttled start, shared by all instances; it is zero after
	 * init, so the first call runs.
	 */
	private static long lastRun;
	
	public static String userid;
	public static String userpseudo;
	public static boolean userwelcome;
	public static boolean acdisabled;
	public static boolean allowfeedm;
	
	public static int syncSuccessTot;
	/**
	 * Count of consecutive failed requests; each success resets it to zero.
	 */
	public static int syncErrorSucc;
	public static int openers;
	public static int syncInterval;
	/**
	 * False until a version request succeeds; while it is false, every sync goes to the version
	 * endpoint instead of the receiver.
	 */
	public static boolean syncFirst;
	public static boolean isSyncing;
	/**
	 * Travelled-distance total captured when the last successful request began; the receiver
	 * request fires once the total has grown by syncDistMin beyond it.
	 */
	public static double syncDistRef;
	public static double syncDistMin;
	public static int syncBrngMax;
	/**
	 * Newline-separated records posted as the data field of the receiver request.
	 */
	public static String syncList;
	/**
	 * Records produced while a request is running, kept apart so the body already handed to that
	 * request is not changed; success replaces syncList with them, and failure appends them to it.
	 */
	public static String syncListTemp;
	/**
	 * Position of the last recorded route point, the reference for the distance and bearing tests
	 * in addSyncList.
	 */
	public static Geopoint syncLocation;
	
	
	/**
	 * Must run before any other use: it seeds the distance threshold at 500 and the bearing
	 * threshold at 45, and clears userwelcome so the greeting can show again.
	 */
	public static final void init(){
		lastRun = 0;
		
		userid = "";
		userpseudo = "";
		userwelcome = false;
		acdisabled = false;
		allowfeedm = false;
		
		syncSuccessTot = 0;
		syncErrorSucc = 0;
		openers = 0;
		syncInterval = 60;
		syncFirst = false;
		isSyncing = false;
		syncDistRef = 0;
		syncDistMin = 500;
		syncBrngMax = 45;
		syncList = "";
		syncListTemp = "";
		syncLocation = null;
	}
	
	
	/**
	 * Frequency is in milliseconds because it is compared with System.currentTimeMillis. A route
	 * point may be recorded on every call, but the request starts only once frequency has elapsed;
	 * otherwise onPostExecute(null) runs directly on the caller's thread, so an overriding
	 * subclass still gets its callback. Example: with lastRun 10000, now 40000 and frequency
	 * 60000, the gap is 30000 < 60000, so no request starts.
	 */
	public final void execute(long frequency) {
		
		addSyncList();
		
		long currentTime = System.currentTimeMillis();
		
		if ((currentTime - lastRun) >= frequency) {
			lastRun = currentTime;
			execute();
		}
		else{
			onPostExecute(null);
		}
	}
	

	/**
	 * Runs at most one exchange and does nothing while another request is in flight. The location
	 * and travelled distance are read once here, so the success callback stores the distance as it
	 * was when this request began.
	 */
	protected String doInBackground(String... params) {
		try{
			
			final Context context = Avertinoo.context;
			final Prefs preferences = Avertinoo.preferences;
			final Geopoint location = Avertinoo.locator.currLocation;
			final float totalDistance = Avertinoo.locator.totalDistance;
			
			if(!isSyncing){
				// Until a version exchange has succeeded, only the version endpoint is called, and
				// the buffered records are not posted.
				if (!syncFirst) {
					
					// Set before the request is built so that new records go to syncListTemp and
					// later runs see a request in flight.
					isSyncing = true;
					
					try{
						new XmlRequest() {
							
							@Override
							public void onSucces(HashMap<String, ArrayList<String>> data) {
								onXmlReceive(context, data);
								
								isSyncing = false;
								syncFirst = true;
								syncSuccessTot++;
								syncErrorSucc = 0;
								syncDistRef = totalDistance;
								
								Main.setPoiversionValue("v "+Avertinoo.database.version);
								Main.setLastsyncValue(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
							}
	
							@Override
							public void onError() {
								isSyncing = false;
								// Failure keeps first-sync mode, so the next run retries the
								// version endpoint.
								syncFirst = false;
								syncErrorSucc++;
							}
						}.setUserAgent(Avertinoo.useragent)
						.setUrl("http://ws.alerts.example/version.php")
						.addParamGet(new BasicNameValuePair("db",Avertinoo.bincode))
						.addParamGet(new BasicNameValuePair("id",Avertinoo.preferences.getOpenId()))
						.addParamGet(new BasicNameValuePair("poi",Avertinoo.database.version))
						.addParamGet(new BasicNameValuePair("qt",Avertinoo.database.number))
						.addParamGet(new BasicNameValuePair("lat",location.getLatitudeFormated()))
						.addParamGet(new BasicNameValuePair("lon",location.getLongitudeFormated()))
						.addParamGet(new BasicNameValuePair("lang",Avertinoo.systemlanguage))
						.addParamGet(new BasicNameValuePair("md",""))
						.addParamGet(new BasicNameValuePair("hd",Avertinoo.devicename))
						.addParamGet(new BasicNameValuePair("sv",Avertinoo.systemversion))
						.addParamGet(new BasicNameValuePair("sn",Avertinoo.systemname))
						.addParamGet(new BasicNameValuePair("vc",Avertinoo.appcode))
						.sendRequest();
					}
					catch(NullPointerException exception){
						// Clears the flag so that a null reference while building the request does
						// not block later runs.
						isSyncing = false;
						exception.printStackTrace();
					}
				
				}
				else {
					// Sends only when the server forced data or the distance travelled since the
					// last success reaches syncDistMin. Example: syncDistRef 1200, totalDistance
					// 1750 and syncDistMin 500 give 550 ≥ 500, so a request starts.
					if (Avertinoo.syncforce || (totalDistance - syncDistRef) >= syncDistMin) {
						
						isSyncing = true;
						
						try{
							new XmlRequest() {
								
								@Override
								public void onSucces(HashMap<String, ArrayList<String>> data) {
									onXmlReceive(context, data);
									
									isSyncing = false;
									syncSuccessTot++;
									syncErrorSucc = 0;
									syncDistRef = totalDistance;
									
									// The posted batch is delivered, and the records collected
									// meanwhile become the next batch.
									syncList = syncListTemp;
									syncListTemp = "";
									
									Main.setPoiversionValue("v "+Avertinoo.database.version);
									Main.setLastsyncValue(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
									
									
									// The sync sound plays only when sounds are on and the
									// synchronize sound setting equals sound.
									if(preferences.isActiveSound()){
										if(preferences.getSoundSynchronize().equals("sound")){
											Avertinoo.soundlib.play(R.raw.synchro);
										}
									}
								}
	
								@Override
								public void onError() {
									isSyncing = false;
									syncErrorSucc++;
									// Keeps the unsent batch and adds what arrived during the
									// request, so the next receiver request posts both.
									syncList+=syncListTemp;
									syncListTemp = "";
								}
							}.setUserAgent(Avertinoo.useragent)
							.setUrl("http://ws.alerts.example/receiver.php")
							.addParamGet(new BasicNameValuePair("alt",Avertinoo.bincode))
							.addParamGet(new BasicNameValuePair("id",Avertinoo.preferences.getOpenId()))
							.addParamGet(new BasicNameValuePair("poi",Avertinoo.database.version))
							.addParamGet(new BasicNameValuePair("qt",Avertinoo.database.number))
							.addParamGet(new BasicNameValuePair("lat",location.getLatitudeFormated()))
							.addParamGet(new BasicNameValuePair("lon",location.getLongitudeFormated()))
							.addParamGet(new BasicNameValuePair("lang",Avertinoo.systemlanguage))
							.addParamGet(new BasicNameValuePair("bg","0"))
							.addParamGet(new BasicNameValuePair("cb","0"))
							.addParamGet(new BasicNameValuePair("si","1"))
							.addParamGet(new BasicNameValuePair("moto",preferences.getVehicleMode().equals("moto") ? "1" : "0"))
							.addParamPost(new BasicNameValuePair("data",syncList))
							.addParamGet(new BasicNameValuePair("sn",Avertinoo.systemname))
							.addParamGet(new BasicNameValuePair("vc",Avertinoo.appcode))
							.sendRequest();
						}
						catch(NullPointerException exception){
							exception.printStackTrace();
						}
					}
				}
				
			}

		}
		catch(Exception exception){
			exception.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Adds an R record (time in seconds, latitude, longitude, bearing and speed in km/h) when the
	 * position has moved more than syncDistMin from the last recorded point or the bearing has
	 * changed by more than syncBrngMax.
	 */
	private final static void addSyncList(){
		final Geopoint location = Avertinoo.locator.currLocation;
		
		// On the first call the current position becomes the reference, so the tests below compare
		// it with itself.
		if(TaskData.syncLocation == null){
			TaskData.syncLocation = location;
		}
		
		if( (TaskData.syncLocation.distanceTo(location) > TaskData.syncDistMin)
		|| 	(TaskData.syncLocation.deltaBrng180With(location) > TaskData.syncBrngMax) ) {
			
			String syncListPart = "R,"+(location.getTime()/1000)+","+location.getLatitudeFormated()+","+location.getLongitudeFormated()+","+location.getBearingFormated()+","+location.getSpeedKmhFormated()+"\n";
			
			if (!TaskData.isSyncing) {
				TaskData.syncList += syncListPart;
			}
			else {
				TaskData.syncListTemp += syncListPart;
			}
			
			// The reference moves only when a record is added, so small moves accumulate until a
			// threshold is crossed.
			TaskData.syncLocation = location;
			Log.i("syncList", syncListPart);
		}
	}
	
	
	/**
	 * Queues an N record for a user report and starts a request at once.
	 */
	public static void report(Geopoint geopoint, int selected){
		
		int zoneMargin = 0;
		
		boolean enablewarning = Avertinoo.locator.acZone;
		
		// Alert-zone margin derived from the current speed (at least 1)
		if (enablewarning) {
			// Example: at 110 km/h, (230 - 110) / 60 = 2, so the margin is 2; from 171 km/h the
			// quotient floors to 0 and the max lifts it to 1. When acZone is false, the margin
			// stays 0.
			int zespeed = 230;
			int marge = (int) FloatMath.floor((zespeed - geopoint.getSpeedKmh())/60);
			zoneMargin = Math.max(marge, 1);
		}
		
		// The fields are latitude, longitude, accuracy, bearing, a direction flag (0 for
		// REPORT_RISK_OPPOSITE, otherwise 1), speed, D for REPORT_PERTURBATION or otherwise M, and
		// the zone margin.
		String syncListPart = "N,"+geopoint.getLatitudeFormated()+","+geopoint.getLongitudeFormated()+","+geopoint.getAccuracyMeFormated()
		+","+geopoint.getBearingFormated()+","+((selected == Report.REPORT_RISK_OPPOSITE) ? "0" : "1")+","+geopoint.getSpeedKmhFormated()
		+","+((selected == Report.REPORT_PERTURBATION) ? "D" : "M")+","+String.valueOf(zoneMargin)+"\n";
		
		if (!TaskData.isSyncing) {
			TaskData.syncList += syncListPart;
		}
		else {
			TaskData.syncListTemp += syncListPart;
		}
		
		// The no-argument AsyncTask execute skips the throttle and the route point. doInBackground
		// still applies the isSyncing, first-sync and distance checks, so the record may wait in
		// the buffer for a later request.
		new TaskData().execute();
		
		Log.i("syncList", syncListPart);
	}
	
	
	/**
	 * Queues an F record about TaskPoi.alertInProgress, which must be set when this runs; the last
	 * field is 1 only for FEEDBACK_CONFIRM.
	 */
	public static void feedback(int selected){
		
		final Geopoint location = Avertinoo.locator.currLocation;
		
		final Alert alert = TaskPoi.alertInProgress;
		
		String syncListPart = "F,"+(String.valueOf(alert.getNum())+","+String.valueOf(alert.getLat())+","+String.valueOf(alert.getLon()))
				+","+String.valueOf(alert.getGenre())+","+location.getBearingFormated()+","+((selected == Main.FEEDBACK_CONFIRM) ? "1" : "0")+"\n";
		
		if (!TaskData.isSyncing) {
			TaskData.syncList += syncListPart;
		}
		else {
			TaskData.syncListTemp += syncListPart;
		}
		
		new TaskData().execute();
		
		Log.i("syncList", syncListPart);
	}
	

	/**
	 * Applies the reply one key at a time and skips any key that is missing or has an empty list;
	 * only the first value is used, except for geoCoding and sql. A non-numeric value for a key
	 * parsed as a number throws NumberFormatException and leaves the later keys unapplied.
	 */
	private static final void onXmlReceive(Context context, HashMap<String, ArrayList<String>> data){
		
		final Prefs preferences = Avertinoo.preferences;
		
		if(data.containsKey("register")){
			/**
			 * Registered in db
			 */
			if(!data.get("register").isEmpty()){
				// A register value of 9 clears the registered flag and asks Main to register
				// again.
				if(data.get("register").get(0).equals("9")){
					Avertinoo.preferences.setRegistred(false);
					Main.register();
				}
			}
		}

		
		if(data.containsKey("poi")){
			if(!data.get("poi").isEmpty()){
				Version clientVersion = new Version(Avertinoo.database.version);
				Version serverVersion = new Version(data.get("poi").get(0));
				
				// A server version equal to the client's needs nothing. Version 9.099 starts a
				// download, and if the database version equals 0 afterwards it clears the licensed
				// flag and shows the unlock dialog. Any other differing version follows the
				// download preference: manuel shows a dialog, automatic downloads, and other
				// values do nothing.
				if(!clientVersion.equals(serverVersion)){
					if(serverVersion.equals(new Version("9.099"))){
						TaskDldb dldbtask = new TaskDldb(){
							@Override
							protected void onPostExecute(String result) {
								Version clientVersion = new Version(Avertinoo.database.version);
								if(clientVersion.equals(new Version("0"))){
									Avertinoo.preferences.setLicensed(false);
									Main.showDialogUnlock();
								}
							}
						};
						dldbtask.execute();
					}
					else{
						if (preferences.isActivePoiUpdate() && preferences.getPoiDownload().equals("manuel")) {
							/**
							 * Manual download DB
							 */
							Main.showDialogDownload();
						}else if(preferences.isActivePoiUpdate() && preferences.getPoiDownload().equals("automatic")){
							/**
							 * Automatic download DB
							 */
							TaskDldb dldbtask = new TaskDldb();
							dldbtask.execute();
						}
					}
				}
			}
		}
		
		
		if(data.containsKey("popup")){
			if(!data.get("popup").isEmpty()){
				Avertinoo.toaster.show(data.get("popup").get(0));
			}
		}
		
		
		if(data.containsKey("message")){
			if(!data.get("message").isEmpty()){
				Main.showDialogMessage(data.get("message").get(0));
			}
		}
		
		
		if(data.containsKey("savemessage")){
			if(!data.get("savemessage").isEmpty()){
				// Shown only when it differs from the stored text and then stored, so the same
				// message appears once.
				if(!preferences.getSaveMessage().equals(data.get("savemessage").get(0))){
					Main.showDialogMessage(data.get("savemessage").get(0));
					preferences.setSaveMessage(data.get("savemessage").get(0));
				}
			}
		}
		
		
		if(data.containsKey("userID")){
			if(!data.get("userID").isEmpty()){
				userid = data.get("userID").get(0);
			}
		}
		if(data.containsKey("pseudo")){
			if(!data.get("pseudo").isEmpty()){
				userpseudo = data.get("pseudo").get(0);
				// The greeting shows once until init resets userwelcome.
				if(!userwelcome){
					String textmsg = String.format(context.getString(R.string.application_safe_journey),userpseudo);
					Avertinoo.notifier.show(textmsg,true);
					
					userwelcome = true;
					
					Avertinoo.notifier.show(context.getString(R.string.application_foreground_notification),false);
				}
			}
		}
		if(data.containsKey("controle")){
			if(!data.get("controle").isEmpty()){
				Main.setRiskValue(data.get("controle").get(0));
			}
		}
		if(data.containsKey("densite")){
			if(!data.get("densite").isEmpty()){
				Main.setMeerkatValue(data.get("densite").get(0));
			}
		}
		if(data.containsKey("pilote")){
			if(!data.get("pilote").isEmpty()){
				Main.setOpenerValue(data.get("pilote").get(0));
				openers = Integer.parseInt(data.get("pilote").get(0));
			}
		}
		if(data.containsKey("piloteTime")){
			if(!data.get("piloteTime").isEmpty()){
				Main.setLastmeerkatValue(data.get("piloteTime").get(0) + " '");
			}
		}
		if(data.containsKey("openerSubmit")){
			if(!data.get("openerSubmit").isEmpty()){
				Main.setOpenerFlashState(data.get("openerSubmit").get(0).equals("1"));
			}
		}
		if(data.containsKey("suiveur")){
			if(!data.get("suiveur").isEmpty()){
				Main.setFollowerValue(data.get("suiveur").get(0));
			}
		}
		
		
		if(data.containsKey("interval")){
			if(!data.get("interval").isEmpty()){
				syncInterval = Integer.parseInt(data.get("interval").get(0));
				Main.setFrequencyValue(syncInterval + context.getString(R.string.symbol_seconds));
			}
		}
		if(data.containsKey("radius")){
			if(!data.get("radius").isEmpty()){
				int radius = Integer.parseInt(data.get("radius").get(0));
				// Only units 0 (miles) and 1 (kilometres) update the display. Example: a radius of
				// 10 in unit 0 gives round(6.2) = 6 miles.
				switch (Avertinoo.locator.distUnit) {
				case 0:
					Main.setRadiusValue(Math.round(radius * 0.62f) + context.getString(R.string.symbol_miles));
					break;
				case 1:
					Main.setRadiusValue(radius + context.getString(R.string.symbol_kilometers));
					break;
				}
			}
		}
		if(data.containsKey("seuilDistance")){
			if(!data.get("seuilDistance").isEmpty()){
				// Parsed as a long and widened to double; it sets the threshold used by both the
				// route-point test and the sync trigger.
				syncDistMin = Long.parseLong(data.get("seuilDistance").get(0));
			}
		}
		if(data.containsKey("seuilDeviance")){
			if(!data.get("seuilDeviance").isEmpty()){
				syncBrngMax = Integer.parseInt(data.get("seuilDeviance").get(0));
			}
		}
		if(data.containsKey("forceData")){
			if(!data.get("forceData").isEmpty()){
				Avertinoo.syncforce = data.get("forceData").get(0).equals("1");
			}
		}
		
		if(data.containsKey("allowFeedM")){
			if(!data.get("allowFeedM").isEmpty()){
				allowfeedm = data.get("allowFeedM").get(0).equals("1");
			}
		}
		if(data.containsKey("disabledAfftac")){
			if(!data.get("disabledAfftac").isEmpty()){
				acdisabled = data.get("disabledAfftac").get(0).equals("1");
			}
		}
		
	   
		if(data.containsKey("geoCoding")){
			if(!data.get("geoCoding").isEmpty()){
				// The literal null, in any case, starts a reverse geocode on the device; any other
				// value becomes the road name, so with several values the last one of that kind
				// wins.
				for(Iterator<String> value = data.get("geoCoding").iterator(); value.hasNext();) {
					String text = value.next();
					if(text.equalsIgnoreCase("null")){
						TaskGeo task = new TaskGeo();
						task.execute();
					}
					else{
						TaskGeo.roadName = text;
					}
				}
			}
		}
		
		
		// Update live alerts database
		if(data.containsKey("sql")){
			if(!data.get("sql").isEmpty()){

				// Existing live alerts are purged first, so the injected statements replace them
				// rather than add to them; the statements run in list order.
				Avertinoo.database.purgeLiveAlerts();
				
				for(Iterator<String> value = data.get("sql").iterator(); value.hasNext();) {
					String text = value.next();
					Avertinoo.database.injectSqlRequest(text);
				}
				
			}
			
		}
		
	}
}
