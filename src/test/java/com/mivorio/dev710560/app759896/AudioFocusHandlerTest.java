/*
 * Checks, under Robolectric, that the handler turns each audio focus change code into the matching
 * listener call and reports nothing once it has no listener. A recording listener appends one
 * string per call to a shared list, so each test compares the whole list against the expected
 * sequence.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHandlerTest {

	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final AudioFocusListener listener = new AudioFocusListener() {
		@Override
		public void onFocusGained() {
			calls.add("gained");
		}

		@Override
		public void onFocusLost(boolean canDuck) {
			calls.add("lost " + canDuck);
		}
	};

	@Test
	public void eachFocusChangeGivesTheListenerCallOfItsKind() {
		AudioFocusHandler handler = new AudioFocusHandler(RuntimeEnvironment.getApplication(), listener);
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// AUDIOFOCUS_GAIN_TRANSIENT is expected to add no entry, so five changes give only four
		// entries.
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		assertEquals("[gained, lost true, lost false, lost false]", calls.toString());
	}

	@Test
	public void nothingIsReportedWithoutAListener() {
		AudioFocusHandler handler = new AudioFocusHandler(RuntimeEnvironment.getApplication(), listener);
		// The field is cleared after construction, so a loss must then reach no listener and leave
		// the list empty.
		handler.listener = null;
		handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(0, calls.size());
	}
}
