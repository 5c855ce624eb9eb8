package com.mivorio.dev710560.app759896;

/**
 * What the audio cache knows about one track, keyed by its uri in AudioCacheMap.
 */
public final class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/** True once the track's file has been downloaded to path (CacheStore.isDownloaded reads it). */
	public boolean downloaded;
	/** Playback position in milliseconds. */
	public int position;
	/** Local file of the track. */
	public String path = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
