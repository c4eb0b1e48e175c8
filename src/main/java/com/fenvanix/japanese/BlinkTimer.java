package com.fenvanix.japanese;

import android.os.Handler;

/**
 * Runs a tick every half second on the thread that built it (the screen's UI thread), from start()
 * until stop(). The station screens use it to blink their time label.
 */
public class BlinkTimer
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;
	private final Runnable repeat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starts the ticks, or starts them over when they run already. */
	public void start()
	{
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, PERIOD_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(repeat);
	}
}
