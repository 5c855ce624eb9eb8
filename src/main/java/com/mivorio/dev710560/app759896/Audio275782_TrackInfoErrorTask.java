/*
 * Closes the owner's track-info progress dialog, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275782_TrackInfoErrorTask
 implements
  Runnable {

	final Audio275782	outer;
	
	Audio275782_TrackInfoErrorTask(final Audio275782 owner) {
		this.outer = owner;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio275782.BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
		
		final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
