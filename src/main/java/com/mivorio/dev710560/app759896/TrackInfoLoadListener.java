/*
 * Receives track info for one audio item, fills the owner's track-info fields and shows the
 * track-info dialog. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null.
 */
package com.mivorio.dev710560.app759896;

final class TrackInfoLoadListener implements InfoListener {
    
    final AudioItem audioItem;
    final Audio275769 owner;
    
    TrackInfoLoadListener(final Audio275769 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(Audio275769.DIALOG_WAIT);
        owner.hideRefreshAction();
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No value from TrackInfo is used for this field; it is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackList();
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio275769.DIALOG_TRACK_INFO);
    }
}
