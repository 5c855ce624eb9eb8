package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app759896.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759896.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app759896.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the worker thread. Results go out as
 * broadcasts, and the status is written to shared preferences so other components can read it
 * through the static getters.
 */
public class Audio275771_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String TAG = "Audio275771_PlaylistManager";
	private static final String PREFERENCES_TAG = "com.mivorio.dev710560.app759896.Audio275771.PlaylistManager";
	private static final String PREFS_ENTRY_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000;   // one day in milliSeconds
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * Broadcasts carry only the filename or id, and receivers fetch the playlist through
	 * getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	/**
	 * No-arg constructor, passing the worker thread name to the superclass.
	 */
	public Audio275771_PlaylistManager()
	{
		super(TAG);
	}
	/**
	 * Returns the cached playlist.
	 *
	 * @return the last playlist cached after loading or expanding
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	/**
	 * Returns the Playlist with the specified name, but only if the specified Playlist can be
	 * found and is not older than the specified maxAge (expressed in milliseconds). A playlist
	 * with maxAge zero or negative is considered to be of unlimited age, and will always be
	 * deemed eligible to be returned if successfully loaded.
	 *
	 * @param filename
	 * the file path for the playlist to load
	 * @param maxAge
	 * the oldest playlist age (expressed in milliseconds) to return (an age of zero or a
	 * negative age is assumed to be unlimited, and will therefore always be returned)
	 * @return the loaded playlist, or null if it could not be loaded or if it is older
	 * than the specified maxAge
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age example: a timestamp 3600000 ms before now with the default maxAge gives age
				// 3600000, which is fresh. A timestamp in the future gives a negative age, which
				// counts as stale unless maxAge <= 0.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, so LOADING from
				// onHandleIntent remains. A failed load returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = (now - loader.timestamp);
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Gets the current playlist loading status.
	 *
	 * @return the most recent playlist loading status
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_ENTRY_STATUS))
		{
			// The stored string must name an existing constant, or valueOf throws
			// IllegalArgumentException. Renaming a PlaylistStatus constant breaks any value
			// already stored.
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREFS_ENTRY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Caches a reference to a playlist. Once cached, the playlist can be retrieved via
	 * {@link #getLoadedPlaylist()}
	 *
	 * @param loadedPlaylist
	 * a reference to the playlist to be cached
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio275771_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	/**
	 * Saves the specified playlist under the specified filename.
	 *
	 * @param playlist
	 * the playlist to save
	 * @param filename
	 * the file path for the playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Saves the current playlist status
	 *
	 * @param status
	 * the current playlist status to be saved
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously, so getStatus() in other components sees the new value
		// before any broadcast that follows is sent.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_ENTRY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Broadcasts BROADCAST_ERROR, using the specified filename and/ or playlist ID if non-null.
	 *
	 * @param filename
	 * the filename to broadcast (ignored if null)
	 * @param playlist_id
	 * the playlist ID to broadcast (ignored if null)
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(intent);
	}
	/**
	 * These read the persisted status, so they work from any component without holding a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Loads are stopped by marking the loader cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename = null;
			long maxAge = DEFAULT_MAX_AGE;
			int files_res_id = 0;
			int titles_res_id = 0;
			int descriptions_res_id = 0;
			int track_types_res_id = 0;
			String playlist_id = null;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel arrived is discarded.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist is cached locally rather than put into the broadcast
							loadedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING after a quiet cancel.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					playlist_id = playlist.id;
					Playlist expandedPlaylist = null;
					// All four extras are needed. A missing one leaves 0, which getStringArray
					// rejects with Resources.NotFoundException.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean expandAndSave = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A cancel arriving during expand() takes priority over any result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist is cached locally rather than put into the broadcast
							loadedPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(resultIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves
						// through SAVING to SAVED or ERROR_SAVING.
						if (expandAndSave)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no playlist cached, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect while the worker is busy. The CANCEL
		// intent is still queued and does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf() with no id stops the service even with intents still queued.
			stopSelf();
		}
		// The super call queues the intent for onHandleIntent. Without it no action would be
		// handled.
		return super.onStartCommand(intent, flags, startId);
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
}
