/*
 * Dismisses the owner's wait dialog and shows a long toast saying track info could not be fetched;
 * Toast.show needs a thread with a Looper, such as the main thread.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    
    final Audio275769 owner;
    
    UnableToGetInfoRunnable(final Audio275769 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio275769.DIALOG_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
