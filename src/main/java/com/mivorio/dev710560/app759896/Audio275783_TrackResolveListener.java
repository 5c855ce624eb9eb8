package com.mivorio.dev710560.app759896;

/**
 * Resolved metadata goes straight to the dialog. Error codes -3 and -1 keep the raw HTML in
 * lastBadHtml, and other codes are ignored.
 */
final class Audio275783_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275783 audio;
    final AudioItem item;
    Audio275783_TrackResolveListener(final Audio275783 _audio_ ,  final AudioItem _item_  ) { audio = _audio_; item = _item_; }
    @Override
    public final void     onTrackResolved(final TrackMetadata _track_metadata_)
    {
        audio.showTrackInfoDialog(item,_track_metadata_);
    }

    @Override
    public final void     onResolveError(final String _bad_html_, final int _error_code_  )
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
    }

}
