package com.welledor.avertinoo.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welledor.avertinoo.R;

/**
 * Wallpaper class.
 */
public class Wallpaper
{
	private Context context;		// Provide access to global information about an application environment
	private String name;			// The name of wallpaper
	
	/**
	 * Constructor class.
	 * @param context
	 * @param wallpaper
	 */
	public Wallpaper(Context context, String wallpaper)
	{
		this.context = context;
		
		this.set(wallpaper);
	}
	
	/**
	 * Selects a wallpaper by name.
	 * @param wallpaper Name of wallpaper.
	 */
	public final void set(String wallpaper)
	{
		// The name is not checked here; an unknown name only shows up as null from get().
		this.name = wallpaper;
	}
	
	/**
	 * Gets a wallpaper of name.
	 * @return The wallpaper.
	 */
	public final Drawable get()
	{
		Drawable background = null;
		Resources resources = this.context.getResources();
		
		// A null name skips the lookup and get() returns null, so callers must handle a missing
		// background.
		if (this.name != null)
		{
			// Names match without regard to case, so "Sky" and "SKY" both select bg_sky. Any name
			// not listed leaves background null.
			if      (this.name.equalsIgnoreCase("carbon"))	   background = resources.getDrawable(R.drawable.bg_carbon);
			else if (this.name.equalsIgnoreCase("aluminium"))  background = resources.getDrawable(R.drawable.bg_aluminium);
			else if (this.name.equalsIgnoreCase("sky"))		   background = resources.getDrawable(R.drawable.bg_sky);
			else if (this.name.equalsIgnoreCase("darkness"))   background = resources.getDrawable(R.drawable.bg_darkness);
			else if (this.name.equalsIgnoreCase("pink"))	   background = resources.getDrawable(R.drawable.bg_pink);
			else if (this.name.equalsIgnoreCase("sunrise"))	   background = resources.getDrawable(R.drawable.bg_sunrise);
			else if (this.name.equalsIgnoreCase("grunge"))	   background = resources.getDrawable(R.drawable.bg_grunge);
		}
		
		return background;
	}
}
