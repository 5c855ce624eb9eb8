/*
 * Runnable bound to one owner activity, which serves as both the dialog host and the Toast
 * context. Running it changes no track info field.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275767_TrackInfoErrorTask implements Runnable {
    final Audio275767       owner;

    Audio275767_TrackInfoErrorTask(Audio275767 owner) {
        this.owner = owner;
    }

    /**
     * Dismisses dialog 3 and reports the failure; toast duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio275767.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
