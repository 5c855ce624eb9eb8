package com.mivorio.dev710560.app759896;

import android.view.ContextMenu;

/**
 * The cache and playback entries of a row's context menu, shared by the screens. Each entry's
 * group selects the action and its item id carries the playlist index, as in the screens'
 * onContextItemSelected.
 */
public final class CacheMenu {

	public static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	public static final int DOWNLOAD_GROUP = 12;
	public static final int CANCEL_DOWNLOAD_GROUP = 13;
	public static final int PLAY_GROUP = 14;
	public static final int RESUME_GROUP = 15;
	public static final int PAUSE_GROUP = 16;
	public static final int STOP_GROUP = 17;
	public static final int RESET_POSITION_GROUP = 18;
	public static final int DELETE_GROUP = 19;

	private CacheMenu() {
	}

	/**
	 * Adds the entries that apply to a downloadable item in its cache state: cancel while it
	 * downloads, pause or resume and stop while it plays, otherwise play; download (and play)
	 * until it is downloaded, then delete; reset position once it has one.
	 */
	public static void add(ContextMenu menu, AudioItem item, int index, CacheItem cacheItem) {
		if (!item.isDownloadable() || item.source.isLive())
			return;
		CacheItem.CacheState state = cacheItem.state;
		boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
		switch (state) {
			case QUEUED:
				// A queued download cannot be cancelled yet.
				break;
			case DOWNLOADING:
				menu.add(CANCEL_DOWNLOAD_GROUP, index, 0, R.string.cache_menu_cancel_download);
				break;
			case PLAYING:
			case STREAMING:
				menu.add(PAUSE_GROUP, index, 0, R.string.cache_menu_pause);
				menu.add(STOP_GROUP, index, 0, R.string.cache_menu_stop);
				break;
			case PAUSED:
				menu.add(RESUME_GROUP, index, 0, R.string.cache_menu_resume);
				menu.add(STOP_GROUP, index, 0, R.string.cache_menu_stop);
				break;
			default:
				menu.add(PLAY_GROUP, index, 0, R.string.cache_menu_play);
				break;
		}
		if (cacheItem.downloaded) {
			menu.add(DELETE_GROUP, index, 0, R.string.cache_menu_delete);
		} else if (!downloading) {
			menu.add(DOWNLOAD_AND_PLAY_GROUP, index, 0, R.string.cache_menu_download_and_play);
			menu.add(DOWNLOAD_GROUP, index, 0, R.string.cache_menu_download);
		}
		if (cacheItem.position > 0)
			menu.add(RESET_POSITION_GROUP, index, 0, R.string.cache_menu_reset_position);
	}
}
