package com.mivorio.dev710560.app759896;

/** Where a playlist manager's work stands; kept by name in its preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, EXPANDED, STALE, FRESH, NOT_FOUND,
	ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
