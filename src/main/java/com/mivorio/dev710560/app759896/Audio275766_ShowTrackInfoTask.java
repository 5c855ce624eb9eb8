package com.mivorio.dev710560.app759896;

/**
 * Fallback path: shows dialog 2 with only the item's title and description, every other track info
 * field blank.
 */
final class Audio275766_ShowTrackInfoTask implements Runnable {
    final Audio275766       this$0;
    final AudioItem         val$item;

    Audio275766_ShowTrackInfoTask(Audio275766 audio275766, AudioItem audioitem) {
        this$0 = audio275766;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
