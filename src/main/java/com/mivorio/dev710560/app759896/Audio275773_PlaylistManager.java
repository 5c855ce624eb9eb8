/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can reach a loader or expander that onHandleIntent is
 * still busy with. Each step writes its status both to a volatile field and to shared preferences,
 * and the static readStatus helpers let other components poll it. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests read. So a load, or
 * setCurrentPlaylist, has to come before an expand or a save.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a
 * worker thread. Results and errors are reported through broadcasts, and the current status is
 * stored in the shared preferences.
 */
public class Audio275773_PlaylistManager extends IntentService {

    /**
     * Equals 86,400,000 ms and applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours

    /**
     * The status is stored under PREF_STATUS_KEY as the enum constant name, and readStatus turns
     * it back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Still passed on to super.onStartCommand and queued, but onHandleIntent ignores it once it
     * arrives there.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.CANCEL";
    /**
     * Action for loading a saved playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.LOAD";
    /**
     * Action for expanding the currently loaded playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.EXPAND";
    /**
     * Action for saving the currently loaded playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.SAVE";

    /**
     * Extra holding the path of the playlist file to load or save.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME";
    /**
     * Extra holding the maximum allowed age of a loaded saved playlist file in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra holding the status name sent with error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS";
    /**
     * Extra holding the id of the playlist concerned by a broadcast.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra holding the id of a string-array with the file paths used by an expand operation.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra holding the id of a string-array with the titles used by an expand operation.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra holding the id of a string-array with the descriptions used by an expand operation.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra holding the id of a string-array with the track types used by an expand operation.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra used in EXPAND actions to indicate if a playlist should be saved after it is expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast sent when a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast sent when a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent when a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast sent when a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast sent for errors and cancellations of load, expand and save operations.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it belongs to the process rather than to one service instance and stays after the
     * service is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand and not cleared anywhere in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so that a cancel on the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio275773_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio275773_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the stored status rather than the field, so it reflects the last setStatus call even
     * when no service instance is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is left to finish, while a pending or running load is marked cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The later checks in onHandleIntent see the cancel through the flag and through
                // the loader and expander states.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A non-positive value disables the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty path fails at once; with null, broadcastError leaves out the
            // filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes priority, so a playlist that finished loading is discarded if a
            // cancel arrived meanwhile.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist see the new
                    // playlist; the status stays FRESH from loadPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It
                // stays LOADING when the loader reported cancelled without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied once, so a later change to the static does not affect this expand.
            final Playlist loadedPlaylist = currentPlaylist;
            Playlist playlist = null;
            if (loadedPlaylist != null) {
                final String playlistId = loadedPlaylist.id;
                // A missing resource-id extra reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                // A null path passes this test, so with the save flag set savePlaylist still runs
                // and reports ERROR_SAVING for the null filename.
                final boolean saveAfterExpanding = !"".equals(savePath);
                final boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && saveAfterExpanding;
                // Checked before any work is done, so a cancel that arrived while this intent was
                // queued ends the expand early.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The local keeps one reference through the whole build, whatever
                            // later happens to the field.
                            final Playlist.PlaylistExpander activeExpander = expander;
                            // Copies the loaded playlist's metadata so the expanded playlist keeps
                            // it.
                            activeExpander.title = loadedPlaylist.title;
                            activeExpander.author = loadedPlaylist.author;
                            activeExpander.description = loadedPlaylist.description;
                            activeExpander.artwork = loadedPlaylist.artwork;
                            playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is seen here because onStartCommand also
                // cancels the expander.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored and broadcast before any save, which then moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfter) {
                        savePlaylist(playlist, savePath);
                    }
                } else {
                    // The expander produced no playlist, or getResources returned null so nothing
                    // was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no playlist loaded there is no id to report, so the error broadcast carries
                // only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again when its input is valid; a null current playlist ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an I/O error. Each
     * case except cancelled sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that a cancel from the main thread can reach this loader while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so it stays LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, with the default 86,400,000 ms, a file saved 25 hours earlier gives
                // an age of 90,000,000 and is STALE; a timestamp later than now gives a negative
                // age and is also STALE.
                final long age = now - loader.timestamp;
                // a non-positive max age accepts any saved playlist
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only after the age check has passed.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to the
     * ERROR_SAVING report below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy sees SAVING and leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error report that follows the if block.
                return;
            } catch (IOException e) {
                // An I/O failure falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError and onDestroy see the new value even
        // before the preference is written.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers set the error status first and the receiver
        // learns why the operation failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
