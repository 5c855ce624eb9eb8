package com.mivorio.dev710560.app759896;

/**
 * Passes lookup results and status messages for one item back to the activity.
 */
final class TrackLookupListener
    implements TrackLookup.DownloadListener {

    final Audio275777 activity;
    final AudioItem item;

    TrackLookupListener(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onResult(final TrackResult track) {
        Audio275777.access$3100(activity, item, track);
    }

    @Override
    public final void onStatus(final String message, final int statusCode) {
        // Only codes -3 and -1 keep the message, as lastBadHtml on the activity. Every other code
        // is dropped.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                // other status codes are ignored
                break;
        }
    }
}
