/*
 * Runs MetadataFetchTask against a StationServer started on a fixed port before each test and
 * stopped after it, turning each listener call into a string in a shared list. fetch starts the
 * task, waits up to 20 s for it to finish, then idles the main looper so calls delivered on the
 * main thread happen before the asserts. The tests check the listener counts a resolved result
 * carries, the error code -1 when nothing answers, -3 when no usable status page comes back, and
 * that a cancelled task calls nothing.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivorio.station.StationServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

	// Not the station's usual port, so a station running elsewhere on this machine is not hit.
	private static final int PORT = 18765;
	private static final String STREAM = "http://localhost:" + PORT + "/stream";

	private final StationServer station = new StationServer();
	/**
	 * Fresh for each test, so calls.get(0) is always the first result of that test.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final MetadataFetchTask.ResolveListener listener = new MetadataFetchTask.ResolveListener() {
		@Override
		public void onError(String uri, int code) {
			calls.add("error " + uri + " " + code);
		}

		@Override
		public void onResolved(TrackMetadata metadata) {
			// One comma-joined line per result in a fixed field order, so one string compares all
			// fields; the summary comes last and may itself hold a comma, as "Tone, live" does.
			calls.add("resolved " + metadata.currentListeners + "," + metadata.online + ","
					+ metadata.peakListeners + "," + metadata.maxListeners + ","
					+ metadata.uniqueListeners + "," + metadata.bitrate + "," + metadata.getSummary());
		}
	};

	@Before
	public void startStation() throws IOException {
		station.start(PORT);
	}

	@After
	public void stopStation() {
		station.stop();
	}

	private void fetch(String uri) throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(listener);
		task.execute(uri);
		// get throws a TimeoutException if the task is not done within 20 s, so a hung fetch fails
		// the test instead of blocking it.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anOpenStreamConnectionCountsAsAListener() throws Exception {
		station.setTitle("Tone, live");
		fetch(STREAM);
		// A stream connection held open, after one byte is read so the station has surely accepted
		// it, must raise the counts in the second result.
		HttpURLConnection stream = (HttpURLConnection) new URL(STREAM).openConnection();
		InputStream in = stream.getInputStream();
		assertTrue(in.read() >= 0);
		fetch(STREAM);
		stream.disconnect();
		// The first fetch sees no listener (0 current, 0 peak, 0 unique); the second, made while
		// the stream is open, sees 1 of each, with max and bitrate both 32.
		assertEquals("resolved 0,1,0,32,0,32,Tone, live", calls.get(0));
		assertEquals("resolved 1,1,1,32,1,32,Tone, live", calls.get(1));
		assertEquals(2, calls.size());
	}

	@Test
	public void aServerThatIsDownGivesMinusOne() throws Exception {
		// Stopped before the fetch, so the connection fails and the code is -1.
		station.stop();
		fetch(STREAM);
		assertEquals("error " + STREAM + " -1", calls.get(0));
	}

	@Test
	public void aMissingStatusPageGivesMinusThree() throws Exception {
		// The station still runs but serves no status page, which must give -3 rather than -1.
		station.setStatusPageEnabled(false);
		fetch(STREAM);
		assertEquals("error " + STREAM + " -3", calls.get(0));
	}

	@Test
	public void aPageThatIsNotAStatusPageGivesMinusThree() throws Exception {
		// A second server one port up answers /7.html with a plain page holding no station data
		// and answers other paths with 404; either way the fetch must give -3.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + 1), 0);
		other.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		other.start();
		try {
			fetch("http://localhost:" + (PORT + 1) + "/live");
		} finally {
			// Stopped in finally so the port is freed even if fetch throws.
			other.stop(0);
		}
		assertEquals("error http://localhost:" + (PORT + 1) + "/live -3", calls.get(0));
	}

	@Test
	public void aCancelledTaskReportsNothing() throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(listener);
		task.execute(STREAM);
		// Cancelled right after execute; get may then throw CancellationException, which the test
		// accepts.
		task.cancel(true);
		try {
			task.get(20, TimeUnit.SECONDS);
		} catch (CancellationException expected) {
			// a cancelled task has no result
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Even after the main looper is idled, a cancelled task must have called neither onError
		// nor onResolved.
		assertTrue(calls.isEmpty());
	}
}
