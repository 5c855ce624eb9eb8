package com.mivorio.dev710560.app759896;

final class Audio275771_ShowTrackInfoTask implements Runnable {
	final AudioItem val$item;
	final Audio275771 this$0;
	
	Audio275771_ShowTrackInfoTask(Audio275771 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description, clearing the other fields so
		// an earlier item's values do not carry over.
		this$0.removeDialog(3);
		this$0.stopRefreshSpinner();
		this$0.refreshAdapter();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
