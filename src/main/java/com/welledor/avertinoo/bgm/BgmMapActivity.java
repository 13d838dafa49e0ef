package com.welledor.avertinoo.bgm;

import com.google.android.maps.MapActivity;

/**
 * Base of the application's map activities; BgmApplication tracks them through its lifecycle callbacks.
 */
public abstract class BgmMapActivity extends MapActivity
{
}
