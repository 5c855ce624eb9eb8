package com.mivorio.dev710560.app759896;

/**
 * Receives the tags a track-info task has read (TrackInfo.empty() when none could be read).
 */
public interface InfoListener {
	void onInfoLoaded(TrackInfo info);
}
