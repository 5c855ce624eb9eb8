/*
 * When track info arrives, closes the progress dialog and stops the refresh action. It then fills
 * the activity's track-info fields from the item and the result, resets the scroll position and
 * shows the track-info dialog.
 */
package com.mivorio.dev710560.app759896;

final class TrackInfoCallback implements InfoListener {

    final Audio275777 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(Audio275777.DIALOG_PROGRESS);
        activity.stopRefreshAction();
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings and are never null,
        // while title and description still come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio275777.DIALOG_TRACK_INFO);
    }
}
