package com.lantavel.rickrossbestsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(). Calling start()
 * again while it runs changes nothing.
 */
public class RepeatingTask implements Runnable {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	public RepeatingTask(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (running) {
			task.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	}
}
