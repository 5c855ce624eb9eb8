package com.mivorio.dev710560.app759896;

import android.widget.Toast;

final class Audio275771_TrackInfoErrorTask implements Runnable {
	final Audio275771 this$0;
	
	Audio275771_TrackInfoErrorTask(Audio275771 this$0)
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run()
	{
		// Only closes dialog 3 and notifies the user; no track info fields change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
