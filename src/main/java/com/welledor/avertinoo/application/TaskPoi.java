package com.welledor.avertinoo.application;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import com.welledor.avertinoo.activities.Startup;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.managers.Prefs;

import java.util.ArrayList;

/**
 * Executed in background to check if an alert needs to be issued.
 */
public class TaskPoi extends AsyncTask<String, Integer, String>
{
	/*
	 * Constants determining the treatment done for each alert genre:
	 * - DIR_ALL is used to allow all users' point of view
	 * - DIR_TWO is used to allow informers and givers point of view
	 * - DIR_ONE is used to allow only informers point of view
	 */
	public final static int		DIR_ALL			= 1;
	public final static int		DIR_TWO			= 2;
	public final static int		DIR_ONE			= 3;
	public final static int		TOLERANCE		= 40;												// °

	/**
	 * Dir... selects, for each alert genre, how the alert cap is compared with the user bearing (one of DIR_ALL, DIR_TWO or DIR_ONE).
	 * Alerts whose cap is out of the TOLERANCE range will not be sent to the user.
	 */
	public static int			dirC, dirD, dirF, dirL, dirM, dirT;
	public static ArrayList<Alert>	ignoreAlerts	= null;											// List of alerts not to be
																									// notified again
	public static Alert			alertInProgress = null;
	public static Alert			alertToMaintain = null;
	public static float			alertDistRef	= 0;												// The distance which is linked to the
																									// alertToMaintain alert
	private static long			lastRun			= 0;

	/**
	 * Initializes static alert values.
	 */
	public final static void init()
	{
		lastRun = 0;
		dirF = DIR_ONE;
		dirC = DIR_ONE;
		dirM = DIR_ONE;
		dirT = DIR_ALL;
		dirL = DIR_ALL;
		dirD = DIR_TWO;
		ignoreAlerts = new ArrayList<Alert>();
		alertInProgress = null;
		alertToMaintain = null;
		alertDistRef = 0;
	}

