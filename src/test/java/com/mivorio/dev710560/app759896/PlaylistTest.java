package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist", "Test");
		expander.repeatMode = repeatMode;
		return expander.expand(new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		assertFalse(off.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertTrue(one.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(1, one.getCurrentIndex());
		one.advance(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.advance(Playlist.PlaylistTrigger.COMPLETION));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffledOrderVisitsEveryTrackOnceStartingAtTheCurrentOne() {
		Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(1);
		shuffled.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		visited.add(shuffled.getCurrentIndex());
		while (shuffled.advance(Playlist.PlaylistTrigger.COMPLETION))
			visited.add(shuffled.getCurrentIndex());
		assertEquals(3, visited.size());
		assertTrue(shuffled.isEqualTo(playlist(Playlist.RepeatMode.OFF)));
	}
}
