/*
 * Receives the outcome of a metadata lookup for one item: success hands the item and result to
 * audio.playTracks, while failure stores the path for codes -1 and -3 and then runs
 * TrackInfoErrorTask.
 */
package com.mivorio.dev710560.app759896;

final class AudioPlaybackListener implements MetadataFetchTask.ResolveListener {
    final AudioItem item;
    final Audio275774 audio;

    AudioPlaybackListener(Audio275774 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata result) {
        audio.playTracks(item, result);
    }

    @Override
    public final void onError(String path, int errorCode) {
        // only these error codes keep the failing path
        switch (errorCode) {
            case -3:
            case -1:
                audio.errorMessage = path;
                break;
            default:
                break;
        }
        // Called directly, so the error task runs on whichever thread delivers onError.
        new TrackInfoErrorTask(audio).run();
    }
}
