/*
 * Fills the track-info fields of Audio275774 from a loaded TrackInfo and then opens the track-info
 * dialog. It closes the metadata progress dialog first, and it refreshes the controls only after
 * the fields and infoLoaded are set.
 */
package com.mivorio.dev710560.app759896;

final class TrackInfoListener implements InfoListener {
    final AudioItem item;
    final Audio275774 audio;

    TrackInfoListener(Audio275774 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        audio.removeDialog(Audio275774.GET_METADATA_DIALOG);
        audio.clearInfo();
        audio.itemName = item.title;
        // A null result still opens the dialog, with empty title, artist and album.
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackDescription = "";
        audio.itemPath = item.uri;
        audio.closeCursor();
        audio.infoLoaded = true;
        audio.refreshControls();
        audio.showDialog(Audio275774.TRACK_INFO_DIALOG);
    }
}
