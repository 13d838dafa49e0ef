package com.welledor.avertinoo.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.welledor.avertinoo.R;

/**
 * Prefs class.
 */
public class Prefs
{
	private Context context;			// Provide access to global information about an application environment
	private SharedPreferences preferences;	// The default preferences, written by the preference screen
	
	/**
	 * Constructor class.
	 * @param context
	 */
	public Prefs(Context context)
	{
		this.context = context;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Gets a boolean preference by its key.
	 * @param key
	 * @param defaultValue
	 * @return The stored value, or defaultValue when none is stored.
	 */
	public final boolean getBoolean(String key, boolean defaultValue)
	{
		return this.preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Registers a listener of preference changes.
	 * @param listener
	 */
	public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		this.preferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Unregisters a listener of preference changes.
	 * @param listener
	 */
	public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		this.preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Clears the settings, so each one gives its default again; the licence, registration,
	 * open id, mail and saved message stay.
	 */
	public final void reset()
	{
		this.preferences.edit().clear()
			.putBoolean("licensed", this.isLicensed())
			.putBoolean("registred", this.isRegistred())
			.putString("openid", this.getOpenId())
			.putString("mail", this.getMail())
			.putString("savemessage", this.getSaveMessage())
			.commit();
	}
	
	/**
	 * Tells whether the licence was granted.
	 * @return The stored value, false until set.
	 */
	public final boolean isLicensed()
	{
		return this.preferences.getBoolean("licensed", false);
	}
	
	/**
	 * Stores whether the licence was granted.
	 * @param licensed
	 */
	public final void setLicensed(boolean licensed)
	{
		this.preferences.edit().putBoolean("licensed", licensed).commit();
	}
	
	/**
	 * Tells whether the user is registered.
	 * @return The stored value, false until set.
	 */
	public final boolean isRegistred()
	{
		return this.preferences.getBoolean("registred", false);
	}
	
	/**
	 * Stores whether the user is registered.
	 * @param registred
	 */
	public final void setRegistred(boolean registred)
	{
		this.preferences.edit().putBoolean("registred", registred).commit();
	}
	
	/**
	 * Gets the open id of the device.
	 * @return The stored value, "" until set.
	 */
	public final String getOpenId()
	{
		return this.preferences.getString("openid", "");
	}
	
	/**
	 * Stores the open id of the device.
	 * @param openId
	 */
	public final void setOpenId(String openId)
	{
		this.preferences.edit().putString("openid", openId).commit();
	}
	
	/**
	 * Gets the registration mail.
	 * @return The stored value, "" until set.
	 */
	public final String getMail()
	{
		return this.preferences.getString("mail", "");
	}
	
	/**
	 * Stores the registration mail.
	 * @param mail
	 */
	public final void setMail(String mail)
	{
		this.preferences.edit().putString("mail", mail).commit();
	}
	
	/**
	 * Gets the last message saved from the server.
	 * @return The stored value, "" until set.
	 */
	public final String getSaveMessage()
	{
		return this.preferences.getString("savemessage", "");
	}
	
	/**
	 * Stores the last message saved from the server.
	 * @param message
	 */
	public final void setSaveMessage(String message)
	{
		this.preferences.edit().putString("savemessage", message).commit();
	}
	
	/**
	 * Tells whether sound is active.
	 * @return The preference value.
	 */
	public final boolean isActiveSound()
	{
		return this.getBoolean(R.string.prefs_active_sound_key, R.string.prefs_active_sound_default);
	}
	
	/**
	 * Tells whether flash is active.
	 * @return The preference value.
	 */
	public final boolean isActiveFlash()
	{
		return this.getBoolean(R.string.prefs_active_flash_key, R.string.prefs_active_flash_default);
	}
	
	/**
	 * Tells whether vibration is active.
	 * @return The preference value.
	 */
	public final boolean isActiveVibrate()
	{
		return this.getBoolean(R.string.prefs_active_vibrate_key, R.string.prefs_active_vibrate_default);
	}
	
	/**
	 * Tells whether perturbation alerts are active.
	 * @return The preference value.
	 */
	public final boolean isActivePerturbation()
	{
		return this.getBoolean(R.string.prefs_active_perturbation_key, R.string.prefs_active_perturbation_default);
	}
	
	/**
	 * Tells whether temporary risk alerts are active.
	 * @return The preference value.
	 */
	public final boolean isActiveRiskTemp()
	{
		return this.getBoolean(R.string.prefs_active_risktemp_key, R.string.prefs_active_risktemp_default);
	}
	
	/**
	 * Tells whether permanent danger alerts are active.
	 * @return The preference value.
	 */
	public final boolean isActiveDangerPerm()
	{
		return this.getBoolean(R.string.prefs_active_dangerperm_key, R.string.prefs_active_dangerperm_default);
	}
	
	/**
	 * Tells whether frequent danger alerts are active.
	 * @return The preference value.
	 */
	public final boolean isActiveDangerFreq()
	{
		return this.getBoolean(R.string.prefs_active_dangerfreq_key, R.string.prefs_active_dangerfreq_default);
	}
	
	/**
	 * Tells whether the 50 km/h limiter is active.
	 * @return The preference value.
	 */
	public final boolean isActiveLimiter50()
	{
		return this.getBoolean(R.string.prefs_active_limiter50_key, R.string.prefs_active_limiter50_default);
	}
	
	/**
	 * Tells whether the 90 km/h limiter is active.
	 * @return The preference value.
	 */
	public final boolean isActiveLimiter90()
	{
		return this.getBoolean(R.string.prefs_active_limiter90_key, R.string.prefs_active_limiter90_default);
	}
	
	/**
	 * Tells whether the 110 km/h limiter is active.
	 * @return The preference value.
	 */
	public final boolean isActiveLimiter110()
	{
		return this.getBoolean(R.string.prefs_active_limiter110_key, R.string.prefs_active_limiter110_default);
	}
	
	/**
	 * Tells whether the 130 km/h limiter is active.
	 * @return The preference value.
	 */
	public final boolean isActiveLimiter130()
	{
		return this.getBoolean(R.string.prefs_active_limiter130_key, R.string.prefs_active_limiter130_default);
	}
	
	/**
	 * Tells whether the limiter plays a sound.
	 * @return The preference value.
	 */
	public final boolean isActiveSoundLimiter()
	{
		return this.getBoolean(R.string.prefs_sound_limiter_key, R.string.prefs_sound_limiter_default);
	}
	
	/**
	 * Tells whether the limiter flashes.
	 * @return The preference value.
	 */
	public final boolean isActiveFlashLimiter()
	{
		return this.getBoolean(R.string.prefs_flash_limiter_key, R.string.prefs_flash_limiter_default);
	}
	
	/**
	 * Tells whether the limiter vibrates.
	 * @return The preference value.
	 */
	public final boolean isActiveVibrateLimiter()
	{
		return this.getBoolean(R.string.prefs_vibrate_limiter_key, R.string.prefs_vibrate_limiter_default);
	}
	
	/**
	 * Tells whether multitasking is active.
	 * @return The preference value.
	 */
	public final boolean isActiveMultitask()
	{
		return this.getBoolean(R.string.prefs_active_multitask_key, R.string.prefs_active_multitask_default);
	}
	
	/**
	 * Tells whether POI updates are active.
	 * @return The preference value.
	 */
	public final boolean isActivePoiUpdate()
	{
		return this.getBoolean(R.string.prefs_active_poiupdate_key, R.string.prefs_active_poiupdate_default);
	}
	
	/**
	 * Gets the vehicle mode.
	 * @return The preference value.
	 */
	public final String getVehicleMode()
	{
		return this.getString(R.string.prefs_vehicle_key, R.string.prefs_vehicle_default);
	}
	
	/**
	 * Gets the background name.
	 * @return The preference value.
	 */
	public final String getBackground()
	{
		return this.getString(R.string.prefs_background_key, R.string.prefs_background_default);
	}
	
	/**
	 * Gets the POI download mode.
	 * @return The preference value.
	 */
	public final String getPoiDownload()
	{
		return this.getString(R.string.prefs_poidownload_key, R.string.prefs_poidownload_default);
	}
	
	/**
	 * Gets the sound of perturbation alerts.
	 * @return The preference value.
	 */
	public final String getSoundPerturbation()
	{
		return this.getString(R.string.prefs_sound_perturbation_key, R.string.prefs_sound_perturbation_default);
	}
	
	/**
	 * Gets the flash of perturbation alerts.
	 * @return The preference value.
	 */
	public final String getFlashPerturbation()
	{
		return this.getString(R.string.prefs_flash_perturbation_key, R.string.prefs_flash_perturbation_default);
	}
	
	/**
	 * Gets the vibration of perturbation alerts.
	 * @return The preference value.
	 */
	public final String getVibratePerturbation()
	{
		return this.getString(R.string.prefs_vibrate_perturbation_key, R.string.prefs_vibrate_perturbation_default);
	}
	
	/**
	 * Gets the sound of temporary risk alerts.
	 * @return The preference value.
	 */
	public final String getSoundRiskTemp()
	{
		return this.getString(R.string.prefs_sound_risktemp_key, R.string.prefs_sound_risktemp_default);
	}
	
	/**
	 * Gets the flash of temporary risk alerts.
	 * @return The preference value.
	 */
	public final String getFlashRiskTemp()
	{
		return this.getString(R.string.prefs_flash_risktemp_key, R.string.prefs_flash_risktemp_default);
	}
	
	/**
	 * Gets the vibration of temporary risk alerts.
	 * @return The preference value.
	 */
	public final String getVibrateRiskTemp()
	{
		return this.getString(R.string.prefs_vibrate_risktemp_key, R.string.prefs_vibrate_risktemp_default);
	}
	
	/**
	 * Gets the sound of permanent danger alerts.
	 * @return The preference value.
	 */
	public final String getSoundDangerPerm()
	{
		return this.getString(R.string.prefs_sound_dangerperm_key, R.string.prefs_sound_dangerperm_default);
	}
	
	/**
	 * Gets the flash of permanent danger alerts.
	 * @return The preference value.
	 */
	public final String getFlashDangerPerm()
	{
		return this.getString(R.string.prefs_flash_dangerperm_key, R.string.prefs_flash_dangerperm_default);
	}
	
	/**
	 * Gets the vibration of permanent danger alerts.
	 * @return The preference value.
	 */
	public final String getVibrateDangerPerm()
	{
		return this.getString(R.string.prefs_vibrate_dangerperm_key, R.string.prefs_vibrate_dangerperm_default);
	}
	
	/**
	 * Gets the sound of frequent danger alerts.
	 * @return The preference value.
	 */
	public final String getSoundDangerFreq()
	{
		return this.getString(R.string.prefs_sound_dangerfreq_key, R.string.prefs_sound_dangerfreq_default);
	}
	
	/**
	 * Gets the flash of frequent danger alerts.
	 * @return The preference value.
	 */
	public final String getFlashDangerFreq()
	{
		return this.getString(R.string.prefs_flash_dangerfreq_key, R.string.prefs_flash_dangerfreq_default);
	}
	
	/**
	 * Gets the vibration of frequent danger alerts.
	 * @return The preference value.
	 */
	public final String getVibrateDangerFreq()
	{
		return this.getString(R.string.prefs_vibrate_dangerfreq_key, R.string.prefs_vibrate_dangerfreq_default);
	}
	
	/**
	 * Gets the sound of a GPS fix.
	 * @return The preference value.
	 */
	public final String getSoundGpsOk()
	{
		return this.getString(R.string.prefs_sound_gpsok_key, R.string.prefs_sound_gpsok_default);
	}
	
	/**
	 * Gets the sound of a lost GPS fix.
	 * @return The preference value.
	 */
	public final String getSoundGpsKo()
	{
		return this.getString(R.string.prefs_sound_gpsko_key, R.string.prefs_sound_gpsko_default);
	}
	
	/**
	 * Gets the sound of a synchronisation.
	 * @return The preference value.
	 */
	public final String getSoundSynchronize()
	{
		return this.getString(R.string.prefs_sound_synchronize_key, R.string.prefs_sound_synchronize_default);
	}
	
	/**
	 * Gets the sound of an overspeed.
	 * @return The preference value.
	 */
	public final String getSoundOverspeed()
	{
		return this.getString(R.string.prefs_sound_overspeed_key, R.string.prefs_sound_overspeed_default);
	}
	
	// Reads a checkbox preference; its default is the string "true" or "false".
	private boolean getBoolean(int key, int defaultValue)
	{
		return this.preferences.getBoolean(this.context.getString(key), Boolean.parseBoolean(this.context.getString(defaultValue)));
	}
	
	// Reads a list preference with its default string.
	private String getString(int key, int defaultValue)
	{
		return this.preferences.getString(this.context.getString(key), this.context.getString(defaultValue));
	}
}
