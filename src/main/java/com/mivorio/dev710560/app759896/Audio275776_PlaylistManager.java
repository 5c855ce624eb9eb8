/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * from a file, expanding the loaded playlist with track data from string-array resources, and
 * saving it back. Each job records its progress through updateStatus, which keeps the value in a
 * volatile field and in shared preferences, and reports the outcome as a broadcast. The static
 * loadedPlaylist links the jobs: a successful load or expansion sets it, and expand and save read
 * it, so an expand only succeeds after a load. A cancel intent is handled on the main thread in
 * onStartCommand, so it can stop a job that is still running.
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

public class Audio275776_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; its
     * name is sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;

    /**
     * Holds the playlist set by the last successful load or expansion, or null if neither has
     * happened yet.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist_) {
        loadedPlaylist = loadedPlaylist_;
    }

    /**
     * Set only by a cancel intent and never cleared in this class, so afterwards every load on
     * this instance ends as CANCELLED_LOADING, and every expand with a loaded playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
     * the running one cancelled.
     */
    private volatile PlaylistLoader fileLoader;
    /**
     * Static, so the playlist outlives a single service instance and later EXPAND and SAVE intents
     * can reach it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Names the preferences file whose "STATUS" key updateStatus writes and readStatus reads.
     */
    public static final String PREFS_NAME =
            "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_ERROR =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_STATUS =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.mivorio.dev710560.app759896.Audio275776.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio275776_PlaylistManager() {
        super("Audio275776_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

       // The cancel intent is still queued and reaches onHandleIntent, which does nothing with it.
       return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to 86400000 ms.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends as ERROR_LOADING without touching the loader.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylist(playlist, filename);
                    }
                    else {
                        // The broadcast carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent brIntent = new Intent();
                        brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        brIntent.putExtra(EXTRA_STATUS, status.name());
                        brIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(brIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Copies the static field into a local, so a change to loadedPlaylist during the
                // expansion cannot swap the source.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename gives false whatever the flag says, while a
                    // null filename with the flag true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // The return skips the result checks below, so no other status or
                        // broadcast follows.
                        return;
                    }
                    else if (playlist != null) {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // The expander may be cancelled from onStartCommand while expandPlaylist runs,
                    // and this check has priority over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpansion(expandedPlaylist);
                        // broadcastPlaylistExpansion has already made the expanded playlist the
                        // loaded one, so the file gets the same playlist receivers see.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds, and may be null; savePlaylist turns a null
                // playlist or an empty filename into ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Checks its inputs, then writes the playlist through a new PlaylistLoader. Success ends as
     * SAVED with a BROADCAST_PLAYLIST_SAVED carrying the filename, and an IOException ends as
     * ERROR_SAVING with an error broadcast.
     */
    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader is stored in fileLoader, and with the status at SAVING, onDestroy leaves it
        // running.
        fileLoader = new PlaylistLoader(playlist);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the loader was cancelled or
     * failed. The status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field so a cancel arriving during load can mark this loader cancelled.
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long age = now - fileLoader.timestamp;
                    // For example, with a maximum of 86400000 ms and a file timestamp 90000000 ms
                    // ago, the age exceeds the maximum and gives STALE with a null result. A
                    // future timestamp gives a negative age and is stale too, and a maximum of
                    // zero or less turns the check off.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!fileLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before sending, so a receiver calling getLoadedPlaylist gets
            // the new playlist; the intent itself carries only the filename.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpansion(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            // Receivers get only the id, and getLoadedPlaylist gives them the playlist itself.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Each resource id must name a string-array resource; otherwise getStringArray throws
     * Resources.NotFoundException, which nothing here catches, including for the default id 0.
     */
    private Playlist expandPlaylist(final Playlist playlist,
                   final int filesResId, final int titlesResId,
                   final int descriptionsResId, final int trackTypesResId) {
        Playlist result = null;
        final Resources res = getResources();
        if (res != null) {
            // The fields are copied from the source playlist. The string arrays come from the
            // resource ids given in the intent.
            expander = new PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                final String[] fileIds = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.link = playlist.link;
                // The playlist comes from the expander's build, with the four arrays passed in the
                // order files, titles, descriptions, track types.
                result = expander.expand(fileIds, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    /**
     * Updates the in-memory status, then persists it so static helpers such as readStatus can see
     * it from other components without a service instance.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences pstore =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pstore != null) {
            final SharedPreferences.Editor editor = pstore.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast; it blocks the caller, which is the worker thread in every call from
                // onHandleIntent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pstore = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pstore != null && pstore.contains("STATUS")) {
            String statusName = pstore.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so they report the state of the last job that ran,
     * not whether the service is alive.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

}
