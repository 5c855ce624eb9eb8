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
      owner.removeDialog(3);
      owner.resetTrackInfoDialog();
      owner.refreshTrackInfoPanel();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
    
    final Audio275781 owner;
    final AudioItem item;
  }
