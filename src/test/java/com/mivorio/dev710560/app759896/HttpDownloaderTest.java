/*
 * Exercises HttpDownloader's static helpers and the FileDownloader service against a loopback
 * com.sun HttpServer that is started before each test and stopped after it. Each test opens a
 * connection with openConnection (URL, accept type, a null argument, two 5000 ms timeouts) and
 * then checks content-type matching, error status handling, saving a body to a file and stopping a
 * save midway. The server always sends the same fixed-length body, so byte counts can be compared
 * exactly.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

	/**
	 * Only its length matters: it is both the Content-Length sent and the total the callbacks must
	 * add up to.
	 */
	private static final byte[] BODY = new byte[20000];
	private HttpServer server;
	private String base;

	/** /page answers text/html, /song.ogg answers audio/ogg, anything else 404. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Other paths still get the body, but with 404, which openConnection must turn
				// into an IOException.
				int code = path.equals("/page") || path.equals("/song.ogg") ? 200 : 404;
				exchange.getResponseHeaders().set("Content-Type", path.equals("/song.ogg") ? "audio/ogg" : "text/html; charset=utf-8");
				exchange.sendResponseHeaders(code, BODY.length);
				OutputStream out = exchange.getResponseBody();
				out.write(BODY);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// stop(0) shuts the server down without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void htmlIsRefusedAndAudioIsNot() throws IOException {
		HttpURLConnection page = HttpDownloader.openConnection(base + "/page", "audio/*", null, 5000, 5000);
		// The page's type carries "; charset=utf-8", so a true result shows the match ignores
		// parameters after the type.
		assertTrue(HttpDownloader.matchesContentType(page, Collections.singletonList("text/html")));
		HttpURLConnection song = HttpDownloader.openConnection(base + "/song.ogg", "audio/*", null, 5000, 5000);
		assertFalse(HttpDownloader.matchesContentType(song, Collections.singletonList("text/html")));
	}

	@Test
	public void httpErrorThrows() {
		try {
			HttpDownloader.openConnection(base + "/missing.ogg", "audio/*", null, 5000, 5000);
			fail();
		} catch (IOException expected) {
			// The exception message must begin with the status, "HTTP 404".
			assertTrue(expected.getMessage().startsWith("HTTP 404"));
		}
	}

	@Test
	public void savesWholeBodyAndDeletesFileWhenStopped() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.ogg");
		// A one-element array lets the anonymous callback add to a total, since a captured local
		// must be effectively final.
		final long[] read = new long[1];
		HttpDownloader.DownloadCallback keepGoing = new HttpDownloader.DownloadCallback() {
			@Override
			public void onBytesRead(long numBytes) {
				read[0] += numBytes;
			}

			@Override
			public boolean onProgress(long currentBytes) {
				// Returning false lets the save go on; the second callback returns true to stop
				// it.
				return false;
			}
		};
		// A full save returns true, writes all 20000 bytes and reports all of them through
		// onBytesRead.
		assertTrue(HttpDownloader.saveToFile(HttpDownloader.openConnection(base + "/song.ogg", null, null, 5000, 5000), file, keepGoing));
		assertEquals(BODY.length, file.length());
		assertEquals(BODY.length, read[0]);

		HttpDownloader.DownloadCallback stop = new HttpDownloader.DownloadCallback() {
			@Override
			public void onBytesRead(long numBytes) {
			}

			@Override
			public boolean onProgress(long currentBytes) {
				return true;
			}
		};
		// Stopped at its first progress report, saveToFile returns false and removes the partial
		// file, so the file from the first save is gone too.
		assertFalse(HttpDownloader.saveToFile(HttpDownloader.openConnection(base + "/song.ogg", null, null, 5000, 5000), file, stop));
		assertFalse(file.exists());
	}

	/** openConnection throws instead of returning null, so FileDownloader reports ERROR only. */
	@Test
	public void downloaderReportsErrorForRefusedOrMissingFile() {
		Application app = RuntimeEnvironment.getApplication();
		// An ArrayList because putStringArrayListExtra accepts only that type.
		ArrayList<String> unacceptable = new ArrayList<String>(Collections.singletonList("text/html"));
		for (String name : new String[] {"/page", "/missing.ogg"}) {
			File file = new File(app.getCacheDir(), "download.ogg");
			Intent intent = new Intent(app, FileDownloader.class);
			intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", base + name);
			intent.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", file.getPath());
			intent.putStringArrayListExtra("com.mivorio.dev710560.app759896.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			// onHandleIntent is called directly on the created service, so the download runs on
			// the test thread and is over before the file check.
			Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			assertFalse(file.exists());
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		String prefix = "com.mivorio.dev710560.app759896.FileDownloader.broadcast.";
		// Two downloads each send DOWNLOADING then ERROR, the page refused by its type and the
		// missing file by its 404, so four broadcasts alternate with DOWNLOADING at even
		// positions.
		assertEquals(4, sent.size());
		for (int i = 0; i < 4; i++)
			assertEquals(prefix + (i % 2 == 0 ? "DOWNLOADING" : "ERROR"), sent.get(i).getAction());
	}
}
