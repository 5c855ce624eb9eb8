/*
 * Passes resolved metadata for the item to the owner's showTrackInfo; on error it may keep the
 * message, then reports the failure.
 */
package com.mivorio.dev710560.app759896;

final class Audio275773_TrackResolveListener implements MetadataFetchTask.ResolveListener
{
	final Audio275773 owner;
	final AudioItem item;
	
	Audio275773_TrackResolveListener( Audio275773 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved( TrackMetadata metadata )
	{
		owner.showTrackInfo( item, metadata );
	}

	@Override
	public final void onError( String message, int reason )
	{
		switch ( reason )
		{
		// Only reasons -3 and -1 keep the message in lastBadHtml.
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
		// run() is called directly, so it executes on the thread reporting the error.
		new Audio275773_TrackInfoErrorTask( owner ).run();
	}
}
