package com.mivorio.dev710560.app759896;

import android.os.SystemClock;

/**
 * App-wide ad bookkeeping.
 */
public final class AdHelper {
	/** SystemClock.elapsedRealtime() of the last interstitial, 0 before any. */
	static long lastInterstitialTime;

	private AdHelper() {
	}

	/** Called by the interstitial helpers each time an interstitial is over (or was skipped). */
	public static void afterInterstitial() {
		lastInterstitialTime = SystemClock.elapsedRealtime();
	}
}
