package com.mivorio.dev710560.app759896;

import android.os.Environment;

/**
 * Settings of the audio cache. Nothing in the app changes the two options, so they are fixed.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** The cache directory lies in the app's external files dir, which needs mounted storage. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A track keeps its downloaded flag only while its file still exists. */
	public static boolean isExpiryEnabled() {
		return true;
	}

	/** Downloads left QUEUED are started again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
