/*
 * Loads a saved playlist from a file, expands it with track lists taken from string-array
 * resources, and saves it back, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents
 * run one at a time on the IntentService worker thread through onHandleIntent. Cancel intents are
 * caught earlier in onStartCommand on the main thread, so they can flag a load or expansion that
 * is already running. The current playlist lives in a static field shared by the worker and by
 * callers of getLoadedPlaylist and setLoadedPlaylist. Each step writes its PlaylistStatus both to
 * a field and to shared preferences, so other components can follow progress through the static
 * status helpers.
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
 * IntentService handles queued intents in arrival order, so an EXPAND sent after a LOAD sees the
 * playlist that the load stored.
 */
public class Audio275767_PlaylistManager extends IntentService {
    static final String PACKAGE_NAME = "com.mivorio.dev710560.app759896";
    static final String PLAYLIST_MANAGER_PKG = "com.mivorio.dev710560.app759896.Audio275767.PlaylistManager";

    static final String ACTION_LOAD = PLAYLIST_MANAGER_PKG + ".action.LOAD";
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_PKG + ".action.EXPAND";
    static final String ACTION_SAVE = PLAYLIST_MANAGER_PKG + ".action.SAVE";
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_PKG + ".action.CANCEL";

    static final String PLAYLIST_LOADED_BCAST = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BCAST = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BCAST = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BCAST = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_SAVED";
    static final String ERROR_BCAST = PLAYLIST_MANAGER_PKG + ".broadcast.ERROR";
    
