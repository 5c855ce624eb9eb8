/*
 * Reads audio tags from an asset on a background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo to an InfoListener. doInBackground delegates to extractMetadata, which sets
 * the data source from the descriptor's file, start offset and length and then calls readTags.
 * Cancelling clears the listener, and onPostExecute delivers the result only when the task was not
 * cancelled and a listener remains.
 */
package com.mivorio.dev710560.app759896;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements BackgroundTask {

	private InfoListener listener;

	public AssetLoadTask(InfoListener listener) {
		this.listener = listener;
	}
	
	@Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
    }

	private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		// Only params[0] is read; when it is null, or setting the source or reading the tags
		// throws a runtime exception, the method falls through to TrackInfo.empty().
		if (params[0] != null) {
			try {
				AssetFileDescriptor descriptor = params[0];
				mediaMetadataRetriever.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				return readTags(mediaMetadataRetriever);
			}
			catch (IllegalArgumentException x) {
				x.printStackTrace();
			}
			catch (RuntimeException x) {
				x.printStackTrace();
			}
			finally {
				// The retriever is released on every path, including after a successful return
				// from readTags.
				try {
					mediaMetadataRetriever.release();
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}
		return TrackInfo.empty();
	}

	/** Reads the tags of a retriever whose data source is set (also used by RemoteMetadataTask). */
	static TrackInfo readTags(MediaMetadataRetriever mediaMetadataRetriever) {
		String title = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// Falls back to the album artist tag when no track artist is present; either may still be
		// null.
		if (artist == null) {
			artist = mediaMetadataRetriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		String album = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_YEAR);
		String duration = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_DURATION);
		String genre = mediaMetadataRetriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_GENRE);

		return new TrackInfo.Builder().title(title).artist(artist)
				.album(album).year(year).duration(duration).genre(genre).build();
	}
	
    @Override
    protected final void onCancelled() {
    	// Drop the listener so no result is delivered after cancellation
        listener = null;
    }
    
    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
        	listener.onInfoLoaded(trackInfo);
        }
    }
}
