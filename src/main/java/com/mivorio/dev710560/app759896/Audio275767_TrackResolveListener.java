package com.mivorio.dev710560.app759896;

/**
 * Listener for one captured item; a resolved result opens the host's track info for that item.
 */
final class Audio275767_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275767       this$0;
    final AudioItem         val$item;

    Audio275767_TrackResolveListener(Audio275767 audio275767, AudioItem audioitem) {
        this$0 = audio275767;
        val$item = audioitem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -1 and -3 (the status page could not be reached or read) keep the stream's
        // uri in lastBadHtml, so it is not asked again.
        switch (errorCode) {
        case -1:
        case -3:
            this$0.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
        new Audio275767_TrackInfoErrorTask(this$0).run();
    }

    @Override
    public final void onResolved(TrackMetadata trackMetadata) {
        this$0.showTrackInfo(val$item, trackMetadata);
    }
}
