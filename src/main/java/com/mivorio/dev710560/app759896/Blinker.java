package com.mivorio.dev710560.app759896;

import android.os.Handler;

/** Runs a step every half second on the main thread from start() until stop(). */
final class Blinker {

	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler();
	private final Runnable step;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			step.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	Blinker(Runnable step) {
		this.step = step;
	}

	void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
