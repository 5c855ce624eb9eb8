/*
 * Shows track details built from the audio item alone: it removes dialog 3, stops the refresh
 * animation, fills the owner's title and description from the item with the other track-info
 * fields blank, refreshes the list and shows dialog 2.
 */
package com.mivorio.dev710560.app759896;

final class Audio275768_ShowTrackInfoTask implements Runnable {
    final Audio275768 owner;
    final AudioItem item;

    Audio275768_ShowTrackInfoTask(Audio275768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The list is redrawn only after every field is assigned.
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
