/*
 * Forwards a resolved track to the activity's showTrackInfo. On error it runs the activity's
 * track-info error task.
 */
package com.mivorio.dev710560.app759896;

final class TrackLookupListener
    implements MetadataFetchTask.ResolveListener {

    final Audio275777 activity;
    final AudioItem item;

    TrackLookupListener(final Audio275777 activity_, final AudioItem item_) {
        super();
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onResolved(final TrackMetadata track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // Only status codes -3 and -1 keep the message in lastBadHtml; the error task runs for
        // every code.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                // other status codes are ignored
                break;
        }
        new Audio275777_TrackInfoErrorTask(activity).run();
    }
}
