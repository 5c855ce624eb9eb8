/*
 * Fills the owner's track-info fields from the loaded TrackInfo and the AudioItem, refreshes the
 * track list, then replaces the metadata progress dialog with the track info dialog.
 */
package com.mivorio.dev710560.app759896;

final class Audio275766_TrackInfoListener implements InfoListener {
    final Audio275766       owner;
    final AudioItem         item;

    Audio275766_TrackInfoListener(Audio275766 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio275766.GET_METADATA_DIALOG);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio275766.TRACK_INFO_DIALOG);
    }
}
