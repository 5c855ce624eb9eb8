package com.mivorio.dev710560.app759896;

final class Audio275768_TrackResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio275768 owner;
    final AudioItem item;

    Audio275768_TrackResolveListener(Audio275768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata result) {
        // Passes the result on together with the item this lookup was started for.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String status, int statusCode) {
        // Codes -3 and -1 (the status page could not be reached or read) keep the stream's uri in
        // lastBad7Html, so it is not asked again. All other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBad7Html = status;
                break;
            default:
                break;
        }
        new Audio275768_TrackInfoErrorTask(this.owner).run();
    }
}
