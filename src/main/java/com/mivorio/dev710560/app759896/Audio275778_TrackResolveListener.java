package com.mivorio.dev710560.app759896;

/**
 * Track lookup callback bound to one item; a result goes to showTrackInfo.
 */
final class Audio275778_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275778 activity;
    final AudioItem item;
    
    Audio275778_TrackResolveListener (Audio275778 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 (the status page could not be reached or read) store the
        // stream's uri as lastErrorHtml, so it is not asked again; every other code is ignored.
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastErrorHtml = errorMsg;
                break;	
            default:
                break;
        }
        new Audio275778_TrackInfoErrorTask(this.activity).run();
    }
    
}
