/*
 * Runnable that closes the track-info loading dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275771_TrackInfoErrorTask implements Runnable {
	final Audio275771 owner;
	
	Audio275771_TrackInfoErrorTask(Audio275771 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio275771.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
