/*
 * Closes the metadata progress dialog and opens the track-info dialog for an item using only its
 * title and uri, with the title, artist, album and description fields set to empty strings.
 */
package com.mivorio.dev710560.app759896;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio275774 audio;

    ShowTrackInfoTask(Audio275774 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio275774.GET_METADATA_DIALOG);
        audio.clearInfo();
        audio.refreshControls();
        audio.itemName = item.title;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackDescription = "";
        audio.itemPath = item.uri;
        audio.closeCursor();
        // Set only after every field has been filled, right before the dialog is shown.
        audio.infoLoaded = true;
        audio.showDialog(Audio275774.TRACK_INFO_DIALOG);
    }
}
