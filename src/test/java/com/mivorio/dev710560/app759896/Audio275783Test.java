package com.mivorio.dev710560.app759896;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio275783Test {

	private final Services services = new Services();

	private Audio275783 open() {
		return services.openFromLauncher(Audio275783.class, R.string.Audio275783_activity_title).get();
	}

	@Test
	public void theLauncherOpensTheScreenAndATappedRowPlays() {
		services.opensListsAndPlays(Audio275783.class, R.string.Audio275783_activity_title, R.array.Audio275783_track_titles);
	}

	/** The row menu's pause acts only on the row that is playing (66 asks only that the row can play). */
	@Test
	public void theRowMenusPauseActsOnlyOnTheCurrentRow() {
		services.rowMenusPauseActsOnlyOnTheCurrentRow(open());
	}
}
