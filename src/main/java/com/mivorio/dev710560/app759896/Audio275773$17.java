package com.mivorio.dev710560.app759896;

/**
 * Receives the TrackInfo result and shows the track info dialog
 */
final class Audio275773$17 implements InfoListener
{
	final Audio275773 owner;
	final AudioItem item;
	
	Audio275773$17( Audio275773 audio275773, AudioItem audioitem )
	{
		owner = audio275773;
		item = audioitem;
	}	

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
        Audio275773.access$5100(owner);
        owner.infoTitle = item.title;
        // A null info blanks artist, album and genre, so values from an earlier track are not
        // shown.
        if ( info != null )
        {
        	owner.infoArtist = info.artist; 
        	owner.infoAlbum = info.album;
        	owner.infoGenre = info.genre;
        }
        else
        {
        	owner.infoArtist = "";
        	owner.infoAlbum = "";
        	owner.infoGenre = "";
        }
        owner.infoDetails = "";
        owner.infoLocation = item.location;
        Audio275773.access$4900(owner);
        owner.infoDialogShown = true;
        Audio275773.access$5300(owner);
        owner.showDialog(2);
	}
}
