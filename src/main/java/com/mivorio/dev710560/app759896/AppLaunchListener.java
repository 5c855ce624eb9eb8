package com.mivorio.dev710560.app759896;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {

	@Override
	public final void a() {
		// The package name goes both to this call and into the app_launch params.
		a.a("package_name", "com.mivorio.dev710560.app759896");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev710560.app759896");
		a.a("app_launch", params);
	}
}
