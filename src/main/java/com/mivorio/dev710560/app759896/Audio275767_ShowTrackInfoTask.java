package com.mivorio.dev710560.app759896;

/**
 * Fallback path: shows dialog 2 with only the item's title and description, every other track info
 * field blank.
 */
final class Audio275767_ShowTrackInfoTask implements Runnable {
    final Audio275767       this$0;
    final AudioItem         val$item;

    Audio275767_ShowTrackInfoTask(Audio275767 audio275767, AudioItem audioitem) {
        this$0 = audio275767;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideRefreshItem();
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
