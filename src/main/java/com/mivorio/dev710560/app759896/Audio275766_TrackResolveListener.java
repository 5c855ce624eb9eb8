package com.mivorio.dev710560.app759896;

/**
 * Listener for one captured item; a resolved result opens the host's track info dialog for that
 * item.
 */
final class Audio275766_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275766       owner;
    final AudioItem         item;

    Audio275766_TrackResolveListener(Audio275766 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
        // Only codes -1 and -3 (the status page could not be reached or read) keep the stream's
        // uri in lastBadHtml, so it is not asked again.
        case -1:
        case -3:
            owner.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
        new Audio275766_TrackInfoErrorTask(owner).run();
    }

    @Override
    public final void onResolved(TrackMetadata trackMetadata) {
        owner.showTrackInfoDialog(item, trackMetadata);
    }
}
