/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread and reports each
 * outcome as a broadcast intent. Every status change goes both to a volatile field and to private
 * shared preferences, so other components can read it through getStatus and the is* helpers
 * without a service instance. A successful load or expansion is stored in the static
 * currentPlaylist, and ACTION_SAVE and ACTION_EXPAND work on that stored value, so one of those
 * must have succeeded first. ACTION_CANCEL is handled on the main thread in onStartCommand: it
 * sets a flag and cancels the current loader or expander, and onHandleIntent checks these after
 * its work returns.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275777_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the status; setStatus writes it and
	 * getStatus reads it, so both must use this same name.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance within the process; it is only assigned
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist () {return currentPlaylist;}
	static void setCurrentPlaylist (Playlist playlist) {currentPlaylist = playlist;}

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		// status is also kept in shared preferences so other components can query it
		final SharedPreferences prefs = getSharedPreferences(Audio275777_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_PREFERENCE_KEY, status.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows a status change is sent.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; the stored text always comes from
	 * status.name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio275777_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static final String BROADCAST_PLAYLIST_LOADED           = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED            = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED         = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR                     = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_FILENAME             = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_STATUS               = "com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID                   = "com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_LOAD                         = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE                         = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND                       = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL                       = "com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS    = "com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID         = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID        = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID  = "com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID   = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Set by ACTION_CANCEL and never cleared in this class; the worker thread checks it after a
	 * load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that the main thread can cancel whatever the worker thread is currently
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio275777_PlaylistManager ()
	{
		super("Audio275777_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; a pending or running load is marked cancelled by
		// writing its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel must act here because onHandleIntent only sees intents in queue order, behind
			// the work being cancelled; the intent is still queued by super but matches no branch
			// there.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// 86400000 ms is 24 hours, the default freshness limit when the caller gives none.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					playlist = loadPlaylistFile(filename, maxAgeMillis);
					// A playlist that loaded but was cancelled meanwhile is discarded and
					// currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast loaded event 
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							sendBroadcast(result);
						}
					} else {
						// No playlist and no cancellation: the status set by loadPlaylistFile
						// (STALE, NOT_FOUND or ERROR_LOADING) goes out as an extra so receivers
						// can tell the cases apart.
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						sendBroadcast(result);
					}
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist template = currentPlaylist;
				if (template != null)
				{
					Playlist expandedPlaylist = null;
					final String playlistId = template.id;
					// Each resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// An empty filename disables the save, but a null filename passes this test
					// and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any expander is created, so currentPlaylist keeps the
					// template.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null)
					{
						// expand resource and broadcast events and set status
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expanding so an ACTION_CANCEL arriving
							// meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null)
							{
								// get resource arrays for files, titles, descriptions and track types, and copy from template
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// Copies metadata so the expanded playlist keeps the template's
								// description, artwork, author and link.
								playlistExpander.description = template.description;
								playlistExpander.artwork = template.artwork;
								playlistExpander.author = template.author;
								playlistExpander.link = template.link;
								expandedPlaylist = playlistExpander
								 .expand(files, titles, descriptions, trackTypes)
								 .build();
							}
						}
					}
					// Cancellation is tested before the null check, so a cancelled expansion
					// reports CANCELLED_EXPANDING whatever build returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							// broadcast expanded event
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(result);
						} 
						// Saving after the EXPANDED broadcast moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				} else {
						// No current playlist to expand, so the error broadcast carries neither
						// filename nor playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the data is fresh;
	 * in every other case it returns null and leaves a status behind. With maxAgeMillis at or
	 * below 0 the age check is skipped.
	 */
	private Playlist loadPlaylistFile (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before loading, so the time the load takes does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is busy, no status is set here and the status stays LOADING. A
				// failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: a 24-hour limit of 86400000 and a timestamp 25 hours old give age
					// 90000000, which exceeds the limit, so STALE; a timestamp in the future gives
					// a negative age and is stale too.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy's status check is what keeps a save from
			// being marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast saved event 
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					sendBroadcast(result);
				} catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the current status name so receivers learn which failure happened; filename and id are
	 * added only when present.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(result);
	}

	/**
	 * These helpers read the stored status, so they reflect the last value committed by any
	 * instance of the service.
	 */
	static boolean isExpanding (ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
