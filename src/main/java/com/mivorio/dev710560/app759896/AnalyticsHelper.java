/*
 * Logs FlurryAgent analytics events tagged with a fixed package name: page views, with the
 * activity type added when given, and banner ads; it can also end the session. Each method acts
 * only while FlurryAgent reports an active session, and isEnabled exposes that same check.
 */
package com.mivorio.dev710560.app759896;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {

	public static void trackPageView(String activityType) {
		// Nothing is built or sent unless FlurryAgent.isSessionActive() returns true.
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app759896");
			// Null and empty activity types are left out of the map.
			if ((activityType != null) && !activityType.equals(""))
				params.put("activity_type", activityType);
			FlurryAgent.logEvent("page_view", params);
		}
	}

	public static boolean isEnabled() {
		return FlurryAgent.isSessionActive();
	}

	public static void endSession() {
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession();
		}
	}

	public static void trackBannerAd() {
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app759896");
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}
