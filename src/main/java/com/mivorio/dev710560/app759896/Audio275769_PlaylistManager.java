/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) one intent at a
 * time on the IntentService worker thread, and reports each outcome as a broadcast with filename,
 * playlist id or status extras. Progress goes through setStatus, which keeps an in-memory copy and
 * also persists it to SharedPreferences, so the static readStatus helpers can query it from any
 * component. The resulting playlist lives in a static field, which EXPAND and SAVE both work on,
 * so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is handled on the main thread
 * in onStartCommand and reaches a running job only through the volatile loader, expander and
 * cancelled fields.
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
 * An {@link IntentService} subclass for loading, expanding and saving audio track playlists.
 */
public class Audio275769_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by outside callers; replaced only after a successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds whichever loader last loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus, used for the STATUS extra of the
     * outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status name and returns UNKNOWN when nothing has been stored yet, so it
     * works without a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev710560.app759896.Audio275769.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while the persisted status is EXPANDING; once the job ends with EXPANDED or an
     * error status this returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    public Audio275769_PlaylistManager() {
        super("Audio275769_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
     * still running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Only the loader's state flag is set here; the load in progress on the worker
                // thread sees it, and onHandleIntent checks it after load returns.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // The superclass still queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        boolean playlistLoaded = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a playlist that loaded
                    // anyway is dropped and the failure is reported as CANCELLED_LOADING instead.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            playlistLoaded = (playlist != null);
                            if (playlistLoaded) {
                                final Intent notifLoaded = new Intent();
                                notifLoaded.setAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notifLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;

                                notifLoaded.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(notifLoaded);
                            }
                        } else {
                            // status still holds what loadPlaylist set, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            final Intent notifNotLoaded = new Intent();
                            notifNotLoaded.setAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notifNotLoaded.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
                            notifNotLoaded.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(notifNotLoaded);
                        }
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Shadows the static field; the playlist is read once so that the rest of this
                // branch works on a single snapshot.
                final Playlist currentPlaylist = Audio275769_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId =
                            intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int availabilitiesResId =
                            intent.getIntExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savePlaylistFilename =
                            intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; if saving is requested anyway,
                    // savePlaylist rejects it with ERROR_SAVING after the expand succeeds.
                    boolean savePlaylist = !"".equals(savePlaylistFilename) && intent.
                            getBooleanExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before expansion started ends the job here, so no
                    // expander is created.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field so that CANCEL and onDestroy can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(availabilitiesResId);
                                expander.key = currentPlaylist.id;
                                expander.title = currentPlaylist.title;
                                // The four arrays are passed together to the expander, and build
                                // yields a new Playlist that replaces the current one only if
                                // expansion was not cancelled.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // expander is null only when getResources returned null; playlist is then null
                    // as well, so the job ends as ERROR_EXPANDING rather than CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        playlistLoaded = (playlist != null);
                        if (playlistLoaded) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                final Intent notifLoaded = new Intent();
                                notifLoaded.setAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio275769_PlaylistManager.currentPlaylist = playlist;

                                notifLoaded.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                sendBroadcast(notifLoaded);
                            }
                            // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                            // that broadcast before PLAYLIST_SAVED or a save error.
                            if (savePlaylist) {
                                savePlaylist(playlist, savePlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist sends the error with neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist, so a SAVE with no earlier LOAD or EXPAND ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancels only work that is running or pending; the loader is left alone while the status is
     * SAVING, because savePlaylist reuses the loader field for the save.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the ERROR broadcast with the current status name; a null filename or id leaves that
     * extra out, so receivers must allow for its absence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notifError = new Intent();
        notifError.setAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.ERROR");
        notifError.addCategory(Intent.CATEGORY_DEFAULT);
        notifError.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            notifError.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            notifError.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notifError);
    }

    /**
     * commit writes synchronously, so a readStatus call right after this returns already sees the
     * new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev710560.app759896.Audio275769.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the loaded file is fresh; in every other case it returns null
     * and setStatus records the reason. Example: maxAge 86400000 and a file written two hours
     * earlier gives ageOfFile 7200000, which is fresh; a timestamp later than now gives a negative
     * age, which counts as stale unless maxAge is non-positive.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // file's age.
                long upToDateMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageOfFile = upToDateMilliSecs - loader.timestamp;
                    // a non-positive max age accepts any cached file
                    boolean fresh = (maxAge <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAge));
                    if (fresh) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * On success, status goes SAVING then SAVED and PLAYLIST_SAVED carries the filename. A null
     * playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so after an expand-and-save or a SAVE the field refers to
            // this saving loader, not to the last loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent notifLoaded = new Intent();
                    notifLoaded.setAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notifLoaded.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(notifLoaded);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
