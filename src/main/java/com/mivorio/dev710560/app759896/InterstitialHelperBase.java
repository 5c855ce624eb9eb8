/*
 * Runs a caller's action around an interstitial ad, and the subclass's ad state decides whether
 * the action runs before the ad, right after showing, or on close or dismissal. show stores the
 * action, and runPendingAction clears it after running, so it runs at most once per show.
 * AdHelper.afterInterstitial is called after each of these points. Static helpers keep a single
 * receiver for playback state broadcasts, which records the current audio item on a pause while
 * awaitingCurrentItem is set.
 */
package com.mivorio.dev710560.app759896;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	private Runnable pendingAction;
	static AudioItem currentAudioItem;
	static boolean audioPlaying;
	static boolean awaitingCurrentItem;

	private static AudioServiceReceiver stateReceiver;
	static Context appContext;
	boolean adsEnabled = true;

	/**
	 * Registers at most one receiver; repeated calls while one is held do nothing.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
		   try {
			   context.unregisterReceiver(stateReceiver);
		   }
		   catch (IllegalArgumentException e) {
		       // receiver was not registered
		       new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
		       e.printStackTrace();
		   }
		   // Cleared even when unregistering failed, so a later register call creates a fresh
		   // receiver.
		   stateReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so a later close or dismiss callback does not run the action
			// again.
			pendingAction = null;
		}
	}

	public final boolean show(Activity activity, Runnable actionOnDismissed) {
		pendingAction = actionOnDismissed;

		if (getAdState() == AdState.BEFORE_SHOW) {
			// run the pending action before showing the ad
			runPendingAction();
			AdHelper.afterInterstitial();
		}

		boolean shown = showAd(activity);
		// If the ad did not show, or the state says to act right after showing, the action runs
		// now instead of waiting for a close callback.
		if (!shown || getAdState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdHelper.afterInterstitial();
		}

		return shown;
	}

	protected void onHide() {}

	protected abstract boolean isAdReady(Activity activity);

	protected abstract boolean isAdLoaded();

	protected abstract int getAdState();

	protected abstract void loadAd();

	protected abstract boolean showAd(Activity activity);

	protected final void onAdClosed() {
		// Only these two states leave the action to the close callback; afterInterstitial runs
		// either way.
		if (getAdState() == AdState.ON_CLOSED || getAdState() == AdState.ON_CLOSED_OR_DISMISSED)
			runPendingAction();
		AdHelper.afterInterstitial();
	}

	protected final void onAdDismissed() {
		// Dismissal runs the action only in the combined state, so in the ON_CLOSED state the
		// action waits for onAdClosed.
		if (getAdState() == AdState.ON_CLOSED_OR_DISMISSED)
			runPendingAction();
		AdHelper.afterInterstitial();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
				// Only the Paused state is handled; other states are ignored.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused: 
						if (InterstitialHelperBase.awaitingCurrentItem) {
							// Takes the item once per request, since the flag is cleared right
							// after.
							currentAudioItem = intent.getParcelableExtra("com.mivorio.dev710560.app759896.extra.CURRENT_ITEM");
							InterstitialHelperBase.awaitingCurrentItem = false;
						}
						break;
				}
			}
		}
	}
}
