/*
 * Fills the owner's track-info fields when info for one item arrives, using blanks for artist,
 * album and year when none came back, then refreshes the views and replaces the metadata progress
 * dialog with the track-info dialog.
 */
package com.mivorio.dev710560.app759896;

  final class Audio275781_TrackInfoCallback implements InfoListener
  {
    /**
     * param owner outer object
     * param aItem AudioItem
     */
    Audio275781_TrackInfoCallback(final Audio275781 owner, final AudioItem aItem)
    {
        super();
        this.owner = owner;
        item = aItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
      owner.removeDialog(Audio275781.GET_METADATA_DIALOG);
      owner.resetTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with the item's own title and description.
      if(trackInfo!=null)
      {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;          
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";          
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.refreshTrackInfoPanel();
      owner.showDialog(Audio275781.TRACK_INFO_DIALOG);
    }
    
    final Audio275781 owner;
    final AudioItem item;
  }
