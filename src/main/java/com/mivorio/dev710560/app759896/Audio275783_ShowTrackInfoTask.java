package com.mivorio.dev710560.app759896;

/**
 * Shows dialog 2 with only the item's title and description. The scroll offset is reset here before
 * the fields are set.
 */
final class Audio275783_ShowTrackInfoTask implements Runnable {
    final Audio275783 audio;
    final AudioItem item;
    Audio275783_ShowTrackInfoTask(final Audio275783 _audio_ ,  final AudioItem _item_  ) { audio = _audio_; item = _item_; }
    @Override
    public final void run() {
        audio.removeDialog(Audio275783.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio275783.DIALOG_TRACK_INFO);
    }
}
