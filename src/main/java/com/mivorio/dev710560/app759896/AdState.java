package com.mivorio.dev710560.app759896;

/**
 * When an interstitial helper runs the caller's action (the values of getAdState).
 */
public final class AdState {
	/** Before the ad is shown. */
	public static final int BEFORE_SHOW = 0;
	/** Right after the ad is shown. */
	public static final int AFTER_SHOW = 1;
	/** When the ad is closed. */
	public static final int ON_CLOSED = 2;
	/** When the ad is closed or dismissed, whichever comes first. */
	public static final int ON_CLOSED_OR_DISMISSED = 3;

	private AdState() {
	}
}
