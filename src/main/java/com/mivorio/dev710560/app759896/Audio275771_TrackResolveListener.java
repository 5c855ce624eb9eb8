package com.mivorio.dev710560.app759896;

/**
 * Download callback tied to one item; a result is forwarded to showTrackInfo for that item.
 */
final class Audio275771_TrackResolveListener  implements MetadataFetchTask.ResolveListener {
	final AudioItem item;
	final Audio275771 owner;

	Audio275771_TrackResolveListener(Audio275771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only codes -3 and -1 (status page not reached or not read) keep the stream's uri
		switch (code)
		{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
		new Audio275771_TrackInfoErrorTask(owner).run();
	}
}
