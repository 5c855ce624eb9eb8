/*
 * Runnable that closes the track-info progress dialog, stops refreshing and redraws the owner's
 * list, then fills the owner's track-info fields from the item alone and opens the track-info
 * dialog.
 */
package com.mivorio.dev710560.app759896;

final class Audio275773_ShowTrackInfoTask implements Runnable
{
	final Audio275773 owner;
	final AudioItem item;
	
	Audio275773_ShowTrackInfoTask( Audio275773 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio275773.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefresh();
		owner.refreshList();
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album, year and shoutcast are blanked so values from a
        // previous track are not shown.
        owner.trackInfoArtist = ""; 
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio275773.DIALOG_TRACK_INFO);
	}
}
