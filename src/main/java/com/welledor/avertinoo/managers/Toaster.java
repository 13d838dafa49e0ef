package com.welledor.avertinoo.managers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast class.
 */
public class Toaster
{
	private Context context;	// Provide access to global information about an application environment
	private Toast toast;		// Display the information of toast
	
	/**
	 * Constructor class.
	 * @param context
	 */
	public Toaster(Context context)
	{
		this.context = context;
		
		// One Toast is built once and reused, so each show only changes its text.
		this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		// Centred on screen with no offset.
		this.toast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Shows a string in toast.
	 * @param toast
	 */
	public final void show(String toast)
	{
		this.toast.setText(toast);
		this.toast.show();
	}
	
	/**
	 * Shows a string resource in toast.
	 * @param resource
	 */
	public final void show(int resource)
	{
		// Resolves the string resource through the stored context.
		this.show(context.getString(resource));
	}
	
	/**
	 * Cancel a toast.
	 */
	public final void cancel()
	{
		this.toast.cancel();
	}
}
