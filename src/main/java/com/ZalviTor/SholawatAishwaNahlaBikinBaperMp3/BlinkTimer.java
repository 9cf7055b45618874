/*
 * Repeats a given Runnable on the main thread every 500 ms. start posts the first tick one
 * interval ahead, each tick then reposts itself, and stop removes whichever post is pending.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop(). The screens use
 * it to blink the current time while paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The next tick is scheduled after this one finishes, so a slow tick stretches the
			// period.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a second start restarts the interval rather than adding a second timer. */
	public void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