    /**
     * EXPAND reads the four resource-id extras, and each defaults to 0 when it is absent.
     */
    static final String EXTRA_FILE_NAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISEC = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while the worker thread replaces them; every load or save creates a new loader, so a cancel
     * reaches only the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * The field is static, so the playlist stays reachable after this service instance stops when
     * its queue drains.
     */
    private static Playlist loadedPlaylist;
    /**
     * Broadcasts read this copy of the status, while getStatus reads the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275767_PlaylistManager() {
        super("Audio275767_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread ahead of the queue, so a cancel can reach work the worker
        // is busy with; the cancel intent is still queued through super, where onHandleIntent does
        // nothing with it.
        if (intent != null && Audio275767_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // loadPlaylist checks isCancelled() after load returns, and builds no playlist
                // when it is true.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service means intents still waiting in the queue are not handled.
            stopSelf();
        }
        // The call to super is required, because IntentService enqueues the intent for
        // onHandleIntent there.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader belongs to savePlaylist and is left alone so the
        // write can finish; only a load in progress is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio275767_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME);
                // A missing extra defaults to 86,400,000 ms (24 hours), and a value of 0 or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(Audio275767_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 86400000);

                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist tempPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // Cancellation takes priority over a result: even a built playlist is dropped,
                    // and an error broadcast carries CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (tempPlaylist != null) {
                        if (tempPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Audio275767_PlaylistManager.PLAYLIST_LOADED_BCAST);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // that call getLoadedPlaylist see it; the status stays FRESH, as set
                            // by loadPlaylist.
                            Audio275767_PlaylistManager.loadedPlaylist = tempPlaylist;
                            playlistLoadedIntent.putExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME, playlistFileName);
                            sendBroadcast(playlistLoadedIntent);
                        }

                    }
                    else {
                        // The status tells receivers why loading failed: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Audio275767_PlaylistManager.PLAYLIST_NOT_LOADED_BCAST);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(Audio275767_PlaylistManager.EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME, playlistFileName);
                        sendBroadcast(playlistNotLoadedIntent);

                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (Audio275767_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the static field holds, from an earlier
                // LOAD or from setLoadedPlaylist; if there is none, the result is ERROR_EXPANDING
                // with no id.
                Playlist tempPlaylist = Audio275767_PlaylistManager.loadedPlaylist;
                if (tempPlaylist != null) {
                    // The id is kept before expanding, so error broadcasts can still name the
                    // playlist when expansion returns null.
                    final String tempPlaylistId = tempPlaylist.id;
                    final String playlistFileName = intent.getStringExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME);
                    // The save flag applies only when the name is not the empty string; a null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = !"".equals(playlistFileName) ? intent.getBooleanExtra(Audio275767_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    final Playlist playlist;
                    // A cancel that arrived before this intent was handled stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = expandPlaylist(tempPlaylist, intent.getIntExtra(Audio275767_PlaylistManager.EXTRA_FILES_RES_ID, 0),
                                intent.getIntExtra(Audio275767_PlaylistManager.EXTRA_TITLES_RES_ID, 0),
                                intent.getIntExtra(Audio275767_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0),
                                intent.getIntExtra(Audio275767_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0));
                    }
                    // The expander may have been cancelled from onStartCommand while expand ran;
                    // that case reports CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Audio275767_PlaylistManager.PLAYLIST_EXPANDED_BCAST);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // which carries only its id.
                            Audio275767_PlaylistManager.loadedPlaylist = playlist;
                            playlistExpandedIntent.putExtra(Audio275767_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast on the same worker thread,
                        // and it sends its own SAVED or error broadcast.
                        if (doSave) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, tempPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audio275767_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME);
                // This saves whatever the static field holds; a null playlist or name becomes
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(Audio275767_PlaylistManager.loadedPlaylist, playlistFileName);
            }
            else if (Audio275767_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * These helpers read the status stored in preferences rather than asking a running service, so
     * they work from any component and still return the last stored value after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio275767_PlaylistManager.getStatus(contextWrapper);

        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio275767_PlaylistManager.getStatus(contextWrapper);

        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio275767_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return Audio275767_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio275767_PlaylistManager.loadedPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // The preferences file is named after PLAYLIST_MANAGER_PKG and uses the key "STATUS",
        // matching setStatus.
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio275767_PlaylistManager.PLAYLIST_MANAGER_PKG, Context.MODE_PRIVATE);
        // With no stored key yet, the result is UNKNOWN.
        if (settings != null && settings.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences(Audio275767_PlaylistManager.PLAYLIST_MANAGER_PKG, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist tempPlaylist = null;
        // A fresh loader is made for each call, and storing it in the field lets onStartCommand
        // and onDestroy cancel it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the moment loading
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // The age is now minus the loader's timestamp. With a 24-hour limit, a file
                    // stamped 25 hours ago gives 90,000,000 > 86,400,000, which is STALE; a future
                    // timestamp gives a negative age, which is also STALE; a limit of 0 or less
                    // accepts any age.
                    if (maxAgeMilliSecs > 0 && ((age < 0) || age > maxAgeMilliSecs)) {
                        // No playlist is built for a stale file, so onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        tempPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return tempPlaylist;
    }

    private Playlist expandPlaylist(Playlist inputPlaylist, int filesRes, int titlesRes, int descriptionRes, int trackTypeRes) {
        Playlist tempPlaylist = null;
        Resources resources = getResources();
        if ((inputPlaylist != null) && (resources != null)) {

            // The expander takes the input's id and title and is stored in the field so
            // onStartCommand can cancel it.
            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
            if (expander != null) {
                // The four arrays are read in the order files, titles, descriptions, track types,
                // and they are passed to expand in that same order.
                String[] expFiles = resources.getStringArray(filesRes);
                String[] expTitles = resources.getStringArray(titlesRes);
                String[] expDescriptions = resources.getStringArray(descriptionRes);
                String[] expTrackTypes = resources.getStringArray(trackTypeRes);

                // The remaining metadata is copied from the input, so the built playlist keeps it.
                expander.description = inputPlaylist.description;
                expander.link = inputPlaylist.link;
                expander.author = inputPlaylist.author;
                expander.artwork = inputPlaylist.artwork;
                tempPlaylist = expander.expand(expFiles, expTitles, expDescriptions, expTrackTypes).build();
            }
        }
        return tempPlaylist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null name or an empty name each fall through to ERROR_SAVING.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            // SAVING is set again because EXPAND calls this directly; while it holds, onDestroy
            // does not cancel the save loader.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a loader that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(Audio275767_PlaylistManager.PLAYLIST_SAVED_BCAST);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME, playlistFileName);
                    sendBroadcast(playlistSavedIntent);
                    // This return is what skips the error path below; an IOException falls through
                    // to it.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }
    
    /**
     * Error broadcasts always carry the current status name, and carry the file name and id only
     * when they are given, so receivers must allow for those extras being absent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio275767_PlaylistManager.ERROR_BCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio275767_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(Audio275767_PlaylistManager.EXTRA_FILE_NAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio275767_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
