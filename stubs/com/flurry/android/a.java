/*
 * Stand-in for the analytics agent (com.flurry.android.a), an outside service: it sends nothing
 * anywhere. It keeps the session state, tells the session listener when a session starts, and
 * logs each event and session property it is given (tag Analytics).
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class a {

	private static final String TAG = "Analytics";
	private static volatile boolean sessionActive;

	private a() {}

	/** Opens a session (the app's start call) and tells the listener that it has started. */
	public static void a(b listener) {
		sessionActive = true;
		if (listener != null)
			listener.a();
	}

	/** Whether a session is active. */
	public static boolean a() {
		return sessionActive;
	}

	/** Logs an event with its parameters. */
	public static void a(String event, Map<String, String> params) {
		Log.i(TAG, event + " " + params);
	}

	/** Sets a property of the session. */
	public static void a(String name, String value) {
		Log.i(TAG, "property " + name + "=" + value);
	}

	/** Ends the session. */
	public static void b() {
		sessionActive = false;
		Log.i(TAG, "session ended");
	}
}
