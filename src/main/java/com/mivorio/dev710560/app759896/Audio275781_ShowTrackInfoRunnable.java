/*
 * Fallback that closes the GET_METADATA_DIALOG and shows the TRACK_INFO_DIALOG with only the
 * item's title and description, as no fetched metadata is available on this path.
 */
package com.mivorio.dev710560.app759896;

  final class Audio275781_ShowTrackInfoRunnable implements Runnable
  {
    /**
     * param owner outer object
     * param aItem AudioItem
     */
    Audio275781_ShowTrackInfoRunnable(final Audio275781 owner, final AudioItem aItem)
    {
        super();
        this.owner = owner;
        this.item = aItem;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(Audio275781.GET_METADATA_DIALOG);
      owner.resetTrackInfoDialog();
      owner.refreshTrackInfoPanel();
      owner.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are blanked rather than left over from an earlier track,
      // because this path has no metadata to fill them.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio275781.TRACK_INFO_DIALOG);
    }
    
    final Audio275781 owner;
    final AudioItem item;
  }
