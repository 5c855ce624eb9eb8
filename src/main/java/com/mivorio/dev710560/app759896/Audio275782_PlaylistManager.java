/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A static current playlist carries results between
 * requests: LOAD replaces it, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it out. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll progress through the static readers without a running instance. CANCEL
 * is acted on in onStartCommand on the main thread. Flags and the loader and expander fields are
 * shared with the busy worker, so a running request can notice cancellation.
 */
package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275782_PlaylistManager extends IntentService {

    static final String PACKAGE_NAME = "com.mivorio.dev710560.app759896";
    /**
     * Serves both as the prefix of the action names and as the name of the shared preferences file
     * that holds the status.
     */
    static final String PM_PACKAGE = PACKAGE_NAME + ".Audio275782.PlaylistManager";

    static final String ACTION_LOAD = PM_PACKAGE + ".action.LOAD";
    static final String ACTION_EXPAND = PM_PACKAGE + ".action.EXPAND";
    static final String ACTION_SAVE = PM_PACKAGE + ".action.SAVE";
    static final String ACTION_CANCEL = PM_PACKAGE + ".action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = PM_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PM_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = PM_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = PM_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = PM_PACKAGE + ".broadcast.ERROR";

    static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance; the service is destroyed once its
     * queue drains and the next request may run in a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
     * value from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275782_PlaylistManager() {
        super("Audio275782_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects the last step recorded by any instance, not live
     * state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PM_PACKAGE, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The value set here is what a later EXPAND or SAVE request operates on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio275782_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is not cancelled while a save is recorded, so a save keeps its loader state; an
     * expansion still running is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && null != playlistLoader) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != playlistExpander) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; the status is persisted before
     * each branch does work so pollers see the step in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns, because cancellation can arrive from
                    // onStartCommand while load runs. Any of the three signals wins over a
                    // returned playlist and overwrites the status loadPlaylist set with
                    // CANCELLED_LOADING.
                    if (cancelled || null != playlistLoader && playlistLoader.isCancelled() || null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status stays FRESH as set by loadPlaylist; currentPlaylist is
                        // replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the new one.
                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded mid-request.
                final Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Callers must supply all four resource ids: a missing extra yields 0, which
                    // is not a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before expansion began ends the request here without
                    // touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while expand runs; the source playlist's
                            // metadata is copied onto it before the four parallel arrays are
                            // expanded into a new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.author = playlist.author;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled even if build produced a
                    // playlist, and currentPlaylist keeps the unexpanded one.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (null != expandedPlaylist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Runs after the EXPANDED broadcast, so the status moves on to SAVING
                            // and then SAVED or ERROR_SAVING; receivers that read the status later
                            // may not see EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Only a completed save returns early after the SAVED broadcast. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast. The
     * loader is kept in the field, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(Audio275782_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored copy
     * is fresh enough. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly, but leaves
     * the status at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // Taken before load, so the time load itself takes does not count toward the
                // playlist's age.
                final long curTime = System.currentTimeMillis();
                playlistLoader.load(Audio275782_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long age = curTime - playlistLoader.timestamp;
                    // A maximum of zero or less turns the age check off. A timestamp in the future
                    // gives a negative age and counts as stale. With the default of 86400000 ms, a
                    // playlist saved 90000000 ms ago is STALE.
                    if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                        playlist = playlistLoader.createPlaylist(Audio275782_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; the field keeps broadcasts in step with the stored value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences prefs = getSharedPreferences(PM_PACKAGE, Context.MODE_PRIVATE);
        if (null != prefs) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
     * a request that onHandleIntent is still processing. The CANCEL intent is still passed to
     * super, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports whatever status was set last, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
