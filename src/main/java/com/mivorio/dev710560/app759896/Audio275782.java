/*
 * Runs a music screen that turns the bundled track arrays into a playlist, shows it in a
 * RecyclerView and drives a bound AudioService by sending it start intents for play, pause, stop,
 * next and previous. The playlist comes either straight from resource arrays or from
 * Audio275782_PlaylistManager, which loads, expands and saves it. That manager passes the playlist
 * object through its static current-playlist slot and reports back by broadcast. Broadcast
 * receivers registered in onStart and removed in onStop bring player state, playlist results and
 * cache loads back into the views. A cache broadcast starts a CacheSyncTask that reconciles
 * per-track cache entries with the player. Shuffle and repeat modes live in one SharedPreferences
 * file, and setting a track as a system sound first passes through write-settings and storage
 * permission steps held in the pendingPermission fields.
 */
package com.mivorio.dev710560.app759896;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener. onClick dispatches on
 * view id, and onItemClick and onCreateItemContextMenu receive a playlist index from
 * PlaylistAdapter.
 */
public class Audio275782 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Registered in onStart for the AudioCache LOADED broadcast. A new pass cancels the previous
     * one, so an older pass stops at its next isCancelled check in the loop. A cancelled AsyncTask
     * does not get onPostExecute, so only the newest pass can redraw the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio275782.this;
            cacheSyncTask.execute();
        }

    }

    /**
     * Handles the player's broadcasts: state, position, now-playing text, track change and error.
     * Each one is dropped unless the service holds a playlist that is sameAs this screen's, so
     * playback started from another playlist does not move this screen's seek bar, buttons or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (!isPlayingThisPlaylist()) {
                    return;
                }
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries a PlaybackState name. Each case resets or refreshes
                    // the seek bar, the time text, the play/pause pair and the blinker, whose
                    // runnable flashes time_current while paused.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped: {
                            // onStop clears seekBar, so a broadcast that arrives before
                            // updateSeekBar runs again has to look the view up here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseVisibility(false);
                            // Stopping the blinker can leave time_current in its invisible phase,
                            // so it is made visible explicitly here and in the Playing and
                            // Preparing cases.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Stopped blanks the title, except when it already shows the no_track
                            // text, which is kept so the screen still says there is no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Preparing puts the service's track title up at once and already shows
                        // the pause button. The progress is zeroed because the new track has not
                        // reported a position yet.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        }
                        // Paused starts the blinker; from then on the blinker's runnable owns the
                        // time view's visibility until a later state stops it.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }
                    // Every state change redraws the whole list, so row bindings are refreshed for
                    // the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra is written straight into the seek bar, whose max
                        // updateSeekBar sets from getDuration, so both are in the service's own
                        // time unit and TimeFormatter turns the value into text.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. While the service is Stopped, any
                    // other text is blanked unless the title already shows no_track, which matches
                    // what the Stopped case does.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitleText(title);
                } else if ("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                    // A missing ERROR_MESSAGE extra leaves the current title unchanged.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitleText(errorMsg);
                    }

                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist and player. doInBackground
     * returns a Boolean saying whether any entry was written, and onPostExecute uses it to decide
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275782 activity;

        private CacheSyncTask() {
        }

        /**
         * With a service bound, each item goes through the downloaded-file check, auto-download of
         * QUEUED items and a reset of stale PLAYING/STREAMING states, and the service's current
         * track is then marked. Take three items where item 1 is current and streaming and item 0
         * still says PLAYING: item 0 becomes STOPPED, item 1 becomes STREAMING, and the result is
         * true. Without a service, only the downloaded-file check runs.
         */
        protected final Object doInBackground(Object[] objs) {
            int index = 0;
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return new Boolean(changed);
            } else {
                boolean allowAutoDelete = CacheSettings.isExpiryEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // sameAs decides whether the service's current item belongs to this playlist.
                    // If it does not, AudioItem.empty() is compared instead, and the later
                    // current-track writes also require sameAs, so nothing in this list is marked
                    // as playing.
                    boolean sameAs = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    boolean changed2 = false;
                    // The loop checks isCancelled on each item. Entries already written before a
                    // cancel stay written, but the redraw is skipped because onPostExecute does
                    // not run for a cancelled task.
                    while (index < size && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            boolean fileExists = false;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry survives only when auto-delete is on, the uri
                                // is non-empty and the file named by the cache's stored string
                                // still exists. In every other case putBoolean(uri, false) is
                                // written and the pass reports a change.
                                if (cacheItem.downloaded) {
                                    if (!allowAutoDelete || activity.cacheService == null || uri == null || uri.length() <= 0) {
                                        fileExists = false;
                                    } else {
                                        fileExists = new File(activity.cacheService.getStringValue(uri)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed2 = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download takes only QUEUED entries whose item is
                                // downloadable and not a live stream. It uses the same arguments
                                // as the Download context action, so nothing starts playing.
                                if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrentTrack)) {
                                    activity.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    changed2 = true;
                                }
                            }
                            // The current track's entry is rewritten from the service on every
                            // pass and marks the result as changed, so each sync during playback
                            // or pause ends in a list redraw. A current track that is neither
                            // playing nor paused keeps its entry.
                            if (sameAs && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed2 = true;
                                    } else {
                                        activity.cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed2 = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed2 = true;
                                }
                            }
                        }
                        index++;
                    }
                    return new Boolean(changed2);
                } else if (playlist != null) {
                    int size = playlist.size();
                    while (index < size && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean fileExists = false;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!allowAutoDelete || activity.cacheService == null || uri == null || uri.length() <= 0) {
                                        fileExists = false;
                                    } else {
                                        fileExists = new File(activity.cacheService.getStringValue(uri)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                    return new Boolean(changed);
                } else {
                    return new Boolean(changed);
                }
            }
        }

        protected final void onCancelled() {
        }

        /**
         * The redraw needs the pass to have finished uncancelled, to have changed something and to
         * find the list view still there.
         */
        protected final void onPostExecute(Object obj) {
            if (!isCancelled() && ((Boolean) obj).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests. The playlist itself does not travel
     * in the intent: it is read from Audio275782_PlaylistManager.getCurrentPlaylist(), the same
     * static slot that expandPlaylist and savePlaylist fill.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            boolean matches;
            String action = intent.getAction();
            if (action != null) {
                if ("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    if (audioService == null) {
                        matches = false;
                    } else {
                        // matches is worked out against the old playlist before it is replaced.
                        // The service is moved onto the new playlist only when it had none or was
                        // playing the old one, so playback from another screen is left alone.
                        matches = audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist);
                    }
                    // The user's stored shuffle and repeat modes are read first and pressed onto
                    // the newly received playlist, so a load or expansion does not change the
                    // modes the user picked.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist pending = Audio275782_PlaylistManager.getCurrentPlaylist();
                    if (pending != null) {
                        playlist = pending;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylist(playlist);
                        refreshTrackList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        // After a load the playlist is saved straight back. The EXPANDED branch
                        // below skips this because expandPlaylist already asks the manager to save
                        // after expanding.
                        savePlaylist();
                        if (matches) {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                        }
                        updateSeekBar();
                        // When the service turns out to be paused on this playlist, the blinker is
                        // restarted, as onServiceConnected does on binding.
                        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                } else if ("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A load that produced nothing falls back to expanding the playlist from the
                    // resource arrays, which ends in PLAYLIST_EXPANDED or ERROR.
                    expandPlaylist();
                } else if ("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService == null) {
                        matches = false;
                    } else {
                        matches = audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist);
                    }
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist pending = Audio275782_PlaylistManager.getCurrentPlaylist();
                    if (pending != null) {
                        playlist = pending;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylist(playlist);
                        refreshTrackList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (matches) {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                        }
                    }
                    // The refresh progress is hidden after any expansion result, including one
                    // with no pending playlist.
                    hideRefreshAction();
                } else if ("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // Only the ERROR_EXPANDING status has an effect, hiding the refresh
                        // progress. A STATUS extra that is missing, or any other status, changes
                        // nothing.
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING: {
                                hideRefreshAction();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop, like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sessionStarted = true;
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitleText. It is saved as StatusText, and the Stopped
     * handling compares it with no_track to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the latest sync pass. It is cancelled and replaced on each cache LOADED broadcast, and
     * cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the track-info dialog's content.
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState/onCreate carry
     * them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * The item whose info is being fetched. A non-null value means a fetch is under way; it is
     * saved as GettingTrackInfo and cleared when info arrives, on failure or on cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared with a live item's uri by isDifferentHtml to choose between fetching fresh stream
     * metadata and showing the info directly, and saved as LastBad7Html.
     */
    volatile String lastHtml;


    /**
     * True when the resource track arrays must go through the playlist manager. It gates the LOAD
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set by the refresh menu action. refreshTrackList or onServiceConnected consumes it by
     * playing track 0, whichever runs with the service available first.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The list of tracks. Its adapter is created once by refreshTrackList and then only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh was removed.
     * showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made while the menu item did not exist yet.
     * onCreateOptionsMenu replays it; it is also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected or by a manager broadcast, so do not keep it in a local variable across
     * callbacks.
     */
    private Playlist playlist;
    private CacheStore playlistTask;
    /**
     * Looked up again by updateSeekBar and cleared in onStop, because the receivers and
     * progressUpdater check it for null before use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Index handed to ResourceNames.getName for the fallback share text used when no track text
     * can be built.
     */
    int shareNameIndex = -1;

    /**
     * The pending sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm),
     * which is also used as the permission request code, and the playlist index. -1 in either
     * means no request is pending.
     */
    private int pendingPermissionType = -1;//Invalid.
    private int pendingPermissionExtra = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored. The toast is created on first use with empty text and
     * then only retextured and shown.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starting colours, replaced by applyToolbarColors from onCreate and again when the toolbar
     * swatch is ready.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;

    /**
     * A value of -1 (what onCreate passes) takes the main colour from the toolbar theme; any other
     * value is used as it is. The accent starts equal to the main colour and is replaced by the
     * theme's tint when there is a toolbar theme. Transport controls and times get the main
     * colour, while shuffle and repeat get the accent, which updateShuffleIcon and
     * updateRepeatIcon later change by mode.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            defaultColor = swatchBodyTextColor;
        }

        //Use the main color as the default for the accent color
        accentColor = defaultColor;
        int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarThemeId), defaultColor);
        }

        {
            ImageView view;
            view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }

            view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(defaultColor);
            }
            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(defaultColor);
            }
            view = (ImageView) findViewById(R.id.prev);
            if (view != null) {
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.next);
            if (view != null) {
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.indicator_shuffle);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.indicator_repeat);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(defaultColor);
            }
        }
    }

    /**
     * Binding to the player. On connect it takes the service from the binder's reference,
     * refreshes the seek bar, and merges playlists: an empty service receives this screen's
     * playlist, and a service already on the same playlist lends its instance to this screen. A
     * refresh that finished before binding plays track 0 here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder s) {
            audioService = (AudioService) ((ServiceBinder) s).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blinker here, as the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this screen's playlist,
                // with autoplay off so handing it over does not start playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // This covers a refresh whose playlist arrived while the service was still
                // unbound, so refreshTrackList could not play it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }

            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so
            // callers check it for null rather than checking the flag.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it queues loading of the cache file; the AudioCache
     * LOADED broadcast handled by AudioCacheServiceReceiver is what starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder s) {
            cacheService = (AudioCacheService) ((ServiceBinder) s).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio275782_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, then that a ringtone is only set on a device with a phone
     * radio. Failing checks show a toast. Passing ones start SetRingtoneService with the item, the
     * playlist folder and the type. A notification sound on a device without a phone radio still
     * passes, because only TYPE_RINGTONE needs the phone check.
     */
    private void setAsSound(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            /* Do not allow Wifi mobile devices to set ringtone */
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and kept. A missing view makes the call do nothing.
     */
    private void setTimeTotalText(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = ((TextView) findViewById(R.id.time_total));
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Moves the local cursor to index, takes the item from the adapter, hands the playlist to the
     * service and sends a play intent whose TRACK_INDEX extra chooses the track. Nothing happens
     * when the adapter has no item at that index or no service has connected yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // trackIndex is set to 0 alongside every setPlaylist in this class; the track to
                // play travels in the TRACK_INDEX extra instead.
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the title view makes the next updateSeekBar fetch the title again,
                // since it only sets the title while this reference is null.
                trackTitleView = null;
                // After a disconnect the old service object is still held, so the connection is
                // bound again with the same intent. onServiceConnected then updates the seek bar;
                // a bound service updates it right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTimeCurrentText(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /* Get the analytics event name */
    private static String getEventName() {
        // "Audio" lowercased plus "_event" gives "audio_event".
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    /* Get the name for the type of sound */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by the context menu have labels; any other
        // type throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and the
     * Stopped checks still see the latest text.
     */
    private void setTrackTitleText(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts a bare playlist shell (key, AUTOMATIC source, current modes, this class as owner) into
     * the manager's static slot. It then asks the manager to expand it from the four resource
     * arrays and save the result to the JSON file. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275782_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio275782/playlist_759896_710560_275782";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        // The slot is filled before startService, so the shell is already in place when the
        // request goes out.
        Audio275782_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275782_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275782_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275782_track_descriptions);

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275782_track_types);

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275782_playlist.json");
        // Asking for the save here is why the EXPANDED branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index. Pause and stop send the
     * matching actions. Prev and next go to the service only when it plays this playlist, and
     * otherwise just move the local cursor. The shuffle and repeat buttons step through the modes.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first makes this playlist the service's. With no playlist the index
                    // sent stays 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Only when the service holds this playlist does prev go to the service. Otherwise
                // only the list's cursor moves and the list redraws, and nothing starts playing.
                // The next branch works the same way.
                boolean playingCurrentPlaylist = isPlayingThisPlaylist();
                if (playingCurrentPlaylist) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean playingCurrentPlaylist = isPlayingThisPlaylist();
                if (playingCurrentPlaylist) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; the string passed is shown as a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the playlist index given to menu.add, and the group id picks the action.
     * An index of -1 or an unknown group goes to the superclass, and a handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. Write-settings access is needed first, then
                // storage permission, and each path ends in setAsSound once both are granted.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // The share text comes from buildListeningText. An empty result, from an item with
                // no title and no uri, falls back to listening_to with the name from
                // ResourceNames.
                case 4: {//Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            } else {
                                String shareMessage = buildListeningText(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ResourceNames.getName(this, shareNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is kept and the progress dialog shown. onPrepareDialog for that dialog
                // then starts the actual fetch.
                case 6: {//TrackInfo
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Cache asks the service to download and then play. Without a bound cache service
                // the same request goes as a DOWNLOAD intent whose AUTOPLAY extra is true,
                // matching the true passed to download.
                case 11: {//Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Download is the same request without playing: false to download and AUTOPLAY
                // false in the fallback intent.
                case 12: {//Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; it has no intent fallback.
                case 13: {//CancelDownload
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen index through playTrackAt.
                case 14: {//Play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // The pause intent carries no index, so the service pauses whatever it is playing.
                // The checks only make sure that its playlist is this one and that the chosen
                // index is playable.
                case 16: {//Pause
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // Stop works the same way as pause: it stops the service's current track, not
                // necessarily the chosen one.
                case 17: {//Stop
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // On this playlist the service seeks to 0, and the saved position under
                // playlist.getKey(index) is zeroed in the cache. On another playlist only the
                // cache value is zeroed, and that needs a bound cache service. The list is redrawn
                // only when something was written.
                case 18: {//ResetPosition
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(index), 0);
                            }
                            done = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(index), 0);
                                done = true;
                            }
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // With a bound cache service the file is deleted directly; otherwise a DELETE
                // intent asks the service to do it.
                case 19: {//DeleteFile
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires up the controls and the list, restores saved state, then picks where the playlist
     * comes from. If the manager is already busy, its broadcast delivers it. If the tracks are
     * expandable, a LOAD is sent. Otherwise the playlist is built from the resource arrays right
     * here. Finally it sets the volume stream, starts the ad load, reads the rotation and applies
     * the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Move title to action bar
        setToolbarTitle(R.string.Audio275782_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from the music_controls layout's own
            // root.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Restore values from saved instance
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // restoredShowingTrackInfo and showingTrackInfo both take the saved flag.
            restoredShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info, so the playlist load
            // below uses an age limit of 0.
            if (pendingTrackItem != null) {
                //A track info fetch was in progress
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is put back first, because the player's broadcasts only arrive after
            // onStart registers the receiver.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // The do/while(false) block exists so each source can break out once its playlist request
        // has been made.
        do {
            if (Audio275782_PlaylistManager.isLoadingOrExpanding(this)) {
                // On a fresh start the expandable and refresh flags are worked out here. After
                // recreation the saved values are kept.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio275782_track_types, R.array.Audio275782_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Audio275782_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
                break;
            }
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275782_track_types, R.array.Audio275782_track_files);

            if (playlistExpandable) {
                // 86,400,000 ms is 24 hours, the largest age of saved playlist file that the LOAD
                // request accepts.
                long ageLimitMillis = 86400000L;
                needRefreshAction = true;

                if (showingTrackInfo || restoredShowingTrackInfo) {
                    //Expire immediately
                    ageLimitMillis = 0;
                }
                // The playlist arrives later through PLAYLIST_LOADED, or through
                // PLAYLIST_NOT_LOADED followed by an expansion.
                startPlaylistLoad(ageLimitMillis);
                break;
            }
            // Not expandable: the playlist is built synchronously from the four track arrays with
            // the stored modes and shown right away.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio275782/playlist_759896_710560_275782";

            expander = expander.withTracks(this, R.array.Audio275782_track_files, R.array.Audio275782_track_titles, R.array.Audio275782_track_descriptions, R.array.Audio275782_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.owner = getClass().getName();
            playlist = expander.build();

            refreshTrackList();
        } while (false);

        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 takes the main colour from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * serviceBound follows the audio connection. serviceBindRequested stops onStart from binding a
     * second time while a bind is pending; playTrackAt sets it too, and onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether share is shown as an action or removed.
     */
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so it posts to the main thread. The track-info code
     * uses it to run dialog changes outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips time_current between visible and invisible. blinkVisible flips only while
     * the view exists.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int screenRotation = -1;

    /**
     * The info dialog clears showingTrackInfo on OK or on cancel. Cancelling the progress dialog
     * cancels the fetch and removes the dialog, so the next showDialog creates it anew and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case BAD7_TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setCancelable(true);

                builder = builder.setView(trackInfoView);

                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is cleared or removed if the fetch task has already ended and
                        // been set to null.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced to show as an action with its icon. The refresh item is kept only when
     * needRefreshAction is set, and it is captured so a deferred showRefreshAction can be replayed
     * at once. The superclass overload gets the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch is cancelled so it cannot post results into a destroyed activity. The service
     * reference is dropped and the blinker stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Handles goto, share, the mode submenus, stop and refresh. The shuffle cases leave handled
     * false, so the superclass also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // With a service track titled "Song" and a remote current item at uri U, the text
                // is listening_to("Song") + " " + U. A missing title or the no_track text leaves
                // just U. Without a service track, the playlist's current item goes through
                // buildListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildListeningText(playlist.getItem());
                    }
                }
                String shareMessage = title;
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ResourceNames.getName(Audio275782.this, shareNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: { //Not handled
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: { //Not handled
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // Refresh saves the scroll position, marks a pending play of track 0 and expands the
            // playlist again. Playback starts once the new playlist arrives.
            case R.id.refresh: {
                savePosition();
                refreshPending = true;
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row, playback state and current index are saved here, so refreshTrackList can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, divider and text when its field is non-empty and hides all three when it is
     * empty. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case BAD7_TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    View headerView;
                    View lineView;
                    TextView textView;

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted because the ScrollView has not laid out
                                    // the new text yet, and scrolling now would be clamped to the
                                    // old height.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID: {
                // Starts the fetch for pendingTrackItem each time the progress dialog is shown. A
                // live stream whose uri differs from lastHtml is fetched with MetadataFetchTask;
                // an equal uri opens the info with the item's title and description. Other items
                // use AssetLoadTask on an asset file descriptor or RemoteMetadataTask on the uri. A
                // failure removes the progress dialog and says so in a toast.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A live stream is fetched again only when its uri differs from lastHtml.
                        if (isDifferentHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio275782_TrackResolveListener(this, audioItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else if (handler != null) {
                            handler.post(new Audio275782_ShowTrackInfoTask(this, audioItem));
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        InfoListener callback = new Audio275782_TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            InfoListener callback1 = callback;
                            AssetLoadTask loader = new AssetLoadTask(callback1);
                            trackInfoTask = loader;
                            try {
                                String assetName = audioItem.uri;
                                // A playlist folder is put in front of the asset name: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                loader.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio275782_TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            InfoListener callback1 = callback;
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback1);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The removal is posted so it
                    // runs after showDialog returns instead of inside its own prepare step.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type, 1 to 3. When the first result is granted,
     * setAsSound runs for the stored index. The pending pair is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;//Invalid value
        pendingPermissionExtra = -1;//Invalid value;
    }

    /**
     * Only for expandable playlists. If the manager's last status is EXPANDED, the playlist is
     * expanded again; if SAVED, it is reloaded with the 24-hour limit. Other statuses trigger
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275782_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else  if (status == PlaylistStatus.SAVED) {
                long ageLimitMillis = 86400000L;
                startPlaylistLoad(ageLimitMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the ones onCreate reads. The dialog's scroll offset is captured only while
     * the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The audio service is bound once per started period, guarded by the two flags, while the
     * cache service is bound on every start. Each receiver is registered only if its field is
     * null, which onStop ensures by clearing them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type 0; the bind creates the
                // service if needed.
                Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        {
            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        }
        {
            if (playlistManagerReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();

                if (playlistManagerReceiver != null) {
                    registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The sync
     * pass is cancelled, both services unbound, the receivers unregistered and the cached views
     * cleared, so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio275782_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connection that is still pending also has to be unbound, so both the bound and the
        // requested flag lead to unbindService.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service unconditionally, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A top colour of -1 leaves the controls' background alone. The body text colour is passed
     * through to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int bodyTextColor) {
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog ids for showDialog and removeDialog, shared by onCreateDialog and onPrepareDialog.
     */
    static final int BAD7_TRACK_INFO_DIALOG_ID = 2;
    static final int BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID = 3;

    /**
     * Every entry uses the playlist index as its item id and a group number that
     * onContextItemSelected switches on: 6 is track info, 1 to 3 set sounds and 4 shares.
     * CacheMenu adds its entries from the item's cache state. The ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    CacheMenu.add(menu, item, index, cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty());
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A negative index, meaning no row, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275782_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Defers to the shared static checker with the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted, the storage permission step continues with the stored pair; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionExtra != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingPermissionExtra);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog another way goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then either shows the rationale dialog, asks for storage permission
     * with the type as request code, or, when permission is already held, calls setAsSound at once
     * and clears the pending pair. For example, type 2 for index 4 with permission held runs
     * setAsSound(4, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionFor(int type, int extra) {
        pendingPermissionType = type;
        pendingPermissionExtra = extra;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The request code is read from the field when OK is pressed,
                                // which is still the type stored above unless the request was
                                // dropped meanwhile.
                                ActivityCompat.requestPermissions(Audio275782.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionExtra = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                    }
                };

                showChoiceDialog(message, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            //Has permission
            switch (type) {
                case 1: {
                    setAsSound(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(extra, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Asks the user to allow write settings and opens the system screen for this package. The
     * result comes back to onActivityResult with code 50, and the stored pair lets that step
     * continue the flow.
     */
    private void requestWriteSettingsPermission(int type, int extra) {
        pendingPermissionType = type;
        pendingPermissionExtra = extra;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        };

        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            int phoneType = tManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than ageLimitMillis; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long ageLimitMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.action.LOAD", null, this, Audio275782_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275782_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

    /**
     * Called when track info is ready. The fetch state is cleared right away, and a posted
     * runnable removes the progress dialog, fills the dialog fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(BAD7_TRACK_INFO_FETCH_PROGRESS_DIALOG_ID);
                    // With no metadata, or the shared empty instance (compared by identity), the
                    // title alone is used and the stream section stays empty.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSummary().length() > 0) {
                            // A summary "Live" with title "Radio" gives "Radio", two line
                            // separators, then "Live".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSummary();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section is the online or offline label followed by the
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Fresh info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(BAD7_TRACK_INFO_DIALOG_ID);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The pause button replaces play only when isPlaying is true and the service holds this
     * playlist; in every other case play is shown.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri. With lastHtml "u1", "u2" gives true and "u1" gives false.
     */
    private boolean isDifferentHtml(String html) {
        boolean different = false;
        if (html != null && !html.equals(lastHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * Title "T", artist "A", no album, year "Y" gives "T (A, Y)", and a stream adds " " plus its
     * uri. Without a title the uri alone is used, or an empty string. A non-empty result is passed
     * through the listening_to format; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE request, because
     * the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275782.PlaylistManager.action.SAVE", null, this, Audio275782_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275782_playlist.json");
        Audio275782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The seek bar is looked up again, since onStop clears it. It is disabled unless the service
     * holds this playlist. Otherwise it gets the track's duration and position, the title when its
     * view was cleared, and the time texts. While playing, progressUpdater is scheduled. A touch
     * listener is installed that seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0 and 0:00; a duration of -1 likewise shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeFormatter.format(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // progress set by code does not feed back into the service.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrentText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index. refreshTrackList reads listIndex to scroll back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Once started, it moves the seek bar and time text to the service's position and reschedules
     * itself every 1000 ms while the service is playing, so it stops on its own when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Determine if this playlist is playing */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that is sameAs this one, even when it is
        // paused or stopped.
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Reads the mode name stored by applyShuffleMode under PLAYLIST_MODE, with SEQUENTIAL when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the mode name stored by applyRepeatMode under REPEAT_MODE, with OFF when nothing is
     * stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePosition. A pending refresh plays track 0 when the service is stopped,
     * or paused on another playlist. Without a service the flag stays set for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275782));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Gives a newly received playlist to the service while keeping its place. When the service's
     * playlist differs from the new one but is sameAs it, the service's current track is searched
     * for in the new list, first as an item and then by uri. If the service's index 2 was track X
     * and X now sits at 5, the new current index is 5.
     */
    private void syncPlaylist(Playlist currentPlaylist) {
        Playlist playlist;
        if (audioService != null) {
            playlist = currentPlaylist;
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.initialize();
                    if (!audioPlaylist.isEqualTo((Object) Audio275782.this.playlist)) {
                        if (!audioPlaylist.sameAs(playlist)) {
                            // A playlist unrelated to the service's is not handed over, so
                            // playback from another screen is not replaced.
                            return;
                        }
                        int playlistIndex = audioPlaylist.getCurrentIndex();
                        if (playlistIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                playlistIndex = playlist.indexOf(currentItem);
                                if (playlistIndex == -1) {
                                    playlistIndex = playlist.indexOf(currentItem.uri);
                                }
                            } else {
                                playlistIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(playlistIndex)) {
                            playlist.setCurrentIndex(playlistIndex);
                        }
                    }
                    // The new playlist takes the service's playback state, so the list shows
                    // whether its track is playing.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
            }
        }
    }

    /**
     * An active shuffle is tinted with the main colour, while SEQUENTIAL resets the icon and tints
     * it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the main colour; OFF gets the plain icon and the
     * accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this playlist (shuffling it for SHUFFLE) and on the service's playlist if
     * there is one. It redraws the icon, stores the mode name in preferences and shows the message
     * when one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            Playlist servicePlaylist;
            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
            } else {
                servicePlaylist = null;
            }
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                //Shuffle the service's copy unless it already matches ours
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
            updateShuffleIcon(shuffleMode);
            SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and this playlist through its field. The icon
     * is redrawn, and the mode name is stored for getRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        {
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }
            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }
            updateRepeatIcon(repeatMode);
            SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When the menu item is not built yet, the request is kept in startProgressPending and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show
     * progress that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressPending = false;
    }
}
