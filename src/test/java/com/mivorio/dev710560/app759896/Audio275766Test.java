/*
 * Exercises screen 66 through Robolectric. It checks that the screen opens from the launcher and
 * lists each non-feed track title, and that it lets go of both service connections when stopped
 * before they connect. It checks that a tapped row plays and the controls answer pause, play,
 * next, prev and stop. It also checks that shuffle and repeat cycle and outlast a recreated
 * screen, and that share sends the now-playing text. openFromLauncher is also used by the cache,
 * playlist and track-info tests.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio275766Test {

	private final Services services = new Services();

	/** Opens screen 66 from the launcher, as a tap on its title does. */
	static ActivityController<Audio275766> openFromLauncher(Services services) {
		// Returns the controller, so callers can take the activity with get() or drive its
		// lifecycle further.
		return services.openFromLauncher(Audio275766.class, R.string.Audio275766_activity_title);
	}

	static View row(Activity screen, int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Returns null for a row the layout manager has not laid out, so only visible indexes can
		// be used.
		return recycler.getLayoutManager().findViewByPosition(index);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view, then runs pending work, so the service state is settled before the next
	 * assertion.
	 */
	private void click(Audio275766 screen, int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() {
		Audio275766 screen = openFromLauncher(services).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275766_track_titles);
		String[] types = screen.getResources().getStringArray(R.array.Audio275766_track_types);
		// The feed, last, stands for its episodes, which the station (not started here) would give.
		for (int i = 0; i < titles.length; i++) {
			if (!"feed".equals(types[i]))
				assertEquals(titles[i], text(row(screen, i), R.id.row_title));
		}
	}

	@Test
	public void aScreenStoppedBeforeThePlayerConnectsUnbindsIt() {
		// Built without the launcher helper and stopped right after start.
		Robolectric.buildActivity(Audio275766.class).create().start().stop();
		// Both the player's and the cache's connections are let go, though neither had connected.
		assertEquals(2, shadowOf(services.app).getUnboundServiceConnections().size());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsAct() {
		Audio275766 screen = openFromLauncher(services).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275766_track_titles);
		// Tapping row 1 plays it: pause shows, play hides, and the row is activated.
		row(screen, 1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
		assertTrue(row(screen, 1).isActivated());

		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, services.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());

		// From row 1, next moves to row 2, and two prevs then go back to row 0.
		click(screen, R.id.next);
		assertEquals(titles[2], services.audio.getCurrentItem().title);
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals(titles[0], services.audio.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.stop);
		services.run();
		assertEquals(AudioService.PlaybackState.Stopped, services.audio.getPlaybackState());
		// Once stopped, the title falls back to the no-track text.
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsCycleTheModesAndKeepThem() {
		ActivityController<Audio275766> controller = openFromLauncher(services);
		Audio275766 screen = controller.get();
		click(screen, R.id.indicator_shuffle);
		click(screen, R.id.indicator_repeat);
		// One click turns shuffle on; repeat moves to ONE_TRACK, then ALL_TRACKS, then OFF on
		// successive clicks.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());

		controller.pause().stop().destroy();
		// Clears the service's playlist, so the modes seen after reopening come from what was
		// kept, not from the old playlist object.
		services.audio.setPlaylist(null);
		screen = openFromLauncher(services).get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, services.audio.getRepeatMode());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		Audio275766 screen = openFromLauncher(services).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275766_track_titles);
		row(screen, 0).performClick();
		services.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the listening_to string formatted with the playing title.
		assertEquals(screen.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
