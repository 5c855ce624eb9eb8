package com.mivorio.dev710560.app759896;

final class Audio275771_TrackInfoListener  implements InfoListener {
	final AudioItem val$item;
	final Audio275771 this$0;

	Audio275771_TrackInfoListener(Audio275771 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
		// are cleared so values from an earlier item do not remain.
		this$0.removeDialog(3);
		this$0.stopRefreshSpinner();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.infoScrollY = 0;
		// Set before refreshAdapter so the adapter sees the track info as showing.
		this$0.showingTrackInfo = true;
		this$0.refreshAdapter();
		this$0.showDialog(2);
	}
}
