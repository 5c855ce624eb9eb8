package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275783Test {

	/** A remote track of the station. */
	private static final int REMOTE_ROW = 2;

	private final Services services = new Services();

	private Audio275783 open() {
		return services.openFromLauncher(Audio275783.class, R.string.Audio275783_activity_title).get();
	}

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		services.opensListsAndPlays(Audio275783.class, R.string.Audio275783_activity_title, R.array.Audio275783_track_titles);
	}

	/** A pause picked from a row's menu acts only while that row plays (66 asks only that the row can play). */
	@Test
	public void theRowMenusPauseActsOnlyOnTheCurrentRow() {
		Audio275783 screen = open();
		Audio275766Test.row(screen, REMOTE_ROW).performClick();
		services.run();
		// Its menu is still open when another row starts.
		AlertDialog menu = Services.longPress(screen, REMOTE_ROW);
		Audio275766Test.row(screen, 0).performClick();
		services.run();
		Services.pick(menu, screen.getString(R.string.cache_menu_pause));
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		Audio275766Test.row(screen, REMOTE_ROW).performClick();
		services.run();
		Services.pick(screen, REMOTE_ROW, R.string.cache_menu_pause);
		services.run();
		assertEquals(AudioService.PlaybackState.Paused, services.audio.getPlaybackState());
	}
}
