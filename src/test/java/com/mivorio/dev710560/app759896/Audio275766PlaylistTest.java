/*
 * Checks how screen 66 builds its list from a feed. On first start the feed expands into episodes
 * from the station and the list is saved to Audio275766_playlist.json. A save younger than a day
 * is reused and an older one is expanded again. Refresh shows a spinner until expansion ends. A
 * cancel sent before the manager handles its expand ends as CANCELLED_EXPANDING. Each test starts
 * the station on its default port and stops it afterwards.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.mivorio.station.StationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio275766PlaylistTest {

	/**
	 * Prefix of the action strings of the playlist manager service; EXPAND and CANCEL are appended
	 * to it.
	 */
	private static final String MANAGER = "com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.";
	private final Services services = new Services();
	private final StationServer station = new StationServer();
	private File saved;

	@Before
	public void startStation() throws Exception {
		station.start(StationServer.DEFAULT_PORT);
		// Path of the saved playlist in the app's private files; tests read it or rewrite its
		// timestamp.
		saved = services.app.getFileStreamPath("Audio275766_playlist.json");
	}

	@After
	public void stopStation() {
		station.stop();
	}

	private static int rows(Audio275766 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private static String lastTitle(Audio275766 screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Title of the last row, read through the adapter and cast to AudioItem.
		return ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(rows(screen) - 1)).title;
	}

	@Test
	public void theFirstStartExpandsTheFeedIntoItsEpisodesAndSavesThem() throws Exception {
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		assertEquals(6, rows(screen));
		assertEquals("Episode two", lastTitle(screen));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("episode_2.ogg"));
	}

	@Test
	public void aSavedPlaylistIsListedWithinADayAndExpandedAgainWhenOlder() throws Exception {
		// The first open saves the playlist; the screen is then fully torn down and the station
		// stopped, so the second open can only list what was saved.
		Audio275766Test.openFromLauncher(services).pause().stop().destroy();
		station.stop();
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		// Still six rows, so the saved list was used without the station.
		assertEquals(6, rows(screen));

		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Backdates the save by 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms), past one day, so
		// the next open expands again.
		json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		FileWriter writer = new FileWriter(saved);
		writer.write(json.toString());
		writer.close();
		screen = Audio275766Test.openFromLauncher(services).get();
		// The station is down, so the expansion again finds no episodes.
		assertEquals(4, rows(screen));
	}

	@Test
	public void refreshExpandsAgainAndItsSpinnerStopsWhenExpanded() {
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While expanding, the refresh item carries an action view; running the pending work
		// clears it.
		assertNotNull(refresh.getActionView());
		services.run();
		assertNull(refresh.getActionView());
		// Once the refreshed list is stored, the status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio275766_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aCancelledExpansionEndsAsCancelled() {
		// Builds and sets the playlist by hand, since no screen is opened here.
		Playlist.PlaylistExpander definition = new Playlist.PlaylistExpander("Audio275766/playlist_759896_710560_275766", "Tones");
		Audio275766_PlaylistManager.setCurrentPlaylist(definition.build());
		Intent expand = new Intent(MANAGER + "EXPAND", null, services.app, Audio275766_PlaylistManager.class);
		IntentServiceController<Audio275766_PlaylistManager> manager = Robolectric.buildIntentService(Audio275766_PlaylistManager.class, expand).create();
		// CANCEL reaches onStartCommand before handleIntent runs the EXPAND the service was built
		// with.
		manager.get().onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
		manager.handleIntent();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio275766_PlaylistManager.readStatus(services.app));
	}
}
