package com.mivorio.dev710560.app759896;

/**
 * Fills the host's track info fields for the captured item and shows dialog 2.
 */
final class Audio275766_TrackInfoListener implements InfoListener {
    final Audio275766       this$0;
    final AudioItem         val$item;

    Audio275766_TrackInfoListener(Audio275766 audio275766, AudioItem audioitem) {
        this$0 = audio275766;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo still opens dialog 2; artist, album and year are blanked so an earlier
        // track's values don't carry over.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackList();
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
