package com.mivorio.dev710560.app759896;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP GET helpers for FileDownloader.
 */
public final class HttpDownloader {

	public interface DownloadCallback {
		/** Called with the size of each chunk read. */
		void onBytesRead(long numBytes);

		/** Called after each chunk with the bytes saved so far; returning true stops the download. */
		boolean onProgress(long currentBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Connects to url with the given Accept header (none if null), extra request headers (none if
	 * null) and timeouts in milliseconds. A failed connection or an HTTP error answer (400 and up)
	 * throws an IOException, so the result is never null.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.connect();
		int code = connection.getResponseCode();
		if (code >= 400) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + url);
		}
		return connection;
	}

	/** True when the answer's content type, without parameters such as charset, is one of types. */
	public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		contentType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(contentType))
				return true;
		}
		return false;
	}

	/**
	 * Streams the answer's body into file. Returns true when the whole body was saved; when the
	 * callback stops the download or reading fails, the partial file is deleted, so file is then
	 * either complete or absent.
	 */
	public static boolean saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				callback.onBytesRead(n);
				if (callback.onProgress(total))
					return false;
			}
			complete = true;
			return true;
		} finally {
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
