/*
 * Downloads one URL per queued intent into a file on the worker thread, and reports start,
 * progress, completion, cancellation and errors as broadcasts keyed by the source URI.
 * onHandleIntent reads the extras, and downloadFile resolves the destination, holds a Wi-Fi lock
 * and streams the body through HttpDownloader with a ProgressListener. The outcome then picks
 * which broadcast is sent. Cancel requests arrive through onStartCommand on the main thread and
 * stop the running download by setting shared volatile flags that the worker and the listener
 * read.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written from the main thread by a cancel request or onDestroy, and read on the worker thread
	 * after downloadFile returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Set by the worker at the start of each intent; onStartCommand compares cancel requests
	 * against it.
	 */
	private volatile String currentUri;
	/**
	 * Replaced for each download attempt, so a cancel reaches the listener of the transfer in
	 * progress.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private final class ProgressListener implements HttpDownloader.DownloadCallback {
		private String fromUri;
		/**
		 * Running sum of every chunk reported through onBytesRead; sent as the total in each
		 * progress broadcast.
		 */
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void onBytesRead(long numBytes) {
			totalBytes += numBytes;
		}

		@Override
		public final boolean onProgress(long currentBytes) {
			if (!cancelled)
				FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes);
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long currentBytes, long totalBytes) {
		Intent i = new Intent();
	    i.setAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.PROGRESS");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.PROGRESS_BYTES", currentBytes);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.TOTAL_BYTES", totalBytes);
	    sendBroadcast(i);
	}

	private void broadcastCancelled(String fromUri) {
		Intent i = new Intent();
	    i.setAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.CANCELLED");
	    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    sendBroadcast(i);
	}

	private void broadcastStart(String fromUri, String toPath) {
		Intent i = new Intent();
	    i.setAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADING");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", toPath);
	    sendBroadcast(i);
	}

	private void broadcastDone(String fromUri, String toPath, boolean autoPlay) {
		Intent i = new Intent();
	    i.setAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", toPath);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", autoPlay);
	    sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent i = new Intent();
	    i.setAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.ERROR");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
	    i.putExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE", errorMessage);
	    sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Flags both the worker and the active listener, so the next progress callback of a
		// transfer still running reports cancellation.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app759896.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true; autoplay, read later, defaults to false.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app759896.extra.OVERWRITE", true);
		
		// The error broadcast may carry a null URI when the source extra is missing.
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// A null result without cancellation sends nothing here; any IOException was already
		// broadcast as an error inside downloadFile.
		if (cancelled) {
			broadcastCancelled(currentUri);
		}
		else if (result != null) {
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
			broadcastDone(currentUri, result.getAbsolutePath(), autoPlay);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;

		File dest = new File(toPath);
		if (dest.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			dest = new File(dest, fileName);
		}

		// With overwrite off, an existing file counts as success without touching the network, so
		// the caller still broadcasts DOWNLOADED.
		if (!overwrite && dest.exists())
			return dest;

		WifiManager.WifiLock wifiLock = null;
		WifiManager wm = (WifiManager) this
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					// An unsupported lock is only logged; the download proceeds without it.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			broadcastStart(fromUri, dest.getAbsolutePath());
			progressListener = new ProgressListener(fromUri);
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A response whose content type is in the rejected list is closed and turned into
				// an IOException, so it ends in the catch below with an error broadcast.
				if (unacceptableMimeTypes != null && HttpDownloader.matchesContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.saveToFile(connection, dest, progressListener);
				return dest;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
		}
		finally {
			// Runs on every exit, including the early return after saveToFile.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		// Reached after an IOException or when openConnection gives no connection; the latter case
		// sends no broadcast.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel intents are handled here on the main thread instead of being queued, so they
			// do not wait behind the running download.
			if (action != null && action.equals("com.mivorio.dev710560.app759896.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
				// A null URI cancels whatever is downloading; otherwise the URI must be non-empty
				// and equal the current one, and an empty or different URI is ignored.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri);
					stopSelf();
				}
				return START_NOT_STICKY;
			}
		}
		// Every other intent is queued by IntentService for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
