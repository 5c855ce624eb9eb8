/*
 * Opens screen 69 from its launcher title and checks, through the shared harness, that its rows
 * list the track titles and a tapped row plays.
 */
package com.mivorio.dev710560.app759896;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275769Test {

	private final Services services = new Services();

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		services.opensListsAndPlays(Audio275769.class, R.string.Audio275769_activity_title, R.array.Audio275769_track_titles);
	}
}
