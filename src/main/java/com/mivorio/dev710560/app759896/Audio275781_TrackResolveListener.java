package com.mivorio.dev710560.app759896;

  final class Audio275781_TrackResolveListener implements MetadataFetchTask.ResolveListener
  {
    /**
     * param owner outer object
     * param aItem AudioItem
     */
    Audio275781_TrackResolveListener(final Audio275781 owner, final AudioItem aItem)
    {
        super();
        this.owner = owner;
        item = aItem;
    }

    @Override
    public final void onResolved(TrackMetadata metaData)
    {
      owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String errorAsHtml, int errorLevel)
    {
      // Only levels -3 and -1 (the status page could not be reached or read) keep the stream's
      // uri as the owner's last error; every error ends with a toast.
      switch(errorLevel)
      {
        case -3:
        case -1:
          owner.lastErrorHtml = errorAsHtml;
          break;
        default:
      }
      new TrackInfoErrorToast(owner).run();
    }
    
    final Audio275781 owner;
    final AudioItem item;
  }
