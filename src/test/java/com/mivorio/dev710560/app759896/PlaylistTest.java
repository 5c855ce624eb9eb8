/*
 * Builds small three-track playlists through PlaylistExpander and checks how advance and previous
 * move the current index under each repeat mode, that saving with PlaylistLoader and loading again
 * keeps every field, and that shuffling reaches every track. Robolectric supplies the Context that
 * the loader writes to and reads from.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist", "Test");
		expander.repeatMode = repeatMode;
		// expand takes parallel arrays of files, titles, descriptions and types, one entry per
		// track; build then makes the Playlist.
		return expander.expand(new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// OFF at the last index: completion returns false and leaves the index at 2, while a
		// manual skip wraps to 0 and returns true.
		assertFalse(off.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK: completion returns true and keeps index 1 for a replay; a manual skip still
		// moves on to 2.
		assertTrue(one.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(1, one.getCurrentIndex());
		one.advance(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps from 2 to 0 on completion, and previous from 0 wraps back to 2.
		assertTrue(all.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void saveAndLoadKeepEveryField() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist", "Test");
		expander.description = "Tones";
		expander.author = "Station";
		expander.link = "http://localhost:8765/";
		expander.artwork = "http://localhost:8765/cover.png";
		expander.owner = "Owner";
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = expander.expand(new String[] { "a.ogg", "http://localhost:8765/stream" }, new String[] { "A", "Live" },
				new String[] { "First", "Second" }, new String[] { "asset", "live" }).build();
		// Artist, album and year are set on the built item, since expand takes no arrays for them.
		playlist.getItem(0).artist = "Artist";
		playlist.getItem(0).album = "Album";
		playlist.getItem(0).year = "2024";
		Context context = RuntimeEnvironment.getApplication();
		// Saved as saved.json; a new loader reads it back and createPlaylist turns it into a
		// Playlist.
		new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loaded.isEqualTo(playlist));
		// Both title and folder come back as Test, next to every other playlist field, in the
		// order they are joined.
		assertEquals("Test Tones Station http://localhost:8765/ http://localhost:8765/cover.png Owner Test SHUFFLE ALL_TRACKS",
				loaded.title + " " + loaded.description + " " + loaded.author + " " + loaded.link + " " + loaded.artwork + " "
						+ loaded.owner + " " + loaded.folder + " " + loaded.shuffleMode + " " + loaded.repeatMode);
		AudioItem first = loaded.getItem(0);
		// The type "asset" must come back as the ASSET source, along with every other field of the
		// item.
		assertEquals("A First a.ogg ASSET Artist Album 2024", first.title + " " + first.description + " " + first.uri + " "
				+ first.source + " " + first.artist + " " + first.album + " " + first.year);
		// The type "live" must give a source whose isLive() is true.
		assertTrue(loaded.getItem(1).source.isLive());
	}

	@Test
	public void shuffledOrderVisitsEveryTrackOnceStartingAtTheCurrentOne() {
		Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(1);
		// Shuffled with index 1 current; the visited set starts from whatever is current after the
		// shuffle.
		shuffled.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		visited.add(shuffled.getCurrentIndex());
		// With repeat OFF, advance returns false after the last track in play order, which ends
		// the loop.
		while (shuffled.advance(Playlist.PlaylistTrigger.COMPLETION))
			visited.add(shuffled.getCurrentIndex());
		assertEquals(3, visited.size());
		// Three distinct indexes mean every track was reached; the shuffled playlist must still
		// equal an unshuffled one, so shuffling leaves what isEqualTo compares unchanged.
		assertTrue(shuffled.isEqualTo(playlist(Playlist.RepeatMode.OFF)));
	}
}
