/*
 * Callback that receives fetched track info, copies artist, album and year into the activity
 * (blank when the info is null) along with the item's title and description, rebuilds the list,
 * and replaces the fetch-title dialog with the track-info dialog scrolled to the top.
 */
package com.mivorio.dev710560.app759896;

final class Audio275778_TrackInfoListener implements InfoListener {
    final Audio275778 activity;
    final AudioItem item;
    
    Audio275778_TrackInfoListener (Audio275778 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio275778.DIALOG_FETCH_TITLE);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with only the title and description filled in.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateList();
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio275778.DIALOG_TRACK_INFO);
    }
    
}
