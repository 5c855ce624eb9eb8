/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared by every caller in the process.
 * onHandleIntent sends each action to loadPlaylist, to an inline expand step or to savePlaylist.
 * Each step reports progress through setStatus, which also writes the status to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks work from any context.
 * Results go out as broadcasts carrying FILENAME, STATUS or PLAYLIST_ID extras. CANCEL intents are
 * also seen in onStartCommand on the calling thread before they are queued, so they can stop a
 * loader or expander that is still running.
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
import com.mivorio.dev710560.app759896.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275768_PlaylistManager extends IntentService {
    /**
     * Every broadcast built below also adds CATEGORY_DEFAULT. ERROR always carries a STATUS extra,
     * plus FILENAME or PLAYLIST_ID when they are known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The currently loaded Playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the calling thread and read on the worker thread, hence
     * volatile. Nothing resets it, so any LOAD or EXPAND handled later by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This is the PlaylistExpander used to handle the ACTION_EXPAND
     * service requests.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * This is the PlaylistLoader used to load the main playlist with the
     * ACTION_LOAD service requests, or to save the playlist with the
     * ACTION_SAVE request.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Status is also saved in preferences for use by other classes that may
     * need to know the PlaylistManager's status.
     * For example, others may want to know if the PL is EXPANDING or SAVING or LOADING.
     */
    private volatile PlaylistStatus status;
    
    public Audio275768_PlaylistManager() {
        super("Audio275768_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; preferences are untouched until the first
        // setStatus, so getStatus can still return a value left by an earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns the currently loaded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Written on the worker thread only after a successful LOAD or EXPAND, and read with no
        // synchronization.
        return currentPlaylist;
    }
    
    /**
     * Loads the specified filename as a playlist and returns it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null in every case except success, and FRESH is the only status set alongside a
        // non-null result. A cancelled but not failed load sets no status, so LOADING from
        // onHandleIntent stays in place.
        Playlist ret = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }
                
                // With the default maxAge of 86,400,000 ms, a file stamped 25 hours earlier gives
                // diff 90,000,000, which is STALE, and null is returned. A timestamp later than
                // now gives a negative diff and is stale too, while maxAge of 0 or less turns the
                // check off.
                long diff = now - playlistLoader.timestamp;
                // don't load if too old
                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    ret = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (final FileNotFoundException fnfe) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass; in the other order it would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    
    /**
     * Reads the manager status saved in preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant, since valueOf
            // throws IllegalArgumentException otherwise.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    
    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves playlist to filename.
     * If playlist or filename are null or filename is empty or there is an IOException
     * then the status will be ERROR_SAVING and this method will
     * broadcast an error Intent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING has to be set before this
            // call.
            broadcastError(filename, null);
            return;
        }
        
        // This runs even when called from EXPAND, so the status moves from EXPANDED to SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // Replacing the field lets a CANCEL reach this loader. onDestroy leaves it alone while the
        // status is SAVING.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls getStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            
            // broadcast Intent to say Playlist saved
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets status to status and also saves that status to preferences.
     */
    private void setStatus(final PlaylistStatus _status) {
        // The field is set first, so broadcastError reports the new status even if the preferences
        // step returns early.
        status = _status;
        
        // also write status to preferences
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit == null) {
            return;
        }
        prefsEdit.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, and the status is in place before any
        // broadcast that follows.
        prefsEdit.commit();
    }
    
    /**
     * Broadcasts an Intent to say an error occurred.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * Returns true if the PlaylistManager is currently expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status, not a live instance. onDestroy writes no status,
        // so the last value remains after the service stops.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the PlaylistManager is currently loading or expanding.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading here and saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the PlaylistManager is currently saving or expanding.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Cancels unfinished work when the service is destroyed. The loader is skipped while the
     * status is SAVING, so a save in progress is not cancelled.
     */
    @Override
    public void onDestroy() {
        // If still loading, cancel that
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = LoadState.CANCELLED;
        }
        
        // If still expanding, cancel that
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            // A null intent is ignored and the status is left unchanged.
            return;
        }
        final String intentAction = intent.getAction();
        
        if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.LOAD".equals(intentAction)) {
            // LOADING is set before the filename is checked, so the status reflects the request at
            // once.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
            // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
            final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Cancellation can come from three places: the service flag, a loader whose state was
            // set to CANCELLED, or a cancelled expander. It takes priority over the outcome of
            // loadPlaylist, so even a playlist that was loaded is dropped.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // STATUS here is STALE, NOT_FOUND or ERROR_LOADING. It is also ERROR_LOADING when open
            // failed without an exception.
            if (playlist == null) {
                // broadcast Intent to say couldn't load Playlist
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            }
            
            if (playlist != null) {
                // broadcast Intent to say Playlist loaded
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success; a failed load keeps the previous
                // playlist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        } else if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.EXPAND".equals(intentAction)) {
            // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or a
            // setCurrentPlaylist call.
            setStatus(PlaylistStatus.EXPANDING);
            
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured here so the error broadcasts below can include it.
            final String id = playlist.id;
            
            // get more info from intent
            final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
            // A missing FILENAME extra gives null, and !"".equals(null) is true. So with
            // SAVE_AFTER_EXPANDING true, saveAfterInit is true, and savePlaylist then sets
            // ERROR_SAVING and broadcasts an error.
            final boolean saveAfterInit = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            Playlist ret = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res == null) {
                    // no resources to expand from
                } else {
                    // The expander is stored in the field before expand runs, so onStartCommand or
                    // onDestroy can cancel it mid-way.
                    playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId),
                                titles = res.getStringArray(titlesResId),
                                descriptions = res.getStringArray(descResId),
                                trackTypes = res.getStringArray(trackTypesResId);
                        // The id and title go in through the constructor; the other playlist
                        // details are copied here so the expanded playlist keeps them.
                        playlistExpander.author = playlist.author;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.link = playlist.link;
                        playlistExpander.description = playlist.description;
                        ret = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                // playlist is never null here
            }
            
            // Cancellation is checked before the result, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (ret == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            } else {
                // EXPANDED is set and broadcast before any save, so receivers get
                // PLAYLIST_EXPANDED before the PLAYLIST_SAVED or error broadcast from
                // savePlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                if (ret != null) {
                    // broadcast Intent to say Playlist expanded
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = ret;
                    broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", ret.id);
                    sendBroadcast(broadcast);
                }
                if (saveAfterInit) {
                    savePlaylist(ret, filename);
                }
            }
        } else if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.SAVE".equals(intentAction)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
            // missing or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.CANCEL".equals(intentAction)) {
            // do nothing
        }
    }
    
    /**
     * Runs on the calling thread for every start request, before super queues the intent, so
     * CANCEL takes effect while the worker is still busy. The CANCEL intent is still queued
     * afterwards and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            // If still loading, cancel that
            if (playlistLoader != null) {
                playlistLoader.state = LoadState.CANCELLED;
            }
            
            // If still expanding, cancel that
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            // stopSelf with no start id asks the whole service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
