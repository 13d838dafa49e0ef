package com.welledor.avertinoo.classes;

import android.os.Handler;
import android.os.Looper;

/**
 * Countdown ticking on the main looper; a negative count runs until cancelled.
 */
public class Countdown
{
	private int count;			// Starting count
	private long interval;		// Milliseconds between ticks
	private int remain;			// Count of the last tick
	private boolean running;	// True between start and finish or cancel
	private Handler handler;	// Posts the ticks on the main looper
	private Runnable tick;		// Next tick
	
	/**
	 * Constructor class.
	 * @param count
	 * @param interval in milliseconds
	 */
	public Countdown(int count, long interval)
	{
		this.count = count;
		this.interval = interval;
		this.handler = new Handler(Looper.getMainLooper());
		this.tick = new Runnable()
		{
			@Override
			public void run()
			{
				Countdown.this.remain--;
				Countdown.this.step();
			}
		};
	}
	
	/**
	 * (Re)starts the countdown from its count.
	 * @return this countdown
	 */
	public final Countdown start()
	{
		this.handler.removeCallbacks(this.tick);
		this.remain = this.count;
		this.running = true;
		this.onStart(this.count);
		this.step();
		return this;
	}
	
	/**
	 * Stops a running countdown and calls onCancel; does nothing otherwise.
	 */
	public final void cancel()
	{
		if (this.running)
		{
			this.handler.removeCallbacks(this.tick);
			this.running = false;
			this.onCancel(this.remain);
		}
	}
	
	/**
	 * Tells whether the countdown is running.
	 * @return true when running
	 */
	public final boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Returns the count of the last tick.
	 * @return remain
	 */
	public final int getRemain()
	{
		return this.remain;
	}
	
	/**
	 * Called on start with the count.
	 * @param count
	 */
	public void onStart(int count)
	{
	}
	
	/**
	 * Called at each tick with the remaining count.
	 * @param remain
	 */
	public void onCount(int remain)
	{
	}
	
	/**
	 * Called on cancel with the remaining count.
	 * @param remain
	 */
	public void onCancel(int remain)
	{
	}
	
	/**
	 * Called when the count reaches 0.
	 */
	public void onFinish()
	{
	}
	
	// Finishes at 0, otherwise counts and schedules the next tick unless onCount cancelled.
	private void step()
	{
		if (this.remain == 0)
		{
			this.running = false;
			this.onFinish();
		}
		else
		{
			this.onCount(this.remain);
			if (this.running)
				this.handler.postDelayed(this.tick, this.interval);
		}
	}
}
