package com.mivorio.dev710560.app759896;

final class Audio275768_TrackInfoListener implements InfoListener {
    final Audio275768 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275768_TrackInfoListener(Audio275768 audio275768, AudioItem audioitem) {
        this.this$0 = audio275768;
        this.val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the refresh spinner stopped before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        // If no info was found, the artist, album and year are shown empty.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistAdapter();
        // Set before showDialog so the shown state is already true when dialog 2 is created.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
