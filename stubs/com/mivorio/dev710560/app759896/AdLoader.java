// Stands in for the banner ad network: it shows no ad, so the ad layout stays empty.
package com.mivorio.dev710560.app759896;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	/** Would load a banner into adLayout; there is no ad network here. */
	public static void load(Activity activity, LinearLayout adLayout) {
	}

	/** Would refresh the banner; there is no ad network here. */
	public static void refresh() {
	}
}
