/*
 * Handles an arrived track-info result: closes the progress dialog, stops refreshing, takes title
 * and description from the item and artist, album and year from the info, then resets scrolling,
 * refreshes the list and opens the track-info dialog.
 */
package com.mivorio.dev710560.app759896;

/**
 * Receives the TrackInfo result and shows the track info dialog
 */
final class Audio275773_TrackInfoListener implements InfoListener
{
	final Audio275773 owner;
	final AudioItem item;
	
	Audio275773_TrackInfoListener( Audio275773 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}	

	@Override
	public final void onInfoLoaded( TrackInfo info )
	{
		owner.removeDialog(Audio275773.DIALOG_GETTING_TRACK_INFO);
        owner.stopRefresh();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if ( info != null )
        {
        	owner.trackInfoArtist = info.artist; 
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        }
        else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(Audio275773.DIALOG_TRACK_INFO);
	}
}
