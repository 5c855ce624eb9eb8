/*
 * Drives the playback service through start commands under Robolectric and reads back its state
 * broadcasts, the playlist's index and state, and the positions the cache keeps. Services binds
 * the real cache and player and gives every media source a 3 s length, so idling the main looper
 * past that plays any track to its end. Tracks come from the app's resource arrays, so the tests
 * pick them by index (0, 2, the last) and read titles from the playlist instead of writing them
 * out.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Services services = new Services();
	private final AudioService audio = services.audio;

	/**
	 * Sends one start command carrying a track index, then idles the main looper so work the
	 * service posts, and its broadcasts, are done before any assertion; the tests pass -1 with
	 * pause and with resuming play.
	 */
	private void start(String action, int index) {
		Intent intent = new Intent(action, null, services.app, AudioService.class);
		intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
		audio.onStartCommand(intent, 0, 1);
		Services.idle();
	}

	/**
	 * Gathers, in send order, every STATE_CHANGED broadcast as state and item title, e.g. "Playing
	 * " plus the title; other broadcasts are skipped.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(services.app).getBroadcastIntents()) {
			if (intent.getAction().endsWith("broadcast.STATE_CHANGED")) {
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev710560.app759896.extra.CURRENT_ITEM");
				states.add(intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE") + " " + item.title);
			}
		}
		return states;
	}

	private Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio275766/playlist", "Tones");
		expander.repeatMode = repeatMode;
		return expander.withTracks(services.app, R.array.Audio275766_track_files, R.array.Audio275766_track_titles,
				R.array.Audio275766_track_descriptions, R.array.Audio275766_track_types).build();
	}

	/** Lets the 3 s track play to its end. */
	private static void playToTheEnd() {
		// Four seconds is one more than the 3 s length every source gets, so the completion surely
		// fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void eachStepOfPlaybackIsBroadcastWithTheCurrentItem() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		audio.setPlaylist(playlist);
		int lastIndex = playlist.size() - 1;
		// The last track with repeat OFF has nothing after it, so completion must end in Stopped
		// on that same title.
		start(audio.getPlayAction(), lastIndex);
		start(audio.getPauseAction(), -1);
		String last = playlist.getItem(lastIndex).title;
		assertEquals("[Preparing " + last + ", Playing " + last + ", Paused " + last + "]", states().toString());
		// Play with -1 after the pause resumes the paused track, so the final state still names
		// it.
		start(audio.getPlayAction(), -1);
		playToTheEnd();
		assertEquals("Stopped " + last, states().get(states().size() - 1));
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void aCompletedTrackIsFollowedAsTheRepeatModeSays() {
		Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
		audio.setPlaylist(playlist);
		start(audio.getPlayAction(), playlist.size() - 1);
		playToTheEnd();
		// With ALL_TRACKS, finishing the last track wraps to index 0 and playback carries on.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
	}

	@Test
	public void aRemoteTrackStartsAtItsKeptPositionAndPlayedToItsEndStartsOver() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		audio.setPlaylist(playlist);
		String remote = playlist.getItem(2).uri;
		// Keeps 2000 ms for the remote track's URI before it plays; the assertion below expects
		// getPosition to give 2, in whole seconds.
		services.cache.putInt(remote, 2000);
		start(audio.getPlayAction(), 2);
		assertEquals(2, audio.getPosition());
		playToTheEnd();
		// Played to its end, the kept position is reset to 0, so the next play starts over.
		assertEquals(0, services.cache.getItem(remote).position);
	}

	@Test
	public void audioFocusLossPausesUnlessItCanDuckAndGainResumes() {
		audio.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		start(audio.getPlayAction(), 0);
		// A duckable loss leaves playback on, a full loss pauses it and a gain resumes it.
		audio.onFocusLost(true);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		audio.onFocusLost(false);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		audio.onFocusGained();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		// The shadow AudioManager's last focus request must ask for AUDIOFOCUS_GAIN.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) services.app.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest().durationHint);
	}
}
