package com.welledor.avertinoo.classes;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Raw sound played through its own SoundPool on the music stream.
 */
public class Sound
{
	private SoundPool pool;	// Plays the loaded sound
	private int soundId;	// Id of the loaded sound
	private int streamId;	// Id of the last play
	
	/**
	 * Constructor class.
	 * @param context
	 * @param resource raw resource
	 */
	public Sound(Context context, int resource)
	{
		this.pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.soundId = this.pool.load(context, resource, 1);
	}
	
	/**
	 * Plays the sound.
	 */
	public final void play()
	{
		this.streamId = this.pool.play(this.soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	/**
	 * Stops the sound.
	 */
	public final void stop()
	{
		this.pool.stop(this.streamId);
	}
}
