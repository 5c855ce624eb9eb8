package com.mivorio.dev710560.app759896;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

	private ThemeUtils() {}

	/** The resource id that an attribute of the context's theme names, 0 when it names none. */
	static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme of the style resource styleId. */
	static Resources.Theme resolveTheme(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleId, true);
		return theme;
	}

	/** The primary text colour of a theme (the colour its controls are drawn in). */
	static int getThemeColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0xff000000);
	}

	/** The secondary text colour of a theme (controls that are off), or the fallback colour. */
	static int getTintColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	/** A colour attribute of the context's theme. */
	static int getColorAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
