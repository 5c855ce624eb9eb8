/*
 * Runnable for a failed Audio275778 track-info lookup, created and run at once by
 * Audio275778_TrackResolveListener.onError: it closes the fetch-title dialog and shows a long
 * error toast.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275778_TrackInfoErrorTask implements Runnable {
    final Audio275778 activity;

    Audio275778_TrackInfoErrorTask (Audio275778 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio275778.DIALOG_FETCH_TITLE);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

}
