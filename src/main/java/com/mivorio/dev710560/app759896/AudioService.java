/*
 * Plays the tracks of the current playlist with one MediaPlayer at a time. It is driven by the
 * play, pause, stop, previous and next start actions and by MediaPlayer, audio-focus and cache
 * callbacks. playCurrent builds a fresh player for the playlist's current item from assets, a
 * downloaded file or the uri, and prepares it asynchronously. onPrepared then seeks to a stored
 * position and starts once focus is granted. Every state change goes through setState, which
 * mirrors it onto the playlist and broadcasts it. For downloadable tracks, positions and cache
 * states go to the bound AudioCacheService, so playback resumes where it was left.
 */
package com.mivorio.dev710560.app759896;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist in the background with MediaPlayer. Started with the play, pause,
 * stop, previous and next actions, bound by the screens, and reporting by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

	/**
	 * Preparing lasts from playCurrent until onPrepared. Paused is also entered when focus is
	 * refused at prepare time.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev710560.app759896.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	/** The volume while another app may play over this one. */
	private static final float DUCK_VOLUME = 0.2f;

	/** The row a play request without a track index starts at. */
	public int trackIndex;
	/**
	 * When set, setPlaylist starts playback at trackIndex right away.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only while a pause came from a focus loss that does not allow ducking. pause, resume
	 * and stop all clear it, and onFocusGained resumes only when it is set.
	 */
	private boolean pausedByFocusLoss;
	/**
	 * Taken from the last PLAY intent (0 when the extra is absent) and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType;
	private AudioFocusHandler focusHandler;
	/** Knows which remote tracks have been downloaded, and to which file. */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, cacheService is null, so cachedFile finds no files and
			// keepsPosition stores or restores nothing.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** "Download and play": a track downloaded, or found in the cache, with AUTOPLAY is played. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without AUTOPLAY are ignored, as are uris the playlist lacks (indexOf
			// gives -1). A matching row becomes current and replaces whatever is playing.
			if (playlist != null && intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)) {
				int index = playlist.indexOf(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
				if (index != -1) {
					playlist.setCurrentIndex(index);
					playCurrent();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusHandler = new AudioFocusHandler(this, this);
		// BIND_AUTO_CREATE creates the cache service if needed. cacheService is filled in later by
		// cacheConnection.
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Both DOWNLOADED and ALREADY_IN_CACHE reach cacheReceiver, so a track already in the
		// cache plays just like a fresh download.
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			// Without a TRACK_INDEX extra the index falls back to trackIndex. For example, with
			// trackIndex 3 a paused track at row 3 resumes, and otherwise row 3 starts.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// playCurrent runs after previous whatever previous did, so the resulting current row
			// always restarts from its beginning.
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT plays only when advance reports a new row. Otherwise the current playback is
			// left alone.
			if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL))
				playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The player is released before unbinding, so a playing or paused track stores its
		// position while cacheService is still bound.
		releasePlayer();
		// Focus is abandoned with the handler itself as the focus listener.
		focusHandler.audioManager.abandonAudioFocus(focusHandler);
		unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto play on, a new playlist starts playing at trackIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && playlist != null)
			play(trackIndex);
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported as defaults.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A live stream is playing. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.source.isLive();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/** The position in seconds, -1 when there is none. */
	public int getPosition() {
		// MediaPlayer gives milliseconds, which integer division turns into seconds: 125400 ms
		// gives 125. Only Playing and Paused have a usable player position.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() / 1000 : -1;
	}

	/** The length of the track in seconds, -1 when it is not known (a live stream). */
	public int getDuration() {
		if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped)
			return -1;
		// A non-positive duration maps to -1, and others are truncated to seconds: 61999 ms gives
		// 61.
		int duration = player.getDuration();
		return duration > 0 ? duration / 1000 : -1;
	}

	public void seekTo(int seconds) {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			// Seconds become milliseconds, so 90 becomes 90000. The broadcast carries the
			// requested seconds, not the position the player reaches.
			player.seekTo(seconds * 1000);
			Intent intent = broadcast("broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", seconds);
			sendBroadcast(intent);
		}
	}

	/** Plays the row at index, or resumes a paused track when index is the current row or none. */
	private void play(int index) {
		if (playlist == null)
			return;
		// Resuming keeps the paused player and its position, instead of rebuilding it from the
		// start.
		if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
			resume();
			return;
		}
		// An out-of-range index keeps the current row. When there is no current row yet, advance
		// is asked for one, and if it gives none nothing plays.
		if (playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		else if (playlist.getCurrentIndex() == -1 && !playlist.advance(Playlist.PlaylistTrigger.MANUAL))
			return;
		playCurrent();
	}

	private void playCurrent() {
		// A null item returns before releasePlayer, so the old player keeps running.
		AudioItem item = playlist.getItem();
		if (item == null)
			return;
		// Releasing comes before currentItem is replaced, so the old track's position is stored
		// under the old track's uri.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are prefixed with the playlist folder: folder "talks" and uri
				// "a.mp3" open "talks/a.mp3". Without a folder, the uri is the asset path.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed whether setDataSource succeeds or throws.
					fd.close();
				}
			} else {
				// A downloaded copy is preferred over streaming the uri.
				String file = cachedFile(item);
				player.setDataSource(file != null ? file : item.uri);
			}
			// Preparing is announced before prepareAsync, so receivers see it before onPrepared
			// reports Playing or Paused.
			setState(PlaybackState.Preparing);
			sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));
			sendNowPlayingText(item.title);
			player.prepareAsync();
		} catch (IOException e) {
			// An asset or data source that cannot be opened ends as Stopped with an ERROR
			// broadcast.
			fail(e.getMessage());
		}
	}

	/** The downloaded file of a remote track, or null when it has none. */
	private String cachedFile(AudioItem item) {
		// The downloaded flag is not enough on its own: if the file is missing from disk, the
		// track streams from its uri instead.
		if (cacheService == null || !cacheService.isDownloaded(item.uri))
			return null;
		String path = cacheService.getStringValue(item.uri);
		return new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Stored positions are milliseconds from getCurrentPosition and go to seekTo unchanged, so
		// 42000 resumes at 42 s. Tracks that keep no position start at 0.
		int position = keepsPosition() ? cacheService.getItem(currentItem.uri).position : 0;
		if (position > 0)
			mp.seekTo(position);
		// Without focus, the prepared track waits as Paused instead of starting.
		if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			mp.start();
			// PLAYING is stored with the start position, so the cache records the track as
			// playing.
			keepPosition(CacheItem.CacheState.PLAYING, position);
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Played to its end, the track starts from the beginning next time.
		keepPosition(CacheItem.CacheState.STOPPED, 0);
		// advance with COMPLETION decides whether another row follows. When none does, playback
		// stops.
		if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.COMPLETION))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onFocusGained() {
		// Full volume undoes any earlier ducking.
		if (player != null)
			player.setVolume(1f, 1f);
		// Only a pause caused by focus loss is undone; a pause the user chose stays in place.
		if (pausedByFocusLoss)
			resume();
	}

	@Override
	public void onFocusLost(boolean canDuck) {
		// A loss that allows ducking keeps playing at DUCK_VOLUME. Any other loss pauses a track
		// that is playing.
		if (canDuck) {
			if (player != null)
				player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else if (state == PlaybackState.Playing) {
			pause();
			// Set after pause(), because pause clears the flag itself.
			pausedByFocusLoss = true;
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// The position is read before pausing and stored with PAUSED.
			keepPosition(CacheItem.CacheState.PAUSED, player.getCurrentPosition());
			player.pause();
			setState(PlaybackState.Paused);
		}
		pausedByFocusLoss = false;
	}

	private void resume() {
		pausedByFocusLoss = false;
		// Focus is requested again, and if it is refused the track stays Paused.
		if (state == PlaybackState.Paused && focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			player.start();
			keepPosition(CacheItem.CacheState.PLAYING, player.getCurrentPosition());
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		// currentItem stays set, so hasTrack remains true after a stop.
		releasePlayer();
		pausedByFocusLoss = false;
		setState(PlaybackState.Stopped);
		sendNowPlayingText("");
	}

	private void fail(String message) {
		// Unlike stop, fail leaves the now-playing text and pausedByFocusLoss as they were.
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	/** Stops the player; a track left while it plays or is paused keeps its position. */
	private void releasePlayer() {
		if (player != null) {
			// A paused player is not playing, so Paused is checked through state. A Preparing
			// player stores nothing.
			if (player.isPlaying() || state == PlaybackState.Paused)
				keepPosition(CacheItem.CacheState.STOPPED, player.getCurrentPosition());
			player.release();
			player = null;
		}
	}

	/** A downloadable track that is not live plays on from where it was left. */
	private boolean keepsPosition() {
		// Only REMOTE tracks with a bound cache service qualify. ASSET and LIVE tracks always
		// start at 0 and store nothing.
		return cacheService != null && currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive();
	}

	/** Stores the position (ms) of such a track, with the state it plays or is left in. */
	private void keepPosition(CacheItem.CacheState next, int position) {
		if (keepsPosition())
			cacheService.putIntWithPolicy(currentItem.uri, position, next);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist carries its own copy of the state, kept equal to this one here.
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = broadcast("broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// currentItem is null before the first track and goes into the broadcast as a Parcelable.
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText(String text) {
		Intent intent = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(PREFIX + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
