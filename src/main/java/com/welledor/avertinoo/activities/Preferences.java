/*
 * Shows the app's settings screen from the preferences XML, keeps each list's summary and each
 * alert group's enabled state in step with the stored values, and plays a short preview when a
 * sound or vibration option is picked. refresh() is the one place that rewrites summaries and
 * enabled flags. onCreate calls it once, and the change listener calls it on every change while
 * the screen sits between onResume and onPause. Five screen entries are wired in onCreate: two
 * open other activities, one opens a share chooser with a debug report, and two open confirmation
 * dialogs built in onCreateDialog. Those dialogs either restore the bundled POI database or wipe
 * all preferences and reopen this screen.
 */
package com.welledor.avertinoo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.bgm.BgmPreferenceActivity;

/**
 * The activity is its own change listener, so the same object is registered and unregistered on
 * Avertinoo.preferences and is the listener removed before a full reset.
 */
public class Preferences extends BgmPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Dialog ids that the two reset entries pass to showDialog() and that onCreateDialog()
	 * matches; they must differ from each other, and any other id makes onCreateDialog() return
	 * null.
	 */
	private static int ID_DIALOG_RESETPOI = 1;
	private static int ID_DIALOG_RESETALL = 2;

	//=================================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The preferences must be inflated before refresh() and the findPreference() lookups
		// below, because each lookup casts its result straight away and findPreference() gives
		// null for a key not yet loaded. The hardware volume keys act on the music stream while
		// this screen is in front.
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        refresh();
        
        ((PreferenceScreen) findPreference(getString(R.string.prefs_manual_key))).setOnPreferenceClickListener
		(									
			new Preference.OnPreferenceClickListener()
			{									
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Returning false leaves the click marked as not handled, so the
					// PreferenceScreen's default click behaviour still runs after the activity
					// starts; the other entries return false as well.
					startActivity(new Intent(Preferences.this, Manual.class));
					return false;
				}
			}
		);
        
        ((PreferenceScreen) findPreference(getString(R.string.prefs_contact_key))).setOnPreferenceClickListener
		(									
			new Preference.OnPreferenceClickListener()
			{									
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Builds a plain-text send intent. Its subject is the app name and version.
					// Its body starts with three blank lines for the user's message, then a block
					// between two DEBUG rulers holding system, device, app and database details,
					// the id from getOpenId() and the registered mail.
					Intent intentReport = new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
							.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"})
								.putExtra(Intent.EXTRA_SUBJECT, Avertinoo.appname + " v" + Avertinoo.appversion)
									.putExtra
									(
										Intent.EXTRA_TEXT,
											"\n\n\n"										
												+ "---------------- DEBUG ----------------"		+ "\n"
													+ "System name: " 		+ Avertinoo.systemname		+ "\n"
													+ "System version: " 	+ Avertinoo.systemversion 	+ "\n"
													+ "System language: " 	+ Avertinoo.systemlanguage	+ "\n"
													+ "Device model: "		+ Avertinoo.devicename		+ "\n"
													+ "Device id: " 		+ Avertinoo.preferences.getOpenId()	+ "\n"
													+ "Product name: " 		+ Avertinoo.appname			+ "\n"
													+ "Product version: " 	+ Avertinoo.appversion		+ "\n"
													+ "Database version: " 	+ Avertinoo.database.version	+ "\n"
													+ "Database number: " 	+ Avertinoo.database.number		+ "\n"
													+ "Register mail: " 	+ Avertinoo.preferences.getMail() + "\n"
												+ "---------------- DEBUG ----------------"
									)
								;
					// The chooser lets the user pick the sending app. startActivity returns before
					// that app appears, so the flag on the next line is already set when this
					// activity pauses.
					startActivity(Intent.createChooser(intentReport, getString(R.string.prefs_contact_chooser)));
					Avertinoo.multitaskTemp = true;
					return false;
				}
			}
		);
        
        ((PreferenceScreen) findPreference(getString(R.string.prefs_member_key))).setOnPreferenceClickListener
		(									
			new Preference.OnPreferenceClickListener()
			{									
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					startActivity(new Intent(Preferences.this, Member.class));
					return false;
				}
			}
		);
        
        ((PreferenceScreen) findPreference(getString(R.string.prefs_resetpoi_key))).setOnPreferenceClickListener
		(									
			new Preference.OnPreferenceClickListener()
			{									
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The dialog is built by onCreateDialog() for this id the first time it is
					// shown.
					showDialog(ID_DIALOG_RESETPOI);
					return false;
				}
			}
		);
        
        ((PreferenceScreen) findPreference(getString(R.string.prefs_resetall_key))).setOnPreferenceClickListener
		(									
			new Preference.OnPreferenceClickListener()
			{									
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					showDialog(ID_DIALOG_RESETALL);
					return false;
				}
			}
		);
    }

	//=================================================================================
	@Override
	public void onResume()
	{
		// Registered here and removed in onPause, so refresh() and the previews run only for
		// changes made while this screen is in the foreground.
		super.onResume();
		
		Avertinoo.preferences.registerOnSharedPreferenceChangeListener(this);
	}

	//=================================================================================
	@Override
	public void onPause()
	{
		// Unregistered before super.onPause(), so no change callback reaches the activity while it
		// goes to the background.
		Avertinoo.preferences.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onPause();
	}

	//=================================================================================
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Refreshes first, so summaries and the enabled state of the sound, flash and vibrate
		// groups match the new value, including when a master checkbox flips. The blocks below
		// then preview the option chosen for the changed key. Each branch casts
		// findPreference(key) to the type that key has in the XML.
		refresh();
		
		// For the four alert kinds, the list values sound1 to sound5 map to alarm1 to alarm5. The
		// checks are independent, but only one can match a single value. Example: choosing sound3
		// for the perturbation key plays R.raw.alarm3.
		if
		(
			key.equals(getString(R.string.prefs_sound_risktemp_key))
			|| key.equals(getString(R.string.prefs_sound_perturbation_key))							
			|| key.equals(getString(R.string.prefs_sound_dangerperm_key))
			|| key.equals(getString(R.string.prefs_sound_dangerfreq_key))
		)
		{
			if(((ListPreference) findPreference(key)).getValue().equals("sound1"))
			{
				Avertinoo.soundlib.play(R.raw.alarm1);
			}
			
			if(((ListPreference) findPreference(key)).getValue().equals("sound2"))
			{
				Avertinoo.soundlib.play(R.raw.alarm2);
			}
			
			if(((ListPreference) findPreference(key)).getValue().equals("sound3"))
			{
				Avertinoo.soundlib.play(R.raw.alarm3);
			}
			
			if(((ListPreference) findPreference(key)).getValue().equals("sound4"))
			{
				Avertinoo.soundlib.play(R.raw.alarm4);
			}
			
			if(((ListPreference) findPreference(key)).getValue().equals("sound5"))
			{
				Avertinoo.soundlib.play(R.raw.alarm5);
			}
			
			// The voice option has its own clip per alert kind, so the key picks the clip:
			// risktemp plays voice_m, perturbation voice_d, dangerperm voice_f and dangerfreq
			// voice_z.
			if(((ListPreference) findPreference(key)).getValue().equals("voice"))
			{
				if(key.equals(getString(R.string.prefs_sound_risktemp_key))) 		{Avertinoo.soundlib.play(R.raw.voice_m);}
				if(key.equals(getString(R.string.prefs_sound_perturbation_key))) 	{Avertinoo.soundlib.play(R.raw.voice_d);}
				if(key.equals(getString(R.string.prefs_sound_dangerperm_key))) 		{Avertinoo.soundlib.play(R.raw.voice_f);}
				if(key.equals(getString(R.string.prefs_sound_dangerfreq_key))) 		{Avertinoo.soundlib.play(R.raw.voice_z);}
			}
		}
		
		if
		(
			key.equals(getString(R.string.prefs_vibrate_risktemp_key))
			|| key.equals(getString(R.string.prefs_vibrate_perturbation_key))							
			|| key.equals(getString(R.string.prefs_vibrate_dangerperm_key))
			|| key.equals(getString(R.string.prefs_vibrate_dangerfreq_key))
		)
		{
			// The values vibrate1 to vibrate3 pass the numbers 1 to 3 to the shared vibrator; any
			// other value gives no preview.
			ListPreference vibrateList = (ListPreference) findPreference(key);
			
			if(vibrateList.getValue().equals("vibrate1"))
			{
				Avertinoo.vibrator.vibrate(1);
			}
			
			if(vibrateList.getValue().equals("vibrate2"))
			{
				Avertinoo.vibrator.vibrate(2);
			}
			
			if(vibrateList.getValue().equals("vibrate3"))
			{
				Avertinoo.vibrator.vibrate(3);
			}
		}
		
		// The GPS-ok, GPS-ko and synchronize lists each preview their single clip only when the
		// value is exactly "sound".
		if(key.equals(getString(R.string.prefs_sound_gpsok_key)))
		{
			if(((ListPreference) findPreference(key)).getValue().equals("sound"))
			{
				Avertinoo.soundlib.play(R.raw.signalok);
			}
		}
		
		if(key.equals(getString(R.string.prefs_sound_gpsko_key)))
		{
			if(((ListPreference) findPreference(key)).getValue().equals("sound"))
			{
				Avertinoo.soundlib.play(R.raw.signalko);
			}
		}
		
		if(key.equals(getString(R.string.prefs_sound_synchronize_key)))
		{
			if(((ListPreference) findPreference(key)).getValue().equals("sound"))
			{
				Avertinoo.soundlib.play(R.raw.synchro);
			}
		}
		
		// Overspeed has two audible options: "sound" previews overspeed1 and "voice" previews
		// overspeed2.
		if(key.equals(getString(R.string.prefs_sound_overspeed_key)))
		{
			if(((ListPreference) findPreference(key)).getValue().equals("sound"))
			{
				Avertinoo.soundlib.play(R.raw.overspeed1);
			}
			
			if(((ListPreference) findPreference(key)).getValue().equals("voice"))
			{
				Avertinoo.soundlib.play(R.raw.overspeed2);
			}
		}
		
		// The limiter previews come from checkboxes and fire only when the box becomes checked;
		// unchecking stays silent.
		if(key.equals(getString(R.string.prefs_sound_limiter_key)))
		{
			if(((CheckBoxPreference) findPreference(key)).isChecked())
			{
				Avertinoo.soundlib.play(R.raw.limiter);
			}
		}
		
		// The vibrate limiter previews with pattern 1, the same one the vibrate1 list value uses.
		if(key.equals(getString(R.string.prefs_vibrate_limiter_key)))
		{
			if(((CheckBoxPreference) findPreference(key)).isChecked())
			{
				Avertinoo.vibrator.vibrate(1);
			}
		}
	}
	
	//=================================================================================
	private void refresh()
	{
		((PreferenceScreen) findPreference(getString(R.string.prefs_poiversion_key))).setSummary("v " + Avertinoo.database.version);
		
		// After the POI version summary, each list shows the display name of its stored value. The
		// code finds the value's index in the list's entry values and reads the same index from a
		// separate names array. So each names array must have the same order as its list's values,
		// and the stored value must be one of them, because the index is used without a check.
		// Example: if a list's values were a, b, c and b were stored, index 1 picks the second
		// name.
		ListPreference vehicleListTemp = (ListPreference) findPreference(getString(R.string.prefs_vehicle_key));
			vehicleListTemp.setSummary
			(
				getResources().getStringArray(R.array.prefs_vehicle_names)
					[vehicleListTemp.findIndexOfValue(vehicleListTemp.getValue())]
			);
		
		// The three master checkboxes grey out their groups. Sound covers nine entries (eight
		// lists and the limiter box), while flash and vibrate cover five each. The stored values
		// are kept; only whether the user can edit them changes.
		Boolean activeSound = ((CheckBoxPreference) findPreference(getString(R.string.prefs_active_sound_key))).isChecked();
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_risktemp_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_perturbation_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_dangerperm_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_dangerfreq_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_gpsok_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_gpsko_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_synchronize_key))).setEnabled(activeSound);
		((ListPreference) 		findPreference(getString(R.string.prefs_sound_overspeed_key))).setEnabled(activeSound);
		((CheckBoxPreference) 	findPreference(getString(R.string.prefs_sound_limiter_key))).setEnabled(activeSound);
		
		Boolean activeFlash = ((CheckBoxPreference) findPreference(getString(R.string.prefs_active_flash_key))).isChecked();
		((ListPreference) 		findPreference(getString(R.string.prefs_flash_risktemp_key))).setEnabled(activeFlash);
		((ListPreference) 		findPreference(getString(R.string.prefs_flash_perturbation_key))).setEnabled(activeFlash);
		((ListPreference) 		findPreference(getString(R.string.prefs_flash_dangerperm_key))).setEnabled(activeFlash);
		((ListPreference) 		findPreference(getString(R.string.prefs_flash_dangerfreq_key))).setEnabled(activeFlash);
		((CheckBoxPreference) 	findPreference(getString(R.string.prefs_flash_limiter_key))).setEnabled(activeFlash);
		
		Boolean activeVibrate = ((CheckBoxPreference) findPreference(getString(R.string.prefs_active_vibrate_key))).isChecked();
		((ListPreference) 		findPreference(getString(R.string.prefs_vibrate_risktemp_key))).setEnabled(activeVibrate);
		((ListPreference) 		findPreference(getString(R.string.prefs_vibrate_perturbation_key))).setEnabled(activeVibrate);
		((ListPreference) 		findPreference(getString(R.string.prefs_vibrate_dangerperm_key))).setEnabled(activeVibrate);
		((ListPreference) 		findPreference(getString(R.string.prefs_vibrate_dangerfreq_key))).setEnabled(activeVibrate);
		((CheckBoxPreference) 	findPreference(getString(R.string.prefs_vibrate_limiter_key))).setEnabled(activeVibrate);
		
		// Each of the four alert kinds has a sound, a flash and a vibrate list. All lists of one
		// medium share a names array; for example, the four sound lists all read
		// prefs_sound_alerts_names.
		ListPreference soundListTempRisque = (ListPreference) findPreference(getString(R.string.prefs_sound_risktemp_key));
			soundListTempRisque.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_alerts_names)
					[soundListTempRisque.findIndexOfValue(soundListTempRisque.getValue())]
			);
		
		ListPreference flashListTempRisque = (ListPreference) findPreference(getString(R.string.prefs_flash_risktemp_key));
			flashListTempRisque.setSummary
			(
				getResources().getStringArray(R.array.prefs_flash_alerts_names)
					[flashListTempRisque.findIndexOfValue(flashListTempRisque.getValue())]
			);
		
		ListPreference vibrateListTempRisque = (ListPreference) findPreference(getString(R.string.prefs_vibrate_risktemp_key));
			vibrateListTempRisque.setSummary
			(
				getResources().getStringArray(R.array.prefs_vibrate_alerts_names)
					[vibrateListTempRisque.findIndexOfValue(vibrateListTempRisque.getValue())]
			);
		
		ListPreference soundListTempPerturbation = (ListPreference) findPreference(getString(R.string.prefs_sound_perturbation_key));
			soundListTempPerturbation.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_alerts_names)
					[soundListTempPerturbation.findIndexOfValue(soundListTempPerturbation.getValue())]
			);
		
		ListPreference flashListTempPerturbation = (ListPreference) findPreference(getString(R.string.prefs_flash_perturbation_key));
			flashListTempPerturbation.setSummary
			(
				getResources().getStringArray(R.array.prefs_flash_alerts_names)
					[flashListTempPerturbation.findIndexOfValue(flashListTempPerturbation.getValue())]
			);
		
		ListPreference vibrateListTempPerturbation = (ListPreference) findPreference(getString(R.string.prefs_vibrate_perturbation_key));
			vibrateListTempPerturbation.setSummary
			(
				getResources().getStringArray(R.array.prefs_vibrate_alerts_names)
					[vibrateListTempPerturbation.findIndexOfValue(vibrateListTempPerturbation.getValue())]
			);
		
		ListPreference soundListTempPerm = (ListPreference) findPreference(getString(R.string.prefs_sound_dangerperm_key));
			soundListTempPerm.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_alerts_names)
					[soundListTempPerm.findIndexOfValue(soundListTempPerm.getValue())]
			);
		
		ListPreference flashListTempPerm = (ListPreference) findPreference(getString(R.string.prefs_flash_dangerperm_key));
			flashListTempPerm.setSummary
			(
				getResources().getStringArray(R.array.prefs_flash_alerts_names)
					[flashListTempPerm.findIndexOfValue(flashListTempPerm.getValue())]
			);
		
		ListPreference vibrateListTempPerm = (ListPreference) findPreference(getString(R.string.prefs_vibrate_dangerperm_key));
			vibrateListTempPerm.setSummary
			(
				getResources().getStringArray(R.array.prefs_vibrate_alerts_names)
					[vibrateListTempPerm.findIndexOfValue(vibrateListTempPerm.getValue())]
			);
		
		ListPreference soundListTempFreq = (ListPreference) findPreference(getString(R.string.prefs_sound_dangerfreq_key));
			soundListTempFreq.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_alerts_names)
					[soundListTempFreq.findIndexOfValue(soundListTempFreq.getValue())]
			);
		
		ListPreference flashListTempFreq = (ListPreference) findPreference(getString(R.string.prefs_flash_dangerfreq_key));
			flashListTempFreq.setSummary
			(
				getResources().getStringArray(R.array.prefs_flash_alerts_names)
					[flashListTempFreq.findIndexOfValue(flashListTempFreq.getValue())]
			);
		
		ListPreference vibrateListTempFreq = (ListPreference) findPreference(getString(R.string.prefs_vibrate_dangerfreq_key));
			vibrateListTempFreq.setSummary
			(
				getResources().getStringArray(R.array.prefs_vibrate_alerts_names)
					[vibrateListTempFreq.findIndexOfValue(vibrateListTempFreq.getValue())]
			);
		
		// The GPS, synchronize and overspeed sound lists each read their own names array, since
		// their options differ from those of the alert lists.
		ListPreference soundListTempGpsOk = (ListPreference) findPreference(getString(R.string.prefs_sound_gpsok_key));
			soundListTempGpsOk.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_gpsok_names)
					[soundListTempGpsOk.findIndexOfValue(soundListTempGpsOk.getValue())]
			);
		
		ListPreference soundListTempGpsKo = (ListPreference) findPreference(getString(R.string.prefs_sound_gpsko_key));
			soundListTempGpsKo.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_gpsko_names)
					[soundListTempGpsKo.findIndexOfValue(soundListTempGpsKo.getValue())]
			);
		
		ListPreference soundListSynchronize = (ListPreference) findPreference(getString(R.string.prefs_sound_synchronize_key));
			soundListSynchronize.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_synchronize_names)
					[soundListSynchronize.findIndexOfValue(soundListSynchronize.getValue())]
			);
		
		ListPreference soundListOverspeed = (ListPreference) findPreference(getString(R.string.prefs_sound_overspeed_key));
			soundListOverspeed.setSummary
			(
				getResources().getStringArray(R.array.prefs_sound_overspeed_names)
					[soundListOverspeed.findIndexOfValue(soundListOverspeed.getValue())]
			);
		
		// The background and POI download lists use the same value-to-name lookup.
		ListPreference listTempBackground = (ListPreference) findPreference(getString(R.string.prefs_background_key));
			listTempBackground.setSummary
			(
				getResources().getStringArray(R.array.prefs_background_names)
					[listTempBackground.findIndexOfValue(listTempBackground.getValue())]
			);
		
		ListPreference listTempPoiDownload = (ListPreference) findPreference(getString(R.string.prefs_poidownload_key));
			listTempPoiDownload.setSummary
			(
				getResources().getStringArray(R.array.prefs_poidownload_names)
					[listTempPoiDownload.findIndexOfValue(listTempPoiDownload.getValue())]
			);
	}

	//=================================================================================
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogue "Effacer les infos de Avertinoo POI"
		if(id == ID_DIALOG_RESETPOI)
		{
			// Confirming restores the POI database from the packaged asset. The database is closed
			// before the copy and reopened after, so the copy runs with no connection open.
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.application_icon)
				.setTitle(R.string.prefs_resetpoi_title)
				.setMessage(R.string.prefs_resetpoi_message)
				.setPositiveButton
				(
					R.string.prefs_resetpoi_valid,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Avertinoo.database
								.close()
									.copyFromAsset()
										.open();
							
							// The label is set from the reopened database, so Main shows the
							// restored version rather than the one from before the reset.
							Main.setPoiversionValue("v " + Avertinoo.database.version);
							
							// syncFirst is cleared before a new TaskData run starts, then this
							// screen closes at once without waiting for the task.
							TaskData.syncFirst = false;
							new TaskData().execute();
							finish();
						}
					}
				)
				.setNegativeButton
				(
					R.string.prefs_resetpoi_abord,
					new DialogInterface.OnClickListener()
					{
						// Cancel only dismisses, and setCancelable(true) also lets Back dismiss
						// without changes.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}
				)
				.setCancelable(true)
				.create();
		}
		
		// Dialogue "Effacer toutes les préférences de Avertinoo"
		if(id == ID_DIALOG_RESETALL)
		{
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.application_icon)
				.setTitle(R.string.prefs_resetall_title)
				.setMessage(R.string.prefs_resetall_message)
				.setPositiveButton
				(
					R.string.prefs_resetall_valid,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The listener is removed before reset(), so any change callbacks the
							// reset causes do not run refresh() or play a preview for each key.
							Avertinoo.preferences.unregisterOnSharedPreferenceChangeListener(Preferences.this);
							Avertinoo.preferences.reset();
							
							// Finishing and starting a fresh Preferences rebuilds the screen, so
							// every widget reads the reset values.
							finish();
							startActivity(new Intent(getApplicationContext(), Preferences.class));
						}
					}
				)
				.setNegativeButton
				(
					R.string.prefs_resetall_abord,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}
				)
				.setCancelable(true)
				.create();
		}
		
		// An unknown id produces no dialog.
		return null;
	}
}
