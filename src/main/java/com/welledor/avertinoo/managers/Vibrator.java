package com.welledor.avertinoo.managers;

import android.content.Context;

/**
 * Vibrator class.
 */
public class Vibrator
{
	private android.os.Vibrator vibrator;	// Manage the vibrator
	
	/**
	 * Constructor class.
	 * @param context A context with access to the system.
	 */
	public Vibrator(Context context)
	{
		this.vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Makes a vibration pattern and vibrates with it.
	 * @param duration
	 * @param interval
	 * @param repeat
	 */
	public final void vibrate(long duration, long interval, int repeat)
	{
		// Index 0 is the initial wait and stays 0, then come on/off pairs. A negative repeat
		// counts as 0, giving {0}. With repeat 2 the pattern is {0, d, i, d, i}.
		long[] pattern = new long[Math.max(0, repeat) * 2 + 1];
		
		for (int i = 1; i < pattern.length; i += 2)
		{
			pattern[i + 0] = duration;
			pattern[i + 1] = interval;
		}
		
		// A repeat index of -1 plays the pattern once without looping.
		this.vibrator.vibrate(pattern, -1);
	}
	
	/**
	 * Initializes vibration.
	 * @param repeat
	 */
	public final void vibrate(int repeat)
	{
		// 100 ms on, 150 ms off for each repeat.
		this.vibrate(100L, 150L, repeat);
	}
	
	/**
	 * Cancel a vibration.
	 */
	public final void cancel()
	{
		this.vibrator.cancel();
	}
}
