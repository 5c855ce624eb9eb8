package com.mivorio.dev710560.app759896;

final class Audio275782$16
 implements
  MetadataFetchTask.ResolveListener {

	final Audio275782	outer;
	final AudioItem item;
	
	Audio275782$16(final Audio275782 audio275782, final AudioItem item) {
		this.outer = audio275782;
		this.item = item;
	}

	@Override
	public final void onResolved(final TrackMetadata metadata) {

		outer.onTrackInfoResolved(item, metadata);

		return;
	}

	@Override
	public final void onError(final String lastHtml, final int httpStatus) {

		// Only codes -1 and -3 keep the returned HTML on outer; other codes are ignored.
		switch (httpStatus) {
			case -3:
			case -1: {
				outer.lastHtml = lastHtml;
			}
			break;

			default:
			break;
		}
		
		return;
	}
}
