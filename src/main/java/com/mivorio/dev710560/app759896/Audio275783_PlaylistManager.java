/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * outcome by broadcast. onHandleIntent dispatches on the action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age; expand rebuilds the shared current playlist from
 * four string-array resources through Playlist.PlaylistExpander and can then save it; save writes
 * the current playlist. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers.
 * Expand and save work on the static currentPlaylist, so a load or setCurrentPlaylist must come
 * first.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275783_PlaylistManager extends IntentService {

	/**
	 * Names the SharedPreferences file that holds the status, so readStatus can see it after this
	 * service instance is gone.
	 */
	public static final String PREFS_FILE = "com.mivorio.dev710560.app759896.Audio275783.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_STATUS_KEY = "STATUS";  //$NON-NLS-1$
	
    public static final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL =
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	public static final String INTENT_EXTRA_FILES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_TITLES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	
	public static final String INTENT_EXTRA_FILENAME =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$	
	public static final String INTENT_EXTRA_STATUS =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS"; //$NON-NLS-1$	    
	public static final String INTENT_EXTRA_PLAYLIST_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$	    
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	
	/**
	 * Shared by every instance of the service. A successful load or expand sets it, and so does
	 * setCurrentPlaylist. While it is null, expand reports ERROR_EXPANDING and save reports
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy runs on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand writes this, and only to true, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader of the current load or save; cancel and onDestroy set its state to CANCELLED to
	 * stop a load.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. Cancel
	 * leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The clock is read before the load, so age means time since the file's timestamp
				// as of the request. With the default one-day maxAge of 86,400,000 and a timestamp
				// 90,000,000 ms earlier, age exceeds maxAge, so the result is STALE and null is
				// returned. A maxAge of zero or less skips the age check, and a future timestamp
				// gives a negative age, which counts as stale.
				long currentTimeMillis = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					long age = (currentTimeMillis - this.store.timestamp);
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast; only success returns early and avoids both.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					this.store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREFS_FILE, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS_KEY, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers must call setStatus before this to
	 * report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFS_STATUS_KEY)) {
				status = Enum.valueOf(PlaylistStatus.class, sp.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each of these predicates reads the persisted status, not an instance field, so it works from
	 * any component with a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio275783_PlaylistManager() {
		super("Audio275783_PlaylistManager"); //$NON-NLS-1$
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander that onHandleIntent is still running. stopSelf() with no start id then stops the
	 * service, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;			
				if (this.store != null) {
					// cancels loading
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					// cancels expanding
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The check uses the status field, so a loader that is saving keeps running while a load
		// in progress is stopped.
		if (this.status != PlaylistStatus.SAVING && this.store != null &&
		(this.store.isRunning() || this.store.isPending())) {
			// Cancel loading, but don't cancel saving
			this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null &&
		(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// With no extra, maxAge defaults to 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns and wins even if a
					// playlist was read, so currentPlaylist stays unchanged.
					if (cancelled || this.store != null && this.store.isCancelled() ||
					this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) { 
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that react to it already see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra carries the cause that loadPlaylist set: NOT_FOUND,
							// STALE or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						} 
					} 
				} 
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is kept before playlist is reassigned, so the later error broadcasts
					// still name the original playlist.
					String playlistId = playlist.id;
					// Missing resource-id extras default to 0.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// enables saving, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = 
							(!"".equals(filename) && intent.getBooleanExtra(Audio275783_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, false)); //$NON-NLS-1$
					// When a cancel arrived before expansion, the method returns early, leaves
					// currentPlaylist untouched and skips the status checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						Resources resources = this.getResources();
						if (resources != null) { 
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								// Copy in the data from the playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts empty, so the playlist's own fields are copied
								// over and the expanded playlist keeps them.
								this.expander.description = playlist.description;
								this.expander.link = playlist.link;
								this.expander.artwork = playlist.artwork;
								this.expander.author = playlist.author;
								// The expander takes the four arrays as parallel inputs, and
								// build() produces a new Playlist that replaces the local
								// reference.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} 
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING whatever expand returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist becomes the expanded one, so a later
							// ACTION_SAVE_PLAYLIST writes it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is persisted before savePlaylist checks its arguments, so
				// isSavingOrExpanding reports true briefly even for a save that will fail.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		} 
	}
}
