/*
 * Runnable bound to one owner activity, which is both the dialog host and the Toast context.
 * Running it leaves every track info field unchanged.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275766_TrackInfoErrorTask implements Runnable {
    final Audio275766       owner;

    Audio275766_TrackInfoErrorTask(Audio275766 owner) {
        this.owner = owner;
    }

    /**
     * Dismisses dialog 3 and reports the failure; toast duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio275766.GET_METADATA_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
