/*
 * Fills the track-info dialog once a track info lookup finishes. It dismisses the progress dialog
 * and clears the pending task, then takes the title and description from the item and the artist,
 * album and year from the result. Empty strings stand in when the result is null, and the scroll
 * is reset before the dialog is shown.
 */
package com.mivorio.dev710560.app759896;

final class Audio275783_TrackInfoListener implements InfoListener {
    final Audio275783 audio;
    final AudioItem item;
    Audio275783_TrackInfoListener(final Audio275783 _audio_ ,  final AudioItem _item_  ) { audio = _audio_; item = _item_; }
	@Override
	public final void onInfoLoaded(final TrackInfo _track_info_)
    {
        audio.removeDialog(Audio275783.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if ( null != _track_info_ )
        {
            audio.trackInfoArtist = _track_info_.artist;
            audio.trackInfoAlbum = _track_info_.album;
            audio.trackInfoYear = _track_info_.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // No stream metadata comes through this path, so the shoutcast field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio275783.DIALOG_TRACK_INFO);
    }

}
