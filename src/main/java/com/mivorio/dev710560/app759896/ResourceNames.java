package com.mivorio.dev710560.app759896;

import android.content.Context;

final class ResourceNames {

	private ResourceNames() {}

	/** The string of a resource id, or the app's name when the id is -1 (none). */
	static String getName(Context context, int resId) {
		return context.getString(resId != -1 ? resId : R.string.app_name);
	}
}
