/*
 * Receives loaded track info for an item and shows it in dialog 2 on the owner, taking the title
 * and description from the item and the artist, album and year from the info.
 */
package com.mivorio.dev710560.app759896;

final class Audio275768_TrackInfoListener implements InfoListener {
    final Audio275768 owner;
    final AudioItem item;

    Audio275768_TrackInfoListener(Audio275768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the refresh spinner stopped before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year rather than keeping the values from a
        // previously shown track.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
