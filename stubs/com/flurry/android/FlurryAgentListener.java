/*
 * Stand-in for the Flurry analytics agent's session listener
 * (com.flurry.android.FlurryAgentListener): onSessionStarted() is called when a session starts.
 */
package com.flurry.android;

public interface FlurryAgentListener {
	void onSessionStarted();
}
