package com.mivorio.dev710560.app759896;

  final class TrackResolveListener implements TrackResolver.ResolveListener
  {
    /**
     * param owner outer object
     * param aItem AudioItem
     */
    TrackResolveListener(final Audio275781 owner, final AudioItem aItem)
    {
        super();
        this.owner = owner;
        item = aItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData)
    {
      owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onMessage(String errorAsHtml, int errorLevel)
    {
      // Only levels -3 and -1 are kept as the owner's last error. Any other level is dropped.
      switch(errorLevel)
      {
        case -3:
        case -1:
          owner.lastErrorHtml = errorAsHtml;
          break;
        default:
      }
      
    }
    
    final Audio275781 owner;
    final AudioItem item;
  }
