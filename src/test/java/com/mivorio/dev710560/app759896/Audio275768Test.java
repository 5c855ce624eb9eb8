package com.mivorio.dev710560.app759896;

import static com.mivorio.dev710560.app759896.Audio275766Test.row;
import static com.mivorio.dev710560.app759896.Audio275766Test.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275768Test {

	private final Services services = new Services();

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		Audio275768 screen = services.openFromLauncher(Audio275768.class, R.string.Audio275768_activity_title).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275768_track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(row(screen, i), R.id.row_title));

		row(screen, 0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
	}
}
