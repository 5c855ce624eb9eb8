/*
 * Shows the track info dialog when no metadata is available: it closes the wait dialog, clears and
 * resets the owner's state, keeps only the item's title and uri with empty track fields, refreshes
 * the views and marks info as present.
 */
package com.mivorio.dev710560.app759896;

final class TrackInfoFallback implements Runnable {

	final Audio275776 owner;
	final AudioItem item;

	TrackInfoFallback(Audio275776 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the "please wait" dialog
		owner.removeDialog(Audio275776.GET_METADATA_DIALOG);

		Audio275776.clearTrackInfo(owner);

		Audio275776.resetDialogState(owner);

		owner.itemName = item.title;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackNotes = "";
		owner.itemUrl = item.uri;

		Audio275776.refreshTrackViews(owner);

		// Set even though every metadata field is empty, so the dialog still opens with just the
		// item name and uri.
		owner.hasInfo = true;

		// show the audio status dialog
		owner.showDialog(Audio275776.TRACK_INFO_DIALOG);
	}
}
