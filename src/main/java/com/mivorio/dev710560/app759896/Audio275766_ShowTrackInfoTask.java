/*
 * Runnable holding one owner activity and one item, both fixed at construction. Its run removes
 * the owner's metadata dialog, stops the refresh spinner and writes the owner's track info fields
 * straight from the item before the info dialog opens.
 */
package com.mivorio.dev710560.app759896;

/**
 * Fallback path: shows dialog 2 with only the item's title and description, every other track info
 * field blank.
 */
final class Audio275766_ShowTrackInfoTask implements Runnable {
    final Audio275766       owner;
    final AudioItem         item;

    Audio275766_ShowTrackInfoTask(Audio275766 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio275766.GET_METADATA_DIALOG);
        owner.stopRefreshSpinner();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // These fields are blanked rather than skipped, so an earlier track's values are
        // overwritten.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio275766.TRACK_INFO_DIALOG);
    }
}
