package com.mivorio.dev710560.app759896;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the /7.html page of the stream's server, off the main thread.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements BackgroundTask {

	/**
	 * Gets the status, or the stream's uri with -1 (the server cannot be reached) or -3 (its
	 * status page cannot be read).
	 */
	public interface ResolveListener {
		void onError(String uri, int code);
		void onResolved(TrackMetadata metadata);
	}

	private static final int TIMEOUT_MS = 5000;
	// A status page is a short line; reading stops here if the server sends something else.
	private static final int MAX_PAGE_BYTES = 16384;

	private ResolveListener listener;
	private String uri;
	private int errorCode;

	public MetadataFetchTask(ResolveListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackMetadata doInBackground(String... params) {
		uri = params[0];
		HttpURLConnection connection;
		try {
			URL stream = new URL(uri);
			// The page sits at the root of the stream's server: http://host:port/7.html
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Such servers give the page to a browser's agent and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				errorCode = -3;
				return null;
			}
		} catch (IOException x) {
			errorCode = -1;
			return null;
		}
		try {
			TrackMetadata metadata = TrackMetadata.parse(readPage(connection.getInputStream()));
			if (metadata == TrackMetadata.empty()) errorCode = -3;
			return metadata;
		} catch (IOException x) {
			errorCode = -3;
			return null;
		} finally {
			connection.disconnect();
		}
	}

	private static String readPage(InputStream in) throws IOException {
		byte[] page = new byte[MAX_PAGE_BYTES];
		int length = 0;
		try {
			int count;
			while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
				length += count;
			}
		} finally {
			in.close();
		}
		return new String(page, 0, length, StandardCharsets.UTF_8);
	}

	@Override
	protected final void onCancelled() {
		// Drop the listener so no result is delivered after cancellation
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			if (errorCode != 0) {
				listener.onError(uri, errorCode);
			} else {
				listener.onResolved(metadata);
			}
		}
	}
}
