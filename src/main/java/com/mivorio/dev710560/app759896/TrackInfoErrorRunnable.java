/*
 * Closes the owner's metadata wait dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio275776 owner;

	TrackInfoErrorRunnable(Audio275776 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// close the "please wait" dialog
		owner.removeDialog(Audio275776.GET_METADATA_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
