package com.mivorio.dev710560.app759896;

final class ShowTrackInfoTask implements Runnable {

    final Audio275777 activity;
    final AudioItem item;

    ShowTrackInfoTask(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio275777.access$5100(activity);
        Audio275777.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio275777.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