	/**
	 * This method is called to prevent this AsyncTask to be launched update. This is usefull when we don't want the it to run too often
	 * because conditions are unlikely to change too fast.
	 * 
	 * @param minInterval Minimum interval between two different execution of this AsyncTask, in ms.
	 */
	public final void execute(long minInterval)
	{
		long currTime = System.currentTimeMillis();
		// lastRun is static, so the interval is shared by every instance. The first call after
		// init() always runs. A skipped call runs onPostExecute(null) on the caller's thread.
		if (currTime - lastRun >= minInterval)
		{
			lastRun = currTime;
			this.execute();
		}
		else
			onPostExecute(null);
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			Prefs prefs = Avertinoo.preferences;
			ArrayList<Alert> alerts = TaskDb.proximityAlerts;
			Geopoint loc = Avertinoo.locator.currLocation;
			Boolean allowfeedm = TaskData.allowfeedm;
			float totDist = Avertinoo.locator.totalDistance;

			// Removes from the list of alerts to be ignored all the POI that are not needed any longer
			for (int i = ignoreAlerts.size() - 1; i >= 0; i--)
				if (!alerts.contains(ignoreAlerts.get(i)))
					ignoreAlerts.remove(i);

			// Removes the last alert to maintain if it has been ignored for any reason.
			if (alertToMaintain != null)
			{
				// Runs after pruning, so an alert dismissed through passAlertInProgress stops
				// being maintained on the next run.
				if (ignoreAlerts.contains(alertToMaintain))
					alertToMaintain = null;
			}

			/*
			 * Now checks if the alert to maintain is still relevant: either the user is far enough from it, or the distance covered
			 * since it was issued (see alertDistRef) is large enough.
			 */
			if (alertToMaintain != null)
			{
				// With ac at 0 or disabled, the alert is released by its distance from the user.
				// Otherwise it is released by distance travelled since it was issued, e.g. ac 2
				// issued at totalDistance 10000 is released at 12000. Any ac value other than 1, 2
				// or 3 is never released here.
				if (TaskData.acdisabled || alertToMaintain.getAc() == 0)
				{
					double distToAlert = loc.distanceTo(alertToMaintain);
					switch (alertToMaintain.getGenre())
					{
						case 'D':
						case 'L':
						case 'T':
							if (distToAlert >= 200)
								alertToMaintain = null;
							break;
						case 'M':
							if (!allowfeedm || (allowfeedm && distToAlert >= 200))
								alertToMaintain = null;
							break;
						case 'F':
						case 'C':
							if (distToAlert >= 0)
								alertToMaintain = null;
							break;
					}
				}
				else
				{
					// Distance covered since the alert was issued
					double distInAlert = totDist - alertDistRef;
					switch (alertToMaintain.getAc())
					{
						case 1:
							if (distInAlert >= 4000)
								alertToMaintain = null;
							break;
						case 2:
							if (distInAlert >= 2000)
								alertToMaintain = null;
							break;
						case 3:
							if (distInAlert >= 500)
								alertToMaintain = null;
							break;
					}
				}
			}

			/*
			 * Performs alert test to determine if the current location is in the range of an alert which has to be notified.
			 */
			Alert highestPriorityAlert = null;
			// The first alert that passes every filter wins, so the order of proximityAlerts sets
			// the priority.
			for (Alert currAlert : alerts)
			{
				// Checks if alert needs to be ignored
				if (ignoreAlerts.contains(currAlert))
					continue;

				// Checks if the type of alert has to be warned to user, according to user's preference
				boolean ignoreAlert = false;
				switch (currAlert.getGenre())
				{
					case 'D':
						ignoreAlert = !prefs.isActivePerturbation();
						break;
					case 'M':
						ignoreAlert = !prefs.isActiveDangerFreq();
						break;
					case 'F':
					case 'C':
						ignoreAlert = !prefs.isActiveDangerPerm();
						break;
					case 'L':
					case 'T':
						ignoreAlert = !prefs.isActiveRiskTemp();
						break;
				}
				if (ignoreAlert)
					continue;

				// Checks if the angle is compatible with user current progression, only if CAP is defined for this alert (CAP can be
				// null, in which case we set the direction to ALL).
				// Then checks if dir is not compatible with direction needed.
				if (loc.deltaBrng180To(currAlert) > TOLERANCE)
					continue;
				else
				{
					if (currAlert.getCap() != null)
					{
						int dir = DIR_ALL;
						switch (currAlert.getGenre())
						{
							case 'D':
								dir = dirD;
								break;
							case 'M':
								dir = dirM;
								break;
							case 'F':
								dir = dirF;
								break;
							case 'C':
								dir = dirC;
								break;
							case 'T':
								dir = dirT;
								break;
							case 'L':
								dir = dirL;
								break;
						}
						// DIR_ALL passes without any cap test, and alerts with a null cap pass
						// whatever their genre's setting is.
						if ((dir == DIR_ONE && loc.deltaBrng180With(currAlert.getCap()) > TOLERANCE) || (dir == DIR_TWO && loc.deltaBrng90With(currAlert.getCap()) > TOLERANCE))
							continue;
					}
				}

				// Checks if alert is in range, the range growing with the speed
				if (loc.distanceTo(currAlert) > Math.max((loc.getSpeed() * 54 - 450), 300))
					continue;

				// Last test: if the POI has a polygon, the user location has to be inside it
				if (currAlert.getPoly() != null && !loc.isInsidePolygon(currAlert.getPoly()))
					continue;

				// Since we're here, then we have a rather good alert to display
				highestPriorityAlert = currAlert;
				break;
			}

			/*
			 * Keeps the alert to maintain if no alert has been found or if the found one is the same.
			 */
			if (alertToMaintain != null)
				if (highestPriorityAlert == null || highestPriorityAlert.equals(alertToMaintain))
					highestPriorityAlert = alertToMaintain;

			// If after filtering process we have a new alert to issue, then the proper procedure is launched
			if (highestPriorityAlert != null && (alertInProgress == null || !alertInProgress.equals(highestPriorityAlert)))
			{
				// Reference point for the travelled-distance release checks above.
				alertDistRef = totDist;

				/*
				 * Here is how we issue a notification to the driver. Using a PendingIntent allows the application to start in the
				 * foreground, even if it has already been sent to the background.
				 */
				Intent notificationIntent = new Intent(Avertinoo.context, Startup.class)
						.setAction(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent notificationPendingIntent = PendingIntent.getActivity(Avertinoo.context, 0, notificationIntent, 0);
				notificationPendingIntent.send();
			}

			// Sets the new alert in progress
			alertInProgress = highestPriorityAlert;
			// Sets the new alert to maintain when the user is close enough to it.
			if (alertInProgress != null)
				if (loc.distanceTo(alertInProgress) < 150)
					alertToMaintain = alertInProgress;
		}
		catch (Exception e)
		{
			// Any exception, such as ignoreAlerts being null before init(), ends the run with
			// state updated only up to that point.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The {@link #alertInProgress} parameter will be added to the list of {@link #ignoreAlerts}.
	 */
	public final static void passAlertInProgress()
	{
		// The alert stays ignored until it leaves proximityAlerts.
		if (alertInProgress != null)
			ignoreAlerts.add(alertInProgress);
	}
}
