package com.mivorio.dev710560.app759896;

final class Audio275782_TrackInfoListener
 implements
  InfoListener {

	final Audio275782	outer;
	final AudioItem item;

	Audio275782_TrackInfoListener(final Audio275782 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. The fields are set before showDialog, whose onPrepareDialog
	 * shows them. A null trackInfo blanks artist, album and year.
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(Audio275782.BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
		outer.pendingTrackItem = null; outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;


		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio275782.BAD7_TRACK_INFO_DIALOG_ID);
	}

}
