// Stands in for an interstitial ad network: it never has an ad, so show() runs the caller's
// action at once.
package com.mivorio.dev710560.app759896;

import android.app.Activity;

public class NoAdInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean isAdReady(Activity activity) {
		return false;
	}

	@Override
	protected boolean isAdLoaded() {
		return false;
	}

	@Override
	protected int getAdState() {
		return AdState.AFTER_SHOW;
	}

	@Override
	protected void loadAd() {
	}

	@Override
	protected boolean showAd(Activity activity) {
		return false;
	}
}
