/*
 * Runs playlist jobs one at a time on a worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from four string-array resources, and saving it. The result
 * lives in the static currentPlaylist, which LOAD and EXPAND replace and EXPAND and SAVE read.
 * Each step writes its status both to a field and to shared preferences, so the static getStatus
 * and is… helpers can answer from any component. Outcomes are announced by broadcasts, and
 * failures send an ERROR broadcast carrying the status name. A CANCEL intent acts at once in
 * onStartCommand on the main thread by flagging the loader and expander that the worker is using.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app759896.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759896.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275781_PlaylistManager
 extends
  IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so volatile makes the write visible. Nothing in this class clears it once
	 * set.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it to report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the saved file loads and is young enough; otherwise null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled, it returns null and
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist newPlaylist = null;

		// A fresh loader per load means a cancel only reaches the current run.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return newPlaylist;
		}

		try {
			// Taken before load, so age is measured from when loading began.
			final long now = System.currentTimeMillis();
	
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return newPlaylist;
			}

			// Example: with maxAgeMillis 60000 and a file saved 90000 ms ago, age 90000 exceeds
			// 60000 and the status becomes STALE. A timestamp in the future gives a negative age,
			// which is rejected unless maxAgeMillis is zero or less.
			final long ageMillis = now - playlistLoader.timestamp;

			// a non-positive maximum age accepts a saved playlist of any age
			if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
				newPlaylist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

			} else {

				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}
	
	/**
	 * Reads the persisted status, so callers need no service instance. Returns UNKNOWN when
	 * nothing has been stored yet. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {

			final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		Audio275781_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. An IOException from save takes the same path after its
	 * stack trace is printed.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error status and
				// broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static status getters see the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {

			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so the caller must call setStatus first. filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {

		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, so they reflect the last step any instance recorded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio275781_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio275781_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone so a write in progress is not cut off. An expander
		// that is pending or running is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {

			if (playlistLoader.isPending() || playlistLoader.isRunning()) {

				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Once stopped, onDestroy cancels whatever loader or expander is still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded before the filename check so isLoadingOrExpanding is true for the whole
				// job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading, a cancel overrides whatever status loadPlaylist recorded
				// and reports CANCELLED_LOADING.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// currentPlaylist changes only on success. Otherwise the NOT_LOADED broadcast
				// carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent newPlaylistIntent = new Intent();
						newPlaylistIntent.setAction("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;

						newPlaylistIntent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(newPlaylistIntent);
					}

				} else {
					final Intent newPlaylistIntent = new Intent();
					newPlaylistIntent.setAction("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newPlaylistIntent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
					newPlaylistIntent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newPlaylistIntent);
				}

			} else if ("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist newPlaylist;

				// A local snapshot, so a change to the static field during expansion does not
				// affect this run.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {

					final String playlistToExpandId = playlistToExpand.id;

					// The caller must supply all four array resource ids; each defaults to 0 when
					// the extra is absent.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
					// Saving follows only if the flag is set and the filename is not empty.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						newPlaylist = null;
						return;

					} else if (playlistToExpand != null) {

						final Resources resources = this.getResources();
						if (resources != null) {

							// The expander takes its id and title from the source playlist, then
							// its description, artwork, author and link.
							playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if (playlistExpander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;

								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								                              .build();

							} else {
								newPlaylist = null;
							}

						} else {
							newPlaylist = null;
						}

					} else {
						newPlaylist = null;
					}
					
					// A cancel during expand discards the built playlist and leaves
					// currentPlaylist unchanged.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}

					// On success the new playlist replaces currentPlaylist and PLAYLIST_EXPANDED
					// is sent before any save, so listeners hear of the expansion even if the save
					// fails.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							final Intent newPlaylistIntent = new Intent();
							newPlaylistIntent.setAction("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							newPlaylistIntent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							sendBroadcast(newPlaylistIntent);
						}

						if (saveAfterExpanding) {
							// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING, so the persisted status ends with the save outcome.
							savePlaylist(newPlaylist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}

				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev710560.app759896.Audio275781.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
