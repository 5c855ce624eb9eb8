package com.mivorio.dev710560.app759896;

import java.util.Locale;

final class TimeFormatter {

	private TimeFormatter() {}

	/** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
	static String format(int seconds) {
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
