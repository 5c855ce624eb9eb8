/*
 * Runnable for a failed track-info lookup on an Audio275777 activity: it closes the progress
 * dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275777_TrackInfoErrorTask implements Runnable {

    final Audio275777 activity;

    Audio275777_TrackInfoErrorTask(final Audio275777 activity_) {
        super();
        activity = activity_;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(Audio275777.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
