/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. A load reads a named file and rejects it when
 * it is older than a maximum age. An expand builds a new playlist from the currently loaded one
 * plus four string-array resources. A save writes the loaded playlist to a file. Results live in
 * the static loadedPlaylist, progress is stored as a status name in shared preferences so other
 * components can poll it through readStatus and the is* helpers, and each outcome is announced by
 * a broadcast. A cancel is handled on the main thread in onStartCommand so it can reach work
 * already running.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275774_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save; onStartCommand and onDestroy change its state from the
	 * main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander for the current expand request, cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a CANCEL action arrives and never cleared on this instance, so any later LOAD or
	 * EXPAND it handles reports as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Last status set by this instance, kept in step with the persisted copy by setStatus and read
	 * by onDestroy and by the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance; a successful LOAD or EXPAND replaces
	 * it, and SAVE and EXPAND read it.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. On a
	 * cancelled load the status is left as the caller set it; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file is not counted in its age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// stop processing
					return playlist;
				}
				final long age = now - playlistFile.timestamp;
				// do not load older than...
				if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (final FileNotFoundException e) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING; this catch must stay
				// ahead of the IOException one because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status written by setStatus from the same preferences file and gives UNKNOWN when
	 * none has been written; valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// convert String value
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Lets other classes replace the playlist that SAVE and EXPAND work on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio275774_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException from save all end in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Cleared only after save returns without throwing, so the failure branch below
				// covers both bad arguments and write errors.
				failed = false;

				// announce data is ready
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the persisted copy together; commit blocks until the write completes,
	 * so readStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so each caller sets the failure status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String srcId) {
		// commit the change of state
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			// for noting which file caused a problem
			broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
		}
		if (srcId != null) {
			// for noting which playlist caused a problem
			broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", srcId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * IntentService takes a name for its worker thread; the class's simple name is used.
	 */
	public Audio275774_PlaylistManager() {
		super(Audio275774_PlaylistManager.class.getSimpleName());
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// give a chance to finish saving...
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isRunning() || playlistFile.isPending())) {
			// The loader is marked cancelled only while a load is running or pending and the
			// status is not SAVING; this is the same state change a CANCEL action makes.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; CANCEL needs no work here because onStartCommand acted on it
		// when it arrived.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day; sending 0 or less accepts a
				// file of any age.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Any cancel source (the flag, the loader's state, or an expander left over
					// from an earlier EXPAND) makes the outcome CANCELLED_LOADING, even when a
					// playlist was read.
					if (!(cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
						// load done -- commit the change of state

						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers can fetch it at once through getLoadedPlaylist.
								loadedPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// announce data is *NOT* ready
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE or
							// NOT_FOUND as set by loadPlaylist.
							broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.action.EXPAND".equals(action)) {
				// The resource ids default to 0 when their extras are absent; with no loaded
				// source playlist the request fails with ERROR_EXPANDING and no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist src = loadedPlaylist;
				if (src != null) {
					final String srcId = src.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");

					// A save after the expand needs the SAVE_AFTER_EXPANDING extra and a filename
					// that is not empty; a null filename passes this check and then ends in
					// ERROR_SAVING inside savePlaylist.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					if (cancelRequested) {
						// do not do anything...  report as if unable to expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else {
						// src is loaded and not null
						// see how far we get...
						if (src != null) {
							final Resources res = getResources();
							if (res != null) {

								// The new playlist keeps the source's id and title, and the lines
								// below copy its description, link, artwork and author, so only
								// the tracks come from the resources.
								expander = new Playlist.PlaylistExpander(src.id, src.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descs = res.getStringArray(descsResId);
									final String[] types = res.getStringArray(trackTypesResId);

									// copy baseline information
									expander.description = src.description;
									expander.link = src.link;
									expander.artwork = src.artwork;
									expander.author = src.author;

									expanded = expander.expand(files, titles, descs, types).build();
								}
							}

						}
					}

					// expand attempted -- commit the change of state
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expanded != null) {
								// announce data is ready
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast and before any save, so a later
								// SAVE action writes the expanded version.
								loadedPlaylist = expanded;
								broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcast);
							}

							// The save runs after EXPANDED is announced, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
				// loaded or the filename is null or empty.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing (see onStartCommand)
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach a load or expand already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app759896.Audio275774.PlaylistManager.action.CANCEL".equals(action)) {
				// get us out of expand and load quickly
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels a loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
