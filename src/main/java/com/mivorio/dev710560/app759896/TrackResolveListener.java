package com.mivorio.dev710560.app759896;

final class TrackResolveListener implements MetadataFetchTask.ResolveListener {

	final Audio275776 owner;
	final AudioItem item;

	TrackResolveListener(Audio275776 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata result) {
		Audio275776.onTrackResolved(owner, item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 store the stream's uri on owner. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.errorMessage = error;
			break;
		default:
			break;
		}
		new TrackInfoErrorRunnable(owner).run();
	}
}
