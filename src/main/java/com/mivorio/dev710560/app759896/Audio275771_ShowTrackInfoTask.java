/*
 * Runnable that closes the loading dialog, refreshes the owner's list, and opens the track-info
 * dialog filled only from the item's title and description, with the artist, album, year and
 * shoutcast fields blank and the scroll position reset to the top.
 */
package com.mivorio.dev710560.app759896;

final class Audio275771_ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio275771 owner;
	
	Audio275771_ShowTrackInfoTask(Audio275771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio275771.DIALOG_TRACK_INFO_LOADING);
		owner.stopRefreshSpinner();
		owner.refreshAdapter();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio275771.DIALOG_TRACK_INFO);
	}
}
