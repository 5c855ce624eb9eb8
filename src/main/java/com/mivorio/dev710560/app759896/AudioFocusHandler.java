/*
 * Requests audio focus on the music stream and turns the system's focus-change callbacks into
 * calls on an AudioFocusListener. requestFocus passes this object as the focus listener and
 * reports whether focus was granted. A gain maps to onFocusGained, the loss codes to onFocusLost
 * with a flag telling whether ducking is allowed, and any other code is ignored.
 */
package com.mivorio.dev710560.app759896;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	
	AudioManager audioManager;
	AudioFocusListener listener;
	
	public AudioFocusHandler(Context context, AudioFocusListener listener) {
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}
	
	public final boolean requestFocus(int durationHint) {
		final int result = audioManager.requestAudioFocus(this,
		        // Use the music stream.
		        AudioManager.STREAM_MUSIC,
		        durationHint);
		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}
	
	@Override
    public final void onAudioFocusChange(int focusChange) {
		if (listener != null) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					listener.onFocusGained();
					break;
				//Temporary loss of audio focus... Duck volume
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					listener.onFocusLost(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					listener.onFocusLost(false);
					break;
			}
		}
	}
}
