package com.mivorio.dev710560.app759896;

final class Audio275768_ShowTrackInfoTask implements Runnable {
    final Audio275768 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275768_ShowTrackInfoTask(Audio275768 audio275768, AudioItem audioitem) {
        this.this$0 = audio275768;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback used when no track info is available: it shows only the item's title and
        // description.
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The list is redrawn only after every field is assigned.
        this.this$0.refreshPlaylistAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
