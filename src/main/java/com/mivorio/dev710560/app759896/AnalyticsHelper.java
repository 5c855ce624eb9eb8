package com.mivorio.dev710560.app759896;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {

	public static void trackPageView(String activityType) {
		// Nothing is built or sent unless a.a() returns true.
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app759896");
			// A null or empty activity type is left out, so the event then carries only the
			// package name.
			if ((activityType != null) && !activityType.equals(""))
				params.put("activity_type", activityType);
			a.a("page_view", params);
		}
	}

	public static boolean isEnabled() {
		return a.a();
	}

	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}

	public static void trackBannerAd() {
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app759896");
			a.a("banner_ad", params);
		}
	}
}
