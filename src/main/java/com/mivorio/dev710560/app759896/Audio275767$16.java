package com.mivorio.dev710560.app759896;

/**
 * Listener for one captured item; a resolved result opens the host's track info for that item.
 */
final class Audio275767$16 implements MetadataFetchTask.ResolveListener {
    final Audio275767       this$0;
    final AudioItem         val$item;

    Audio275767$16(Audio275767 audio275767, AudioItem audioitem) {
        this$0 = audio275767;
        val$item = audioitem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -1 and -3 keep their message in lastBadHtml; every other error code is
        // dropped without effect.
        switch (errorCode) {
        case -1:
        case -3:
            this$0.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResolved(TrackMetadata trackMetadata) {
        this$0.showTrackInfo(val$item, trackMetadata);
    }
}
