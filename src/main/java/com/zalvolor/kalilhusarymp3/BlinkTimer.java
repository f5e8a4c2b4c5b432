/*
 * Runs the task on the main looper by posting one self-reposting runnable. start() queues the
 * first tick one period ahead, so the task first runs half a second after start, never at once.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread every half second from start() until stop(): a blink. */
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting only after the task has run keeps one callback pending at a time, and that
			// is the one stop() removes.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};
	private boolean running;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Does nothing while already running. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeat, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
