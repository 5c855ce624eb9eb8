package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275782Test {

	private final Services services = new Services();

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		Audio275782 screen = services.openFromLauncher(Audio275782.class, R.string.Audio275782_activity_title).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275782_track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], Audio275766Test.text(Audio275766Test.row(screen, i), R.id.row_title));

		Audio275766Test.row(screen, 0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		assertEquals(titles[0], services.audio.getCurrentItem().title);
		assertEquals(titles[0], Audio275766Test.text(screen.getWindow().getDecorView(), R.id.track_title));
	}
}
