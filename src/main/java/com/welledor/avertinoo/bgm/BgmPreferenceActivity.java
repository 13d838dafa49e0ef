package com.welledor.avertinoo.bgm;

import android.preference.PreferenceActivity;

/**
 * Base of the application's preference activities; BgmApplication tracks them through its lifecycle callbacks.
 */
public class BgmPreferenceActivity extends PreferenceActivity
{
}
