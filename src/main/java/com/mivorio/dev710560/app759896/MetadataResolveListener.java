/*
 * Callback for one audio item's metadata fetch. Resolved metadata goes to the owner's
 * showTrackInfo, and any error shows the unable-to-get-info message.
 */
package com.mivorio.dev710560.app759896;

final class MetadataResolveListener implements MetadataFetchTask.ResolveListener {
    
    final AudioItem audioItem;
    final Audio275769 owner;
    
    MetadataResolveListener(final Audio275769 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResolved(final TrackMetadata metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }
    
    @Override
    public final void onError(final String htmlResponse, final int responseCode) {
        // Codes -3 and -1 share one case and store the raw HTML on the owner; other codes keep the
        // earlier lastBadHtml.
        switch (responseCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = htmlResponse;
            }
        }
        // Called directly rather than posted, so it runs on whichever thread calls onError.
        new UnableToGetInfoRunnable(owner).run();
    }
}
