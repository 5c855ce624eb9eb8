/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), an outside service: it
 * sends nothing anywhere. It keeps the session state, tells the session listener when a session
 * starts, and logs each event and session property it is given (tag Analytics).
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "Analytics";
	private static volatile boolean sessionActive;

	private FlurryAgent() {}

	/** Opens a session (the app's start call) and tells the listener that it has started. */
	public static void onStartSession(FlurryAgentListener listener) {
		sessionActive = true;
		if (listener != null)
			listener.onSessionStarted();
	}

	/** Whether a session is active. */
	public static boolean isSessionActive() {
		return sessionActive;
	}

	/** Logs an event with its parameters. */
	public static void logEvent(String event, Map<String, String> params) {
		Log.i(TAG, event + " " + params);
	}

	/** Sets a property of the session. */
	public static void addSessionProperty(String name, String value) {
		Log.i(TAG, "property " + name + "=" + value);
	}

	/** Ends the session. */
	public static void onEndSession() {
		sessionActive = false;
		Log.i(TAG, "session ended");
	}
}
