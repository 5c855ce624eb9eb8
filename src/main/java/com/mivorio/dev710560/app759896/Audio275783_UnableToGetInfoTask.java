/*
 * Dismisses the track-info progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275783_UnableToGetInfoTask implements Runnable {
    final Audio275783 audio;
    Audio275783_UnableToGetInfoTask(final Audio275783 _audio_  ) { audio = _audio_; }
    @Override
    public final void run() {
        audio.removeDialog(Audio275783.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();

    }
}
