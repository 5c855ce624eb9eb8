/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read and replace through
 * the package-level accessors. Each step records a PlaylistStatus in a volatile field and in
 * shared preferences, so the static status helpers can answer from any context. Each step ends
 * with a broadcast: loaded, not loaded, expanded, saved or error. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander so that the
 * worker's checks after load or expand see it. EXPAND works on whatever playlist an earlier LOAD
 * or setCurrentPlaylist left in place, and can go on to save the result.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275766_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller. It is set only after a successful load or expand, or
     * through setCurrentPlaylist, and is never cleared here.
     */
    private static Playlist                         currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker thread, hence
     * volatile. Nothing in this instance resets it.
     */
    private volatile boolean                        cancelled;
    /**
     * Together with loader, holds the job in progress so that onStartCommand and onDestroy,
     * running on the main thread, can cancel it. Each load or save replaces loader.
     */
    private volatile Playlist.PlaylistExpander      expander;
    private volatile Playlist.PlaylistLoader        loader;
    /**
     * Mirrors the last value written by setStatus. readStatus returns the persisted copy, not this
     * field.
     */
    private volatile PlaylistStatus                 status = com.mivorio.dev710560.app759896.PlaylistStatus.UNKNOWN;

    public Audio275766_PlaylistManager() {
        super("Audio275766_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed files; status records which,
     * except cancel, which leaves it as the caller set it. A maxAgeMillisecs of zero or less
     * disables the age check.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            long current = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load reaches neither branch. onHandleIntent then detects the cancel
            // through loader.isCancelled().
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = current - loader.timestamp;
                // Age is measured from the time taken before loading, so a slow read does not add
                // to it. Example: a timestamp 1,000 ms before current with a limit of 86,400,000
                // passes as FRESH. A timestamp later than current gives a negative age and counts
                // as STALE.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.FRESH);
                }
            } else if (loader.isFailed()) {
                setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex) {
            setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Callable from any component. It returns UNKNOWN until setStatus has stored something, and
     * valueOf maps the stored enum name back to its constant.
     */
    static  PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = com.mivorio.dev710560.app759896.PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loader is replaced with one built from the playlist, so onDestroy can see this job. Because
     * status is SAVING by then, onDestroy leaves the save running instead of cancelling it.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        if(thePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(thePlaylist);
        if(loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(com.mivorio.dev710560.app759896.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager", 0);
        if(sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if(edit!= null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set the failure status before
     * calling this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These helpers reflect the last persisted status, which stays in preferences after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == com.mivorio.dev710560.app759896.PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == com.mivorio.dev710560.app759896.PlaylistStatus.LOADING || status == com.mivorio.dev710560.app759896.PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == com.mivorio.dev710560.app759896.PlaylistStatus.SAVING || status == com.mivorio.dev710560.app759896.PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked CANCELLED, and
        // a pending or running expand is cancelled.
        if(status != com.mivorio.dev710560.app759896.PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        } else {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.LOAD".equals(action)) {
                Playlist thePlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 0x5265c00 ms (86,400,000).
                // Zero or less turns the age check off.
                long MaxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename != null && !"".equals(filename)) {
                    thePlaylist = loadFromFile(filename, MaxAgeMillisecs);
                    // Any of the three cancel signals aborts with CANCELLED_LOADING, even if a
                    // playlist was read, and the current playlist stays unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    if (thePlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        return;
                    }
                    if (thePlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Only a fresh, uncancelled load replaces the shared playlist.
                        currentPlaylist = thePlaylist;
                        broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any file
                    // access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if ("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist thePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in place, from a LOAD or from
                // setCurrentPlaylist.
                Playlist source = currentPlaylist;
                if(source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveIfExpanded = "".equals(filename)? false: intent.getBooleanExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches a cancel that arrived before the expand started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and title from the source, then copies
                            // description, artwork, author and link, so the expanded playlist
                            // keeps the source's metadata.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String types[] = res.getStringArray(typesResId);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlistexpander.description = source.description;
                                playlistexpander.artwork = source.artwork;
                                playlistexpander.author = source.author;
                                playlistexpander.link = source.link;
                                thePlaylist = playlistexpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expansion throws away the result and keeps the old playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (thePlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = thePlaylist;
                            broadcast.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
                            // The expanded broadcast goes out before the optional save. A failed
                            // save is then reported through its own error broadcast, while
                            // currentPlaylist already holds the expansion.
                            sendBroadcast(broadcast);
                            if(saveIfExpanded)
                                savePlaylist(thePlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            } else if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. A null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            } else if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel was already handled in onStartCommand. The queued copy reaches this
                // point only afterwards and does nothing.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if(intent != null) {
            action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the cancel reaches a
            // job already running on the worker thread instead of waiting behind it.
            if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
