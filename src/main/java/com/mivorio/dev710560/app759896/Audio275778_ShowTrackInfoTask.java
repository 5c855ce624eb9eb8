/*
 * Runnable that resets the activity's track-info fields to the item's title and description, with
 * blank artist, album, year and shoutcast values and scroll at the top, rebuilds the list, then
 * swaps the fetch-title dialog for the track-info dialog.
 */
package com.mivorio.dev710560.app759896;

final class Audio275778_ShowTrackInfoTask implements Runnable {
    final Audio275778 activity;
    final AudioItem item;

    Audio275778_ShowTrackInfoTask (Audio275778 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio275778.DIALOG_FETCH_TITLE);
        this.activity.hideRefreshAction();
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateList();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio275778.DIALOG_TRACK_INFO);
    }
}
