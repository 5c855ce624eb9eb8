/*
 * Reads a track's tags with a MediaMetadataRetriever on the background thread, reusing
 * AssetLoadTask.readTags, and passes the TrackInfo to the listener on the main thread unless the
 * task was cancelled.
 */
package com.mivorio.dev710560.app759896;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its uri, off the main thread.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements BackgroundTask {

	private InfoListener listener;

	public RemoteMetadataTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			// Expects the uri as the first execute argument; with none, the index error is a
			// RuntimeException too and yields TrackInfo.empty().
			mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetLoadTask.readTags(mediaMetadataRetriever);
		}
		catch (RuntimeException x) {
			x.printStackTrace();
			return TrackInfo.empty();
		}
		finally {
			try {
				mediaMetadataRetriever.release();
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener on cancel keeps a finished task from calling back into it.
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackInfo trackInfo) {
		if (!isCancelled() && listener != null) {
			listener.onInfoLoaded(trackInfo);
		}
	}
}
