package com.mivorio.dev710560.app759896;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio275777 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio275777.access$5100(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio275777.access$4900(activity);
        // Every field is set before the flag and showDialog(2), so the dialog reads complete
        // values.
        activity.showingTrackInfo = true;
        Audio275777.access$5300(activity);
        activity.showDialog(2);
    }
}
