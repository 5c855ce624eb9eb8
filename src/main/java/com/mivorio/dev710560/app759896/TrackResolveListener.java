package com.mivorio.dev710560.app759896;

final class TrackResolveListener implements TrackResolver.DownloadListener {

	final Audio275776 owner;
	final AudioItem item;

	TrackResolveListener(Audio275776 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		Audio275776.onTrackResolved(owner, item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 store the error text on owner. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.errorMessage = error;
			break;
		default:
			break;
		}
	}
}
