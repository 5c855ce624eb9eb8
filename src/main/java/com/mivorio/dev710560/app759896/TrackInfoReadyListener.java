/*
 * Presents loaded track metadata: it closes the wait dialog, copies title, artist and album from
 * the info onto the owner, or empty strings when info is null, sets the item's title and uri,
 * refreshes the views, resets dialog state and opens the track info dialog.
 */
package com.mivorio.dev710560.app759896;

final class TrackInfoReadyListener implements InfoListener {

	final Audio275776 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio275776 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// close the "please wait" dialog
		owner.removeDialog(Audio275776.GET_METADATA_DIALOG);

		Audio275776.clearTrackInfo(owner);

		owner.itemName = item.title;
		if (info != null) {
			owner.trackTitle = info.title;
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		// Notes are cleared whether or not info arrived.
		owner.trackNotes = "";
		owner.itemUrl = item.uri;

		Audio275776.refreshTrackViews(owner);

		owner.hasInfo = true;

		Audio275776.resetDialogState(owner);

		// show the audio status dialog
		owner.showDialog(Audio275776.TRACK_INFO_DIALOG);
	}
}
