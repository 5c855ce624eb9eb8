/*
 * Callback that closes the loading dialog, copies the item's title and description plus any loaded
 * artist, album and year onto the owner, resets the scroll position, and opens the track-info
 * dialog.
 */
package com.mivorio.dev710560.app759896;

final class Audio275771_TrackInfoListener  implements InfoListener {
	final AudioItem item;
	final Audio275771 owner;

	Audio275771_TrackInfoListener(Audio275771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio275771.DIALOG_TRACK_INFO_LOADING);
		owner.stopRefreshSpinner();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.refreshAdapter();
		owner.showDialog(Audio275771.DIALOG_TRACK_INFO);
	}
}
