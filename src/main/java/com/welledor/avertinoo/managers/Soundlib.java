package com.welledor.avertinoo.managers;

import android.content.Context;
import android.util.SparseArray;

import com.welledor.avertinoo.classes.Sound;

/**
 * Soundlib class.
 */
public class Soundlib
{
	private Context context;		// Provide access to global information about an application environment
	private SparseArray<Sound> library;	// A collection specifically designed to be more efficient than using a HashMap to associate Integers to Objects
	
	/**
	 * Constructor
	 * @param context
	 */
	public Soundlib(Context context)
	{
		this.context = context;
		
		this.library = new SparseArray<Sound>();
	}
	
	/**
	 * Adds a sound to the library.
	 * @param resource
	 */
	public final void add(int resource)
	{
		// Entries are keyed by resource id, so adding the same resource again replaces the earlier
		// Sound.
		this.library.put(resource, new Sound(this.context, resource));
	}
	
	/**
	 * Plays a sound.
	 * @param resource
	 */
	public final void play(int resource)
	{
		// The resource must have been added first; get returns null for an unknown id, and play
		// would then throw.
		this.library.get(resource).play();
	}
	
	/**
	 * Stops a sound.
	 * @param resource
	 */
	public final void stop(int resource)
	{
		this.library.get(resource).stop();
	}
	
	/**
	 * Stops all sounds.
	 */
	public final void stop()
	{
		// Stops every sound that was added, including ones not playing.
		for (int i = 0; i < this.library.size(); i++)
			this.library.valueAt(i).stop();
	}	
}
