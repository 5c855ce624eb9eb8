/*
 * Reacts to the start of each Flurry session by attaching the package name as a session property
 * and logging an app_launch event that carries the same name.
 */
package com.mivorio.dev710560.app759896;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {

	@Override
	public final void onSessionStarted() {
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev710560.app759896");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev710560.app759896");
		FlurryAgent.logEvent("app_launch", params);
	}
}
