package com.mivorio.dev710560.app759896;

/**
 * Resolved metadata goes straight to the dialog. Error codes -3 and -1 (status page not reached or
 * not read) keep the stream's uri in lastBadHtml; every error ends with a toast.
 */
final class Audio275783_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275783 audio;
    final AudioItem item;
    Audio275783_TrackResolveListener(final Audio275783 _audio_ ,  final AudioItem _item_  ) { audio = _audio_; item = _item_; }
    @Override
    public final void     onResolved(final TrackMetadata _track_metadata_)
    {
        audio.showTrackInfoDialog(item,_track_metadata_);
    }

    @Override
    public final void     onError(final String _bad_html_, final int _error_code_  )
    {
        switch ( _error_code_ )
        {
        case -3 :
            audio.lastBadHtml = _bad_html_;
            break;
        case -1 :
            audio.lastBadHtml = _bad_html_;
            break;
        }
        new Audio275783_UnableToGetInfoTask(audio).run();
    }

}
