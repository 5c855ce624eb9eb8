/*
 * Opens screen 76 from its launcher title and checks, through the shared harness, that its rows
 * list the track titles and a tapped row plays.
 */
package com.mivorio.dev710560.app759896;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275776Test {

	private final Services services = new Services();

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		services.opensListsAndPlays(Audio275776.class, R.string.Audio275776_activity_title, R.array.Audio275776_track_titles);
	}
}
