package com.welledor.avertinoo.bgm;

import android.app.Activity;

/**
 * Base of the application's activities; BgmApplication tracks them through its lifecycle callbacks.
 */
public class BgmActivity extends Activity
{
}
