package com.mivorio.dev710560.app759896;

final class Audio275768$16 implements TrackLookup.DownloadListener {
    final Audio275768 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275768$16(Audio275768 audio275768, AudioItem audioitem) {
        this.this$0 = audio275768;
        this.val$item = audioitem;
    }

    @Override
    public final void onResultReceived(TrackResult result) {
        // Passes the result on together with the item this lookup was started for.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onStatusUpdate(String status, int statusCode) {
        // Codes -3 and -1 keep the status text in lastBad7Html. All other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = status;
                break;
            default:
                break;
        }
    }
}
