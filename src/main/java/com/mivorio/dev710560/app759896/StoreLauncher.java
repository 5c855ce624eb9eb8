package com.mivorio.dev710560.app759896;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which app store this build is for, and opening a store link. This build is for Google Play.
 */
public final class StoreLauncher {

	enum Store { GOOGLE_PLAY, AMAZON, OTHER }

	/** Build setting: the store this build is published in. */
	static final Store STORE = Store.GOOGLE_PLAY;

	/** Build setting for Store.OTHER: the start of that store's link, followed by the sublink. */
	static final String OTHER_STORE_LINK_PREFIX = "";

	private StoreLauncher() {
	}

	public static boolean isAmazonStore() {
		return STORE == Store.AMAZON;
	}

	public static boolean isOtherStore() {
		return STORE == Store.OTHER;
	}

	/**
	 * The Amazon link for a "details?id=package" sublink ("android?p=package"); any other sublink
	 * has no Amazon counterpart and gives "".
	 */
	public static String getAmazonAppId(String sub) {
		if (sub.startsWith("details?id="))
			return "android?p=" + sub.substring("details?id=".length());
		return "";
	}

	/** Null when this build names no other store. */
	public static String getOtherStoreLink(Context ctx, String sub) {
		if (OTHER_STORE_LINK_PREFIX.length() == 0)
			return null;
		return OTHER_STORE_LINK_PREFIX + sub;
	}

	/** Opens uri; when no app takes it, opens fallbackWebUrl instead. */
	public static void openLink(Context ctx, String uri, String fallbackWebUrl) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		catch (ActivityNotFoundException e) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackWebUrl)));
		}
	}
}
