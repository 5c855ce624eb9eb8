package com.mivorio.dev710560.app759896;

final class Audio275782_ShowTrackInfoTask
 implements
  Runnable {

	final Audio275782	outer;
	final AudioItem item;
	
	Audio275782_ShowTrackInfoTask(final Audio275782 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and description.
	 * The scroll offset is reset before these fields are set.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio275782.BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
		outer.pendingTrackItem = null; outer.trackInfoTask = null;
		
		outer.trackInfoScrollY = 0;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		
		outer.showingTrackInfo = true;
		outer.showDialog(Audio275782.BAD7_TRACK_INFO_DIALOG_ID);
	}

}
