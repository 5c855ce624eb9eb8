/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275768_TrackInfoErrorTask implements Runnable {
    final Audio275768 owner;

    Audio275768_TrackInfoErrorTask(Audio275768 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
