/*
 * Runnable tied to one owner activity and one item, both set at construction. Its run removes the
 * owner's getting-track-info dialog, hides the refresh item and fills the owner's track info
 * fields from the item alone, then shows the info dialog.
 */
package com.mivorio.dev710560.app759896;

/**
 * Fallback path: shows dialog 2 with only the item's title and description, every other track info
 * field blank.
 */
final class Audio275767_ShowTrackInfoTask implements Runnable {
    final Audio275767       owner;
    final AudioItem         item;

    Audio275767_ShowTrackInfoTask(Audio275767 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio275767.DIALOG_GETTING_TRACK_INFO);
        owner.hideRefreshItem();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Every track info field and this flag are assigned before showDialog is called.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio275767.DIALOG_TRACK_INFO);
    }
}
