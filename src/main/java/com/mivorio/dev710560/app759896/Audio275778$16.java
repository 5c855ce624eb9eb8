package com.mivorio.dev710560.app759896;

/**
 * Track lookup callback bound to one item; a result goes to showTrackInfo.
 */
final class Audio275778$16 implements TrackLookup.DownloadListener {
    final Audio275778 activity;
    final AudioItem item;
    
    Audio275778$16 (Audio275778 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 store the message as lastErrorHtml; every other code is
        // ignored.
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastErrorHtml = errorMsg;
                break;	
            default:
                break;
        }
    }
    
}
