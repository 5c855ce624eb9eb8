package com.mivorio.dev710560.app759896;

final class Audio275782_TrackResolveListener
 implements
  MetadataFetchTask.ResolveListener {

	final Audio275782	outer;
	final AudioItem item;
	
	Audio275782_TrackResolveListener(final Audio275782 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final TrackMetadata metadata) {

		outer.showTrackInfo(item, metadata);

		return;
	}

	@Override
	public final void onError(final String lastHtml, final int httpStatus) {

		// Only codes -1 and -3 (status page not reached or not read) keep the stream's uri on outer.
		switch (httpStatus) {
			case -3:
			case -1: {
				outer.lastHtml = lastHtml;
			}
			break;

			default:
			break;
		}
		new Audio275782_TrackInfoErrorTask(outer).run();
		return;
	}
}
