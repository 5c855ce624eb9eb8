/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275773_TrackInfoErrorTask implements Runnable
{
	final Audio275773 owner;
	
	Audio275773_TrackInfoErrorTask( Audio275773 owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio275773.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText( owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
