/*
 * Drives the row menu of an Audio275766 screen through the cache actions on its third row
 * (download, download and play, cancel, delete, and pause with position reset), then checks the
 * cache map, the file on disk and the media player. Most tests start a StationServer on port 8765
 * through openWithStation, so REMOTE_URI can be fetched. The cancel test instead binds its own
 * HttpServer to that port, which holds a download half done. Each menu pick is followed by
 * services.run(), or by explicit idling of the looper threads, before any state is read. tearDown
 * stops whichever server the test started.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.station.StationServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache entries of screen 66's row menu, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Audio275766CacheTest {

	/** The screen's third row: a remote track of the station. */
	private static final int REMOTE_ROW = 2;
	/**
	 * Key of the remote track in services.cache; its host and port, 8765, are where
	 * openWithStation and the cancel test's server listen.
	 */
	private static final String REMOTE_URI = "http://localhost:8765/tracks/remote_tone.ogg";
	/**
	 * Local copy of the served track, given as a relative path, so it resolves against the test's
	 * working directory; it is read to compare downloaded bytes and to feed the slow server.
	 */
	private static final File REMOTE_FILE = new File("stubs/station/tracks/remote_tone.ogg");

	/**
	 * Harness the tests read the app, the audio service and the cache from; JUnit builds a new
	 * instance, and so a new harness, for each test.
	 */
	private final Services services = new Services();
	/**
	 * Null unless openWithStation ran; tearDown stops it only when set.
	 */
	private StationServer station;
	/**
	 * Null unless the cancel test bound its own server; tearDown stops it with no delay.
	 */
	private HttpServer slowStation;

	@Before
	public void setUp() {
		// Mounts external storage, where the cached file is expected under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background tasks (file delete, cache sync) run in place; their results still post to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/**
	 * Stops the server the test started, so the next test can bind port 8765 again.
	 */
	@After
	public void tearDown() {
		if (station != null)
			station.stop();
		if (slowStation != null)
			slowStation.stop(0);
	}

	/**
	 * Starts the station first, then opens the screen from the launcher and returns the running
	 * activity, so the server is already listening when the screen starts.
	 */
	private Audio275766 openWithStation() throws IOException {
		station = new StationServer();
		station.start(8765);
		return Audio275766Test.openFromLauncher(services).get();
	}

	/**
	 * Reads the path the cache stored as REMOTE_URI's string value, which is where the downloaded
	 * file lands; the file need not exist, as the cancel test checks.
	 */
	private File cachedFile() {
		return new File(services.cache.getStringValue(REMOTE_URI));
	}

	/**
	 * Reads the audio service's private player field by reflection and returns the data source
	 * Robolectric's shadow recorded for it, which tells a local file apart from a URL.
	 */
	private DataSource playerSource() {
		MediaPlayer player = ReflectionHelpers.getField(services.audio, "player");
		return shadowOf(player).getDataSource();
	}

	/**
	 * Common start for tests that need a downloaded track: opens with the station, picks Download
	 * on the remote row, then runs the pending work.
	 */
	private Audio275766 openAndDownload() throws IOException {
		Audio275766 screen = openWithStation();
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_download);
		services.run();
		return screen;
	}

	@Test
	public void onlyTheRemoteTrackOffersDownloads() throws IOException {
		Audio275766 screen = openWithStation();
		List<String> remote = Services.menuTitles(screen, REMOTE_ROW);
		assertTrue(remote.contains(screen.getString(R.string.cache_menu_download)));
		assertTrue(remote.contains(screen.getString(R.string.cache_menu_download_and_play)));
		assertTrue(remote.contains(screen.getString(R.string.cache_menu_play)));
		// Delete appears only once a file is cached; the download test sees it after the download.
		assertFalse(remote.contains(screen.getString(R.string.cache_menu_delete)));
		// A bundled track and the live stream get none of the cache entries.
		assertFalse(Services.menuTitles(screen, 0).contains(screen.getString(R.string.cache_menu_download)));
		assertFalse(Services.menuTitles(screen, 3).contains(screen.getString(R.string.cache_menu_download)));
	}

	@Test
	public void downloadFromTheRowMenuKeepsTheFile() throws IOException {
		Audio275766 screen = openAndDownload();
		// A plain download ends as DOWNLOADED, not PLAYING as download-and-play does.
		assertEquals(CacheItem.CacheState.DOWNLOADED, services.cache.getItemType(REMOTE_URI));
		assertTrue(services.cache.isDownloaded(REMOTE_URI));
		File file = cachedFile();
		// The file sits in the audio_cache folder of the app's external files directory, which
		// relies on the mounted state from setUp.
		assertEquals(new File(screen.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
		// Byte for byte the same as the file the station serves.
		assertArrayEquals(Files.readAllBytes(REMOTE_FILE.toPath()), Files.readAllBytes(file.toPath()));
		// A plain download does not play.
		assertEquals(AudioService.PlaybackState.Stopped, services.audio.getPlaybackState());
		// After the download the menu offers Delete in place of Download.
		List<String> titles = Services.menuTitles(screen, REMOTE_ROW);
		assertTrue(titles.contains(screen.getString(R.string.cache_menu_delete)));
		assertFalse(titles.contains(screen.getString(R.string.cache_menu_download)));

		// Played later, the downloaded track plays from its file.
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_play);
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		// The player's source is the local path, not REMOTE_URI, so playback reads the cached
		// file.
		assertEquals(DataSource.toDataSource(file.getPath()), playerSource());
	}

	@Test
	public void downloadAndPlayPlaysTheFile() throws IOException {
		Audio275766 screen = openWithStation();
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_download_and_play);
		services.run();
		// Download and play leaves the item PLAYING rather than DOWNLOADED.
		assertEquals(CacheItem.CacheState.PLAYING, services.cache.getItemType(REMOTE_URI));
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		assertEquals(REMOTE_URI, services.audio.getCurrentItem().uri);
		assertEquals(DataSource.toDataSource(cachedFile().getPath()), playerSource());
	}

	/**
	 * Holds a download half done so it can be cancelled mid-stream, then lets the server finish;
	 * the end state must be CANCELLED, with no file and Download back on the menu.
	 */
	@Test
	public void cancelDuringADownloadEndsCancelled() throws Exception {
		// In place of the station: half the track, then the rest once the gate opens.
		final CountDownLatch gate = new CountDownLatch(1);
		// The whole track is read once and shared by the handler for both halves.
		final byte[] track = Files.readAllBytes(REMOTE_FILE.toPath());
		// Binds the port REMOTE_URI names, so the app's request for the track reaches this
		// handler; a backlog of 0 takes the system default.
		slowStation = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// Every path under /tracks/ gets the same response.
		slowStation.createContext("/tracks/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// The declared length is the full track, so the client waits for more bytes after
				// the first half.
				exchange.sendResponseHeaders(200, track.length);
				OutputStream out = exchange.getResponseBody();
				// For a 1001-byte track this write sends 500 bytes, and the later write sends the
				// remaining 501 from offset 500.
				out.write(track, 0, track.length / 2);
				// Pushes the first half out now, so the client gets data while the handler blocks.
				out.flush();
				try {
					// Waits up to 20 seconds for the test to open the gate; on timeout await
					// returns and the rest is sent anyway.
					gate.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// When interrupted it returns without sending the rest or closing the stream.
					return;
				}
				out.write(track, track.length / 2, track.length - track.length / 2);
				out.close();
			}
		});
		slowStation.start();
		// Opened directly rather than through openWithStation, so station stays null and tearDown
		// stops only this server.
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();

		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_download);
		// The downloader gets the request as Android hands it over: on its own worker thread.
		Intent download = shadowOf(services.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		// Creating the IntentService sets up its worker looper thread, to which onStartCommand
		// hands each intent.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// Start id 1; the cancel later goes in with start id 2.
		downloader.onStartCommand(download, 0, 1);
		// Waits until the worker has broadcast progress, so the download is under way before the
		// cancel is sent.
		waitForBroadcast("com.mivorio.dev710560.app759896.FileDownloader.broadcast.PROGRESS");
		// Idles the main thread, so the state read below reflects that broadcast.
		Services.idle();
		assertEquals(CacheItem.CacheState.DOWNLOADING, services.cache.getItemType(REMOTE_URI));
		assertTrue(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_cancel_download)));

		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_cancel_download);
		Intent cancel = shadowOf(services.app).getNextStartedService();
		// The cancel goes to the same service as an action intent.
		assertEquals("com.mivorio.dev710560.app759896.FileDownloader.action.CANCEL", cancel.getAction());
		// Delivered to the live downloader while the server still holds back the second half.
		downloader.onStartCommand(cancel, 0, 2);
		// Opens the gate only after the cancel was delivered, so the rest of the track arrives
		// after the cancel.
		gate.countDown();
		// Until the downloader's worker has handled everything it was given.
		Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
		// mServiceLooper is IntentService's private worker looper; idling it drains what was
		// queued there.
		shadowOf(worker).idle();
		// The main thread is idled afterwards, so anything the worker posted reaches the cache and
		// the screen.
		Services.idle();

		assertEquals(CacheItem.CacheState.CANCELLED, services.cache.getItemType(REMOTE_URI));
		assertFalse(services.cache.isDownloaded(REMOTE_URI));
		assertFalse(cachedFile().exists());
		assertTrue(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_download)));
	}

	/**
	 * Polls Robolectric's recorded broadcasts every 50 ms, up to 200 times (200 × 50 = 10,000 ms,
	 * about 10 seconds), returns at the first with the given action, and fails the test otherwise.
	 */
	private void waitForBroadcast(String action) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Takes a copy on each pass, so a broadcast the worker thread adds during the loop
			// does not disturb the iteration.
			for (Intent intent : new ArrayList<Intent>(shadowOf(services.app).getBroadcastIntents())) {
				if (action.equals(intent.getAction()))
					return;
			}
			Thread.sleep(50);
		}
		fail("no broadcast " + action);
	}

	@Test
	public void deleteRemovesTheFile() throws IOException {
		Audio275766 screen = openAndDownload();
		File file = cachedFile();
		assertTrue(file.exists());
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_delete);
		services.run();
		assertFalse(file.exists());
		assertFalse(services.cache.isDownloaded(REMOTE_URI));
		// Delete returns the entry to READY rather than removing it.
		assertEquals(CacheItem.CacheState.READY, services.cache.getItemType(REMOTE_URI));
		assertTrue(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_download)));
	}

	/**
	 * Plays a downloaded track, pauses it at second 1, checks the saved position, leaves and
	 * replays it from there, then resets it to 0.
	 */
	@Test
	public void aPausedTrackKeepsItsPositionUntilReset() throws IOException {
		Audio275766 screen = openAndDownload();
		// Reset position is offered only once a position has been saved.
		assertFalse(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_reset_position)));
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_play);
		services.run();
		services.audio.seekTo(1);
		List<String> playing = Services.menuTitles(screen, REMOTE_ROW);
		assertTrue(playing.contains(screen.getString(R.string.cache_menu_pause)));
		assertTrue(playing.contains(screen.getString(R.string.cache_menu_stop)));
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_pause);
		services.run();
		// The audio service counts in seconds here and the cache item in milliseconds: seeking to
		// 1 leaves a stored position of 1000 to 1999, and dividing by 1000 gives 1.
		assertEquals(1, services.cache.getItem(REMOTE_URI).position / 1000);
		assertTrue(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_reset_position)));
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_resume);
		services.run();
		assertTrue(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_pause)));

		// Left and played again, it starts where it was.
		shadowOf(screen).clickMenuItem(R.id.stop);
		services.run();
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_play);
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		// Playback resumes at the saved second rather than at 0.
		assertEquals(1, services.audio.getPosition());

		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_reset_position);
		services.run();
		// Reset clears both the stored position and the player's position.
		assertEquals(0, services.cache.getItem(REMOTE_URI).position);
		assertEquals(0, services.audio.getPosition());
		assertFalse(Services.menuTitles(screen, REMOTE_ROW).contains(screen.getString(R.string.cache_menu_reset_position)));
	}
}
