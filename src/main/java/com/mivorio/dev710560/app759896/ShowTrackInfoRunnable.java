/*
 * Shows the track-info dialog for one audio item using only the item's own title and description.
 * It first dismisses the wait dialog, clears the owner's artist, album, year and shoutcast fields,
 * resets the scroll position and refreshes the track list, and only then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev710560.app759896;

final class ShowTrackInfoRunnable implements Runnable {
    
    final AudioItem audioItem;
    final Audio275769 owner;
    
    ShowTrackInfoRunnable(final Audio275769 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio275769.DIALOG_WAIT);
        owner.hideRefreshAction();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio275769.DIALOG_TRACK_INFO);
    }
}
