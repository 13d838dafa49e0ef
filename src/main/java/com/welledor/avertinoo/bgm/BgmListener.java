package com.welledor.avertinoo.bgm;

/**
 * Listener of the application's trips between foreground and background.
 */
public interface BgmListener
{
	/**
	 * Called when the application's first activity is created.
	 */
	void onApplicationLaunched();
	
	/**
	 * Called when the application comes back to the foreground.
	 */
	void onApplicationResumed();
	
	/**
	 * Called when the application goes to the background: none of its activities is visible and none is finishing.
	 */
	void onApplicationPaused();
	
	/**
	 * Called when the application's last activity is finished.
	 */
	void onApplicationExited();
}
