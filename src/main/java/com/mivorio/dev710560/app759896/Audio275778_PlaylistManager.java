/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through broadcasts with the default category. Progress goes both to a per-instance
 * status field and, synchronously, to private shared preferences, so other components can poll it
 * through the static status checks without holding this service. A successful load or expand
 * replaces the static current playlist, which a later expand or save then reads, so those need a
 * load (or setCurrentPlaylist) first. Cancel requests bypass the queue and flag the loader and
 * expander in flight.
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

/**
 * Loads, expands and saves playlists in the background.
 */

public class Audio275778_PlaylistManager extends IntentService {

    /**
     * TAG doubles as the name of the shared-preferences file that holds the persisted status.
     */
    private static final String TAG = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance in the process; replaced only after a successful load or expand, or
     * through setCurrentPlaylist, and left as it was on failure.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before sending those.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced per request and kept here so onStartCommand and onDestroy, which run on the main
	 * thread, can cancel whichever one is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel request sets it, it stays set for the life of this instance, so a later expand
	 * on the same instance ends as cancelled before it starts.
	 */
	private volatile boolean cancelled;
		
	public Audio275778_PlaylistManager() {
		super("Audio275778_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. If the loader
	 * only reports cancelled, the status stays LOADING; if it reports failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                	// cancelled or failed
                	if(loader.isFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                } else {
					// A non-positive maximum age turns the freshness check off. Example: with the
					// one-day default and a timestamp 25 hours old, age is 90000000 ms, above
					// 86400000, so the status becomes STALE and null is returned; a timestamp in
					// the future gives a negative age and is stale too.
					if (maxAgeMilliSecs > 0) {
						long age = now - loader.timestamp;
						if(age < 0 || age > maxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
							return pl;
						}
					}
                	pl = loader.createPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                }
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
	            ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return pl;
	}

	/**
	 * Reads the status persisted by setStatus from any instance; UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast, the same as a write that throws.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to write it, replacing any loader left
			// from an earlier load.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ioe) {
		            ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

		if(saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);					
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status plus whichever of filename and playlist id are non-null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);			
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(i);							
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader still pending or running is marked cancelled as the service goes away, except
    	// during a save, when the loader is writing and is left alone.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which handles queued intents one after another,
        // so at most one load, expand or save runs at a time per instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        		Playlist pl = null;
            	if(filename != null && !"".equals(filename)) {
            		pl = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result, so a cancel that arrives after a
                	// playlist was built still reports CANCELLED_LOADING and leaves the current
                	// playlist unchanged.
                	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	} else if (pl != null) {
                		if(pl != null) {
    			            Intent i = new Intent();
    			            i.setAction(BROADCAST_PLAYLIST_LOADED);
    			            i.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = pl;
    			            i.putExtra(EXTRA_FILENAME, filename);
    			            sendBroadcast(i);					
                		}
                	} else {
    		            // Null without cancellation means STALE, NOT_FOUND or ERROR_LOADING, which
    		            // the status extra carries to receivers.
    		            Intent i = new Intent();
    		            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		            i.addCategory(Intent.CATEGORY_DEFAULT);
    		            i.putExtra(EXTRA_STATUS, status.name());
    		            i.putExtra(EXTRA_FILENAME, filename);
    		            sendBroadcast(i);					
                	}
            	} else {
                    // A missing or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = null;
            	// Snapshot so the whole expansion works on one playlist even if the static field
            	// is swapped meanwhile.
            	final Playlist current = currentPlaylist;
            	if(current != null) {
            		final String playlistId = current.id;
                    // Each id names a string array resource; the four arrays go together to the
                    // expander, whose build result becomes the expanded playlist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename with the flag set reaches savePlaylist, which rejects it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {                    	
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
	                    if(current != null) {
	                        Resources res = getResources();
	                        if (res != null) {
	                            // The expander gets the current playlist's id and title, and below
	                            // its description, artwork, author and link, so the expanded
	                            // playlist keeps the original's metadata.
	                            expander = new Playlist.PlaylistExpander(current.id, current.title);
	                            if(expander != null) {
		                            final String[] files = res.getStringArray(filesResId);
		                            final String[] titles = res.getStringArray(titlesResId);
		                            final String[] descs = res.getStringArray(descsResId);
		                            final String[] types = res.getStringArray(typesResId);		                            
		                            Playlist.PlaylistExpander exp = expander;
		                            exp.description = current.description;
		                            exp.artwork = current.artwork;
		                            exp.author = current.author;
		                            exp.link = current.link;
		                            pl = exp.expand(files, titles, descs, types).build();
	                            }
	                        }
	                    }
                	}
                	// As with loading, a cancel seen on the expander wins over a built playlist.
                	if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	} else if (pl != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if(pl != null) {
    			            Intent i = new Intent();
    			            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			            i.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = pl;
    			            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    			            sendBroadcast(i);					
                		}
	                	// Saving comes after the expanded broadcast, so receivers hear EXPANDED
	                	// before SAVED or the saving error.
	                	if(saveAfterExpanding) {
	                		savePlaylist(pl, filename);
	                	}
                	} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
            	} else {
                    // Without a current playlist there is no id to report, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the static current playlist as it stands when this request reaches the
            	// worker, so a save queued behind an expand writes the expanded playlist.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * at once instead of waiting behind the running request; the cancel intent still reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if(expander != null) {
            		expander.cancel();
            	}
            	// Stopping leads to onDestroy, which again cancels whatever loader or expander is
            	// still pending or running.
            	stopSelf();
            }
        }        
    	return super.onStartCommand(intent, flags, startId);
	}
}
