// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

import android.app.Activity;

/**
 * Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity
{
	/**
	 * Tells whether a route is displayed on the map.
	 * @return true when a route is shown
	 */
	protected abstract boolean isRouteDisplayed();
}
