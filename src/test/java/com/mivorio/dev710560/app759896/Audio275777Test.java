package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275777Test {

	private final Services services = new Services();

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		Audio275777 screen = services.openFromLauncher(Audio275777.class, R.string.Audio275777_activity_title).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio275777_track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], Audio275766Test.text(Audio275766Test.row(screen, i), R.id.row_title));

		Audio275766Test.row(screen, 0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getPlaybackState());
		assertEquals(titles[0], Audio275766Test.text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
