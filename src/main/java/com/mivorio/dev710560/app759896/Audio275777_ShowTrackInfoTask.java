/*
 * Runnable that closes an Audio275777 activity's progress dialog, fills its track-info fields from
 * the item alone, refreshes the track list and shows the track-info dialog.
 */
package com.mivorio.dev710560.app759896;

final class Audio275777_ShowTrackInfoTask implements Runnable {

    final Audio275777 activity;
    final AudioItem item;

    Audio275777_ShowTrackInfoTask(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio275777.DIALOG_PROGRESS);
        activity.stopRefreshAction();
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are emptied, not left over from an earlier lookup.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio275777.DIALOG_TRACK_INFO);
    }
}
