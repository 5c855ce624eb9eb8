/*
 * Closes the metadata progress dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio275774 audio;

    TrackInfoErrorTask(Audio275774 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio275774.GET_METADATA_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
