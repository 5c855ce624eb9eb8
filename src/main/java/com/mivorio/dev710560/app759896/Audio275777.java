package com.mivorio.dev710560.app759896;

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
import android.support.v4.content.ContextCompat;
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
 * Listens for clicks on the control buttons and for the adapter's row clicks and row context
 * menus, so this one instance is handed to PlaylistAdapter as each of those listeners.
 */
public class Audio275777 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Permission request id for saving ringtone
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These three codes are stored in pendingPermission and passed to requestPermissions, and
     * onRequestPermissionsResult maps each one back to a RingtoneManager type; the codes must stay
     * distinct from 50, which is the code used for the write-settings screen.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the key behind
     * EXTRA_GETTINGTRACKINFO holds the parcelable item whose info lookup was still pending.
     */
    private static final String EXTRA_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String EXTRA_LASTBAD7HTML = "LastBad7Html";
    private static final String EXTRA_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String EXTRA_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACKINFOYEAR = "TrackInfoYear";
    private static final String EXTRA_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACKINFODESC = "TrackInfoDescription";
    private static final String EXTRA_TRACKINFOSCROLLY = "TrackInfoScrollY";
    /**
     * EXTRA_REFRESH_ACTION stores progressAnimating, a deferred spinner start, and
     * EXTRA_REFRESH_ACTION_ENABLED stores needRefreshAction, whether the refresh item stays in the
     * menu.
     */
    private static final String EXTRA_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_ACTION_ENABLED = "NeedRefreshAction";
    private static final String EXTRA_PLAYLISTEXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Ids for the legacy managed dialogs: showDialog builds each one through onCreateDialog and
     * fills it through onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Used as context menu group ids; the item id of each entry carries the list position, so
     * onContextItemSelected picks the action by group and the track by item id.
     */
    protected static final int MENU_SAVE_RINGTONE = 1;

    protected static final int MENU_SAVE_NOTIFICATION_SOUND = 2;

    protected static final int MENU_SAVE_ALARM_SOUND = 3;

    protected static final int MENU_SHARE_ITEM = 4;

    protected static final int MENU_SHOW_TRACK_INFO = 6;

    private static boolean sShowControls = true;

    // Shared by all instances of this activity
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed unchanged to ResourceNames.getName to name something in the fallback share text when
     * a track gives no description.
     */
    int defaultArtRes = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and nulled in onStop, which keeps every receiver registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Restores the scroll position in refreshTrackList and supplies the first fully visible row to
     * saveListPosition.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Holds the refresh menu item only when needRefreshAction kept it in the menu; it is null
     * otherwise, and the spinner methods then only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was asked for before the menu item existed; onCreateOptionsMenu
     * replays it, and startRefreshAction clears it once it has run.
     */
    private boolean progressAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and restores it after recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; it switches
     * on the load, save and reload paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog should be shown; the dialog's OK button and cancel clear it, and
     * it is saved so the dialog's state can come back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description; onSaveInstanceState reads it from the live
     * view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Text sections for the info dialog, filled by fillTrackInfo and drawn by onPrepareDialog,
     * which hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up; it is non-null from the context menu choice until the
     * lookup ends or is cancelled, and it is saved so the lookup restarts after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it and clears this field.
     */
    BackgroundTask infoTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri; when they are equal, the status fetch is
     * skipped and the info is shown through Audio275777_ShowTrackInfoTask instead.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;
    /**
     * When true, the first track is started by the service connection or by refreshTrackList, and
     * each of them resets the flag after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * The playlist shown in the list; the service connection may replace it with the service's own
     * instance when both hold the same items, so that both sides share one current index.
     */
    private Playlist playlist;
    private CacheStore.Callback cacheListener;
    /**
     * -1 means nothing is pending; both are set before the user is asked for a permission, so that
     * the result callbacks know which sound type and which row to save, and they are reset once
     * that is settled.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // Colors applied to the music controls
    private int iconColor = 0xDFFFFFFF;
    /**
     * tintColor colors the shuffle and repeat indicators while their mode is off, and iconColor
     * colors them while it is on and colors the other controls; both are recomputed by
     * applyToolbarColors.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Gate both the context menu entries and their handlers in onContextItemSelected, so an entry
     * disabled here is neither offered nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, the share action is removed from the options menu instead of being pinned to the
     * toolbar.
     */
    private boolean shareVisible = true;

    // Toolbar color
    private int toolbarColor;

    /**
     * The last text set as the track title; it is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Set when the player connects and cleared in onDestroy; serviceBound tracks a live
     * connection, and bindRequested marks a bind in flight so onStart does not bind twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set when the cache connects; CacheCleanupTask and the cache menu actions use it directly,
     * and several actions fall back to intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Only one cleanup runs at a time: each cache LOADED broadcast cancels the previous task
     * before starting a new one, and onStop cancels it.
     */
    private CacheCleanupTask cleanupTask;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted work runs on the UI thread,
     * including work posted from lookup callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Reconciles the local playlist with the player's list once the player connects, then brings
     * the seek bar and the mode indicators up to date.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a serviceReference to the service instance; the cast assumes that
            // the service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it reflects the player as it was at the
            // moment of connection.
            updateSeekBar();

            // Restarts the blinking of the paused time after the activity comes back while
            // playback is paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist listInUse = audioService.getPlaylist();

                // The service's list is adopted only when it is non-empty and holds the same
                // items; a non-empty list with other items is left alone, and the service keeps
                // playing it.
                if (listInUse != null && listInUse.size() != 0) {
                    // Are the list items the same?
                    if (playlist.sameAs(listInUse)) {
                        // Use the service's playlist as the current playlist
                        playlist = listInUse;

                        // The same pair, trackIndex 0 and autoplay off, follows every setPlaylist
                        // call made by this activity, leaving the service at rest until a play
                        // intent arrives.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance, so that the row states
                        // follow the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(listInUse);
                        }
                    }
                }
                else {
                    // Service has no playlist, so give it the local playlist
                    audioService.setPlaylist(playlist);

                    // The service now holds the local playlist, but it starts nothing until a play
                    // intent is sent.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request made before the connection existed is carried out now, starting
                // from the first track.
                if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Redrawn here because the indicators read the modes from preferences, with the
            // playlist or the service as fallback.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache is bound, it is asked to load its saved records; its LOADED broadcast later
     * starts a CacheCleanupTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheBound = true;

            // The file name given here is the cache's own store for this screen, separate from the
            // playlist file named in loadPlaylist.
            cacheService.queueLoad("Audio275777_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime, so nothing blinks until the time has
            // been set at least once.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it is playing and stops rescheduling itself as soon as
     * isPlaying returns false; updateSeekBar schedules the first run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current position from the service in milliseconds
                    int position = audioService.getPosition();

                    // A position of -1 means that the player has no position yet, so the time
                    // label falls back to 0:00.
                    if (position != -1) {
                        // Update the seek position and current time
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Update again in 1 second
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next run happens on the UI thread; the
                        // seekBar null check covers a run that arrives after onStop cleared the
                        // field.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 means that no swatch color came, so the control background is left
        // alone, but the text color is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyToolbarColors take the icon color from the toolbar theme
        // instead.
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Return the names of parent classes
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares one decision object.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name: "Audio" in lower case plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the player's broadcasts, but only while the service is playing a list with the same
     * items as the local one; a broadcast about any other list changes nothing on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or names no PlaybackState
                    // constant, so the sender must put an exact constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // The new track's title is shown, the pause button replaces play, and the
                        // time restarts from 0:00 while the player prepares.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // A stop clears the title unless it already shows the no_track text; for
                        // example, "Song A" becomes empty, while "No track" stays as it is.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // If nothing is playing, set title to empty string
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar also schedules the one-second progress polling again,
                        // which had stopped while the player was not playing.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused state shows the play button and blinks the frozen time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Every state change redraws all rows so that each row's playing or paused
                    // icon follows the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions pushed by the service are shown at once, between the one-second
                    // polls.
                    if (seekBar != null) {
                        // Get the current position
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);

                        // Update the seek position and current time
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update text
                    String newText = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");

                    // If empty, use default text
                    if (newText == null || newText.length() == 0) {
                        // An empty or missing text falls back to no_track; non-empty text sent
                        // while the player is stopped is blanked instead, unless the title already
                        // shows no_track.
                        newText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // If nothing is playing, set title to empty string
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }

                    // setTrackTitle also stores the text in statusText, so it survives recreation.
                    setTrackTitle(newText);
                }
                else if (!"com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches neither branch and is ignored; only ERROR reaches
                    // here, and a missing message leaves the title unchanged.
                    String errMsg = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");

                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Runs on each cache LOADED broadcast so the cache records are checked again against the
     * current playlist and player.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cleanupTask != null) cleanupTask.cancel(true);
            // A fresh task is built each time because an AsyncTask instance can be executed only
            // once.
            cleanupTask = new CacheCleanupTask();
            // Must be set before execute, because onPreExecute reads the playlist and the service
            // from it.
            cleanupTask.activity = Audio275777.this;
            cleanupTask.execute();
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the local one, a
     * failed load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the player is bound
                // and either has no list or holds the same items as the old local list, so it is
                // safe to hand the new list to it.
                boolean playerWasIdle = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // Save current shuffle and repeat modes
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // The modes come from preferences and overwrite any modes stored in the loaded
                // file, so the user's current choice wins.
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Update the playlist
                Playlist newList = Audio275777_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the old list, adapter and spinner untouched.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // Merge current playback data to the loaded playlist, if possible
                    mergePlaybackState(playlist);

                    // Rebuilds or updates the adapter, restores the saved scroll row and handles a
                    // pending autoplay.
                    refreshTrackList();
                    updateModeIndicators();

                    // Save the playlist to a file
                    savePlaylistFile();

                    // mergePlaybackState can return before it hands the list to the service; this
                    // step makes sure an idle player ends up holding the new list.
                    if (playerWasIdle) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Called after the player may have received the new list, so the seek bar's
                    // enabled state follows the new comparison.
                    updateSeekBar();

                    // Blinking restarts only when the player is paused on a list with the same
                    // items as the new one.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, so expand again
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the loaded case except that nothing is saved here,
                // because expandPlaylist asked the manager to save after expanding.
                boolean playerWasIdle = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // Save current shuffle and repeat modes
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Update the playlist
                Playlist newList = Audio275777_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // Merge current playback data to the expanded playlist, if possible
                    mergePlaybackState(playlist);

                    refreshTrackList();

                    updateModeIndicators();

                    if (playerWasIdle) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAction();
            }
            else if ("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status if possible
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");

                // A missing status extra is ignored; a status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        // Only an expansion error is acted on, by stopping the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist off the UI thread to align the cache records with the files on disk and
     * with the player, and returns a Boolean telling onPostExecute whether the list needs a
     * redraw.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Set by the receiver before execute; the background pass reads cacheService and
         * cachedFileExists through it.
         */
        Audio275777 activity;
        Playlist list;
        AudioService service;

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread, so the playlist and the service reference are taken once
            // here; swapping the activity's playlist later does not change which list this pass
            // walks.
            list = activity.playlist;
            service = activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // With no playlist or no bound cache there is nothing to align, and the result is
            // false.
            if (list != null && activity.cacheService != null) {
                // Can cache folder be checked?
                boolean canCheckFolder = CacheSettings.isExpiryEnabled();

                // Should files be downloaded automatically?
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // The branch with a service also aligns the playing states; without one only the
                // downloaded flags are checked.
                if (service != null) {
                    // Check playback state
                    boolean syncWithPlayer = list.sameAs(service.getPlaylist());

                    // Get current track, or an empty item
                    AudioItem current = syncWithPlayer ? service.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so the loop assumes that the list does not shrink
                    // while it runs.
                    int count = list.size();

                    changed = false;

                    // The cancelled check lets onStop or a newer broadcast end the walk between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);

                        // Null rows are skipped without counting as a change.
                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;

                            // Does the track being processed match the track of the player service?
                            boolean currentTrack = playlistItem.isSameTrack(current);

                            // Is the file cached?
                            if (activity.cacheService.isCached(fileName)) {
                                // Read only after isCached is true, so the record is assumed to
                                // exist for that uri.
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                // A downloaded record is marked as not cached, except when auto
                                // delete is on and the cached file is still on disk.
                                if (cacheItem.downloaded && !(canCheckFolder && activity.cachedFileExists(fileName))) {
                                    // For example, a downloaded record with expiry checks off is
                                    // always reset here, while with checks on it is reset only
                                    // when cachedFileExists finds no file at the stored path.
                                    activity.cacheService.putBoolean(fileName, false);

                                    changed = true;
                                }

                                // Auto download and the stale state reset are exclusive for each
                                // row; a QUEUED row with auto download on never reaches the reset.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download the item if it's downloadable and not live
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        // Uses the same arguments as the Download only menu
                                        // action, so queued rows download without starting
                                        // playback.
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!syncWithPlayer || !currentTrack)) {
                                    // Only the current track may be playing
                                    activity.cacheService.putItem(fileName, CacheItem.CacheState.STOPPED);

                                    // For example, when the player is on row 3 and row 1 still
                                    // reads STREAMING, row 1 is set to STOPPED, since only the
                                    // player's current row may keep a playing state.
                                    changed = true;
                                }
                            }

                            // Update current playing item
                            if (syncWithPlayer && currentTrack) {
                                // The current row takes STREAMING or PLAYING from the player, or
                                // PAUSED; a player that is neither playing nor paused leaves the
                                // record as the checks above set it.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.putItem(fileName, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.putItem(fileName, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                }
                                else if (service.isPaused()) {
                                    activity.cacheService.putItem(fileName, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the check of downloaded files runs, with the same
                    // rule as the branch with a service.
                    int count = list.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);

                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;

                            if (activity.cacheService.isCached(fileName)
                                    && activity.cacheService.getItem(fileName).downloaded
                                    && !(canCheckFolder && activity.cachedFileExists(fileName))) {
                                activity.cacheService.putBoolean(fileName, false);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;

            // isCancelled is checked again because the task may be cancelled after its background
            // work finished.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code that handleSettingsPermission uses for the system write-settings screen;
        // the result code is not consulted, and canWriteSettings is asked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access granted, a pending save goes on to the storage permission
                // step; a denial drops it.
                if (pendingPermission != -1 && pendingTrackIndex != -1) {
                    handleSavePermission(pendingPermission, pendingTrackIndex);
                }
            }
            else {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Each control id maps to one action; ids that are not listed are ignored.
            int id = v.getId();

            // Play hands the local list to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Player service replaces the playlist in use with this playlist
                    audioService.setPlaylist(playlist);

                    // The index set here is overwritten by the TRACK_INDEX extra of the play
                    // intent.
                    audioService.trackIndex = 0;

                    // Start playback of the tracks, starting at the current index
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    startIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);

                    // The intent starts the service as well as the play action, so playback can
                    // outlast the binding.
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act on whatever the service is playing, whether or not it is this
                // playlist.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list;
                // otherwise they only move the local cursor and redraw, without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // The local cursor moves without any player, so the highlighted row changes
                    // while playback stays as it is.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // MANUAL marks the move as a user action for Playlist.advance.
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle button
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between the two shuffle modes and shows the matching message as a
                    // toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat button
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each new mode.
                switch (repeatMode) {
                    case OFF: // No repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK: // Repeat one
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position given in onCreateItemContextMenu, not a menu constant;
        // the group id chooses the action.
        int position = item.getItemId();
        boolean handled;

        // An entry without a position is left to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // The three save actions need write-settings access first: with it, the storage
                // permission step runs now; without it, the user is sent to the settings screen,
                // and onActivityResult resumes the save.
                case MENU_SAVE_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSavePermission(REQUEST_SET_RINGTONE, position);
                            break;
                        }
                        handleSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    break;

                case MENU_SAVE_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSavePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                            break;
                        }
                        handleSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    break;

                case MENU_SAVE_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSavePermission(REQUEST_SET_ALARM_SOUND, position);
                            break;
                        }
                        handleSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;

                case MENU_SHARE_ITEM:
                    if (shareAllowed) {
                        Intent sendIntent;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                String description = describeTrack(track);
                                // An empty description is replaced by the listening_to text built
                                // around the name that defaultArtRes resolves to.
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, ResourceNames.getName(this, defaultArtRes))
                                        : description;

                                // A plain text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.source.isLive();

                            // Only the item is recorded here; the lookup itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingInfoItem = track;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        // Only downloadable items that are not live streams are downloaded; other
                        // rows are ignored.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // A bound cache is called directly; otherwise a DOWNLOAD intent
                            // carries the uri and the autoplay flag to the cache service.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // The early break skips the intent once the bound cache has taken the
                            // request.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache; without one the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing is limited to the row that the service is currently playing from this
                // same list; choosing it on any other row does nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind stores position 0 under the row's playlist key in the cache; for the row
                // that is playing, it also seeks the player to 0.
                case 18:
                    // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(position), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(position), 0);

                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        // The rows are redrawn only when a stored position or the player was
                        // changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // A bound cache deletes at once; otherwise a DELETE intent carries the
                            // uri to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass and skip the handled flag below.
                    return super.onContextItemSelected(item);
            }

            // Every group listed above reports the item as handled, even when its checks skipped
            // the action.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the music controls are inflated before the button lookups, and the
        // recycler is set up before the playlist is built, because refreshTrackList needs it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275777_activity_title);

        // Inflate the music controls layout
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);

        // The stub is found only on the first inflation; afterwards the id belongs to the inflated
        // layout, and the stub lookup returns null.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout file instead of taking
            // one from the stub.
            music_controls.setInflatedId(View.NO_ID);

            View musicControlsView = music_controls.inflate();

            if (musicControlsView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Get views in the music controls
        if (playButton == null) {
            // A button found earlier is kept; lookups happen only while the field is null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Tells the playlist step below whether an info lookup is being resumed.
        boolean showInfo = false;

        // If bundle has saved state, get values from it
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWINGTRACKINFO);
            this.lastBadHtml = savedInstanceState.getString(EXTRA_LASTBAD7HTML);

            // A saved pending item means that a lookup was under way, so the info flow counts as
            // showing even if the dialog had not opened yet.
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTINGTRACKINFO);

            if (this.pendingInfoItem != null) {
                showInfo = true;
            }
            else {
                showInfo = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString(EXTRA_TRACKINFOTITLE);
            this.trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACKINFOALBUM);
            this.trackInfoArtist = savedInstanceState.getString(EXTRA_TRACKINFOARTIST);
            this.trackInfoYear = savedInstanceState.getString(EXTRA_TRACKINFOYEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACKINFOSHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(EXTRA_TRACKINFODESC);
            this.trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACKINFOSCROLLY, 0);

            this.statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            // The title from before recreation is shown at once, before the player connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // These three replace the values from a previous run, and the playlist step below may
            // recompute two of them.
            this.progressAnimating = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION);
            this.needRefreshAction = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION_ENABLED);
            this.playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLISTEXPANDABLE);
        }

        autoPlayPending = false;

        // If no playlist file, build the playlist now
        if (!Audio275777_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided by the resource arrays of track types and files; the decision picks between
            // the manager path and building the list here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275777_track_types, R.array.Audio275777_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // For example, a screen with no info dialog accepts a saved playlist up to
                // 86400000 ms old, while a resumed info flow passes 0.
                boolean noInfoShowing = !showingTrackInfo && !showInfo;

                // Accept a playlist up to one day old unless track info is being shown
                long maxAgeMilli = noInfoShowing ? 86400000L : 0L;

                this.loadPlaylist(maxAgeMilli);
            }
            else {
                // A list that needs no expansion is built at once from the resource arrays, with
                // no manager involved.
                Playlist.PlaylistExpander pBuilder = new Playlist.PlaylistExpander(this);

                // The same key is used by expandPlaylist, so both paths produce playlists with one
                // identity.
                pBuilder.key = "Audio275777/playlist_759896_710560_275777";
                pBuilder = pBuilder.withTracks(this, R.array.Audio275777_track_files, R.array.Audio275777_track_titles, R.array.Audio275777_track_descriptions, R.array.Audio275777_track_types);
                pBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                pBuilder.shuffleMode = getShuffleMode();
                pBuilder.repeatMode = getRepeatMode();
                // The owner is this activity's class name, which marks which screen the list
                // belongs to.
                pBuilder.owner = getClass().getName();

                this.playlist = pBuilder.build();

                // The adapter gets the list at once, since no manager broadcast will follow.
                refreshTrackList();
            }
        }
        else {
            // While the manager is already busy, its broadcast will bring the list; only a fresh
            // start recomputes the flags, because after recreation the bundle already restored
            // them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275777_track_types, R.array.Audio275777_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Show the progress action while the playlist is expanding
            if (Audio275777_PlaylistManager.isExpanding(this)) {
                // The spinner is shown only while the manager expands, not while it loads a saved
                // file.
                startRefreshAction();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into the contentAdLayout container of the content layout.
        AdLoader.load(this, layout);

        // Get the current orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Stores the rotation that the display has when the activity is created.
            lastRotation = display.getRotation();
        }

        // -1 colors the controls from the theme until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * The Activity keeps each dialog built here until removeDialog is called, so this runs once
     * per id, and onPrepareDialog refreshes the contents on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the info dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the lookup tasks report no progress.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // If the lookup is still running, cancel it
                        if (infoTask != null) {
                            // Only a running lookup is cancelled; with no task the dialog just
                            // closes, and pendingInfoItem stays as it was.
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingInfoItem = null;

                            // Drops the cached dialog so that the next info request builds a new
                            // one.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            // With shareVisible set, the share item is pinned to the toolbar with the black share
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item exists only for expandable playlists; a spinner start recorded
            // before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressAnimating) {
                startRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;

            // Without refresh support, the item is removed and the spinner methods only set
            // progressAnimating.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.infoTask != null) {
            // A lookup still running when the activity dies is cancelled so that it does not call
            // back into a dead screen.
            this.infoTask.cancel(true);

            this.infoTask = null;
        }

        this.pendingInfoItem = null;

        // Unbinding already happened in onStop; here only the reference is dropped.
        this.audioService = null;

        if (this.blinkHelper != null) {
            // Stops the blinker's repeating callback so that it does not outlive the activity.
            this.blinkHelper.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // Save the position in the list
                saveListPosition();

                // Force expand again
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Menu choices pass no message, so no toast is shown, unlike the indicator
                    // taps.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                    break;
                }
                // Without a playlist, the repeat entries report not handled and go on to the
                // superclass.
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String title = "";

                // The player's current track is preferred; the local current row is used only when
                // the player has no track.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current track title
                    String trackTitle = audioService.getTrackTitle();

                    // The no_track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    // Append the address of a remote track
                    if (current != null && current.isRemote()) {
                        // For example, title "Song" and a remote item give the listening_to text
                        // for "Song", followed by a space and the uri.
                        if (title.length() > 0) {
                            title = title + " ";
                        }

                        title = title + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in listening_to, so it is used as is.
                    title = describeTrack(playlist.getItem());
                }

                // Empty text falls back to the listening_to text built around the name from
                // defaultArtRes.
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, ResourceNames.getName(this, defaultArtRes))
                        : title;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");

                // Add text to the intent
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                // The shuffle entries return false after applying the mode, so the superclass also
                // receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // Stop is sent to whatever the service plays, or nothing happens while the
                    // service is unbound.
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so each of the two dialogs is refilled from the current fields
        // each time it opens.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                // The info sections are filled only while showingTrackInfo is set and the dialog
                // view exists.
                if (this.trackInfoView != null) {
                    // Title
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        }
                        else {
                            // A null or empty title shows the track_has_no_title text instead of
                            // an empty line.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // The heading, the divider and the text of a section are shown or hidden
                    // together, so an empty value leaves no empty heading behind.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album title
                    View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast status
                    View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descHeader = this.trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Scroll to saved position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so that the scroll runs after this method returns and the
                                // dialog has been laid out; scrolling before layout would have no
                                // height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // A non-null pending item means that a lookup must start; a null one means that the
            // progress dialog has nothing to wait for.
            final AudioItem info = this.pendingInfoItem;

            if (info != null) {
                // Live streams go to the metadata fetcher; other items are read from assets or
                // from their remote address.
                if (info.source.isLive()) {
                    // Live streams: look up the stream status unless this address failed last time
                    if (isNewBadHtml(info.uri)) {
                        pendingInfoItem = info;

                        // The listener receives the result, and showTrackInfo then replaces the
                        // progress dialog with the info dialog.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackLookupListener(this, info));

                        infoTask = fetchTask;

                        fetchTask.execute(new String[]{info.uri});
                    }
                    else {
                        // A live stream whose uri equals lastBadHtml skips the fetch and goes
                        // straight to Audio275777_ShowTrackInfoTask.
                        handler.post(new Audio275777_ShowTrackInfoTask(this, info));
                    }
                }
                else {
                    pendingInfoItem = info;

                    InfoListener lookupListener = new TrackInfoCallback(this, info);

                    if (info.isAsset()) {
                        AssetLoadTask loader = new AssetLoadTask(lookupListener);

                        infoTask = loader;

                        try {
                            String fileName = info.uri;
                            // For example, folder "tracks" and uri "a.mp3" give the asset path
                            // "tracks/a.mp3"; a null or empty folder uses the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset cannot be opened, for
                            // instance a compressed or missing asset.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The task and the item are cleared, so the failed lookup is not
                            // resumed after recreation.
                            infoTask = null;

                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio275777_ShowTrackInfoTask(this, info));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(lookupListener);

                        infoTask = remoteTask;

                        remoteTask.execute(new String[]{info.uri});
                    }
                }
            }
            else if (handler != null) {
                // Posted rather than called directly, so the dialog is removed after this prepare
                // callback has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu has its entry checked from the stored mode: SEQUENTIAL checks off,
        // any other mode checks on.
        MenuItem downItem = menu.findItem(R.id.shuffle_mode);

        if (downItem != null) {
            SubMenu downMenu = downItem.getSubMenu();

            // Check the current item
            if (downMenu != null)
            {
                int selectedId;

                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
                else {
                    selectedId = R.id.shuffle_mode_on;
                }

                // Check the selected item
                MenuItem item = downMenu.findItem(selectedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            // Check the current item
            if (repeatMenu != null)
            {
                int selectedId;

                Playlist.RepeatMode mode = getRepeatMode();

                // An unexpected repeat mode checks the off entry.
                switch (mode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                // Check the selected item
                MenuItem item = repeatMenu.findItem(selectedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Ringtone
            case REQUEST_SET_RINGTONE:
                // A request with no results, such as an interrupted one, grants nothing, so
                // nothing is saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            // Notification sound
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // Alarm sound
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after any result, including codes passed to the
        // superclass, so a later grant cannot act on an old row.
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return, using the manager's last status.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275777_PlaylistManager.getStatus(this);

            // An EXPANDED status triggers a new expansion; a SAVED status reloads the saved file,
            // which is accepted when it is at most one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the Activity is about to be recreated for a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save track info
        if (this.pendingInfoItem != null) {
            // Written only when a lookup is pending, so that on restore a missing key means there
            // is none.
            outState.putParcelable(EXTRA_GETTINGTRACKINFO, this.pendingInfoItem);
        }

        outState.putString(EXTRA_LASTBAD7HTML, this.lastBadHtml);
        outState.putBoolean(EXTRA_SHOWINGTRACKINFO, this.showingTrackInfo);

        // Read scroll position
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The scroll is read from the live view, so the saved value matches what the user
            // sees.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(EXTRA_TRACKINFOSCROLLY, this.trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACKINFOTITLE, this.trackInfoTitle);
        outState.putString(EXTRA_TRACKINFOALBUM, this.trackInfoAlbum);
        outState.putString(EXTRA_TRACKINFOARTIST, this.trackInfoArtist);
        outState.putString(EXTRA_TRACKINFOYEAR, this.trackInfoYear);
        outState.putString(EXTRA_TRACKINFOSHOUTCAST, this.trackInfoShoutcast);
        outState.putString(EXTRA_TRACKINFODESC, this.trackInfoDescription);
        // The spinner and refresh flags are saved so that onCreateOptionsMenu can bring back the
        // same menu state.
        outState.putBoolean(EXTRA_REFRESH_ACTION, progressAnimating);
        outState.putBoolean(EXTRA_REFRESH_ACTION_ENABLED, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLISTEXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the current type of stream
        this.streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting, for example
        // after playTrackAt bound early.
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;

            // Connect to the player service
            Intent startIntent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);

            // PLAYER_TYPE 0 is the same value that the play button sends.
            startIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the player if it is not running; the connection then
            // reconciles the playlists.
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // One receiver covers all five player broadcasts; its handler keeps only those that
            // concern this playlist.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The ringtone service's result actions are received here while the screen is started.
        if (ringtoneReceiver == null) {
            final IntentFilter saveFilter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");

            saveFilter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, saveFilter);
            }
        }

        // The manager's results arrive only while the screen is started; a result sent while
        // stopped is missed, and onRestart asks again using the manager's status.
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            // LOADED from the cache starts the cleanup pass against the current playlist.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Update the track name and seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, since
        // that work ends with its own save.
        if (playlistExpandable && !Audio275777_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylistFile();
        }

        if (this.cleanupTask != null) {
            // Stops the cleanup walk so that it does not use a cache that is about to be unbound.
            this.cleanupTask.cancel(true);

            this.cleanupTask = null;
        }

        // Disconnect the service
        if (serviceBound || bindRequested) {
            // Also unbinds when only a bind was requested, since a bind that has not connected yet
            // still holds the connection.
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        // The cache binding made in onStart is always undone here, pairing each start with one
        // stop.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            // Unregister the audio service receiver
            unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister the ringtone receiver
            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister this activity's playlist receiver
            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release widget handles
        trackTitleView = null;
        // The views are looked up again after a restart, so no stale widget is updated.
        seekBar = null;

        // The spinner stops with the screen; the next start may replay it from the saved flags.
        this.stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Every entry carries the row position as its item id, which onContextItemSelected
                // reads back.
                menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache entries depend on the row's cache record; with no cache bound, an
                // empty record is passed instead.
                CacheMenu.add(menu, item, position, cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the device reports a phone radio, matching the
            // check in setTrackAs.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(MENU_SAVE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_SAVE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_SAVE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows the given text as the track title and keeps it as the status text.
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives even when the view is not there yet.
        statusText = title;

        // Looked up lazily; onStop and playTrackAt null the field so that it is found again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is found on first use and then reused, the same pattern as the title and total
     * time.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens while the time view is unknown, since there is nothing to make visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            // Restores visibility, since the last blink may have left the time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a stopped player at 0:00 with an empty bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, so it is found again after onStop cleared
        // it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The bar is enabled only while the service plays a list with the same items as the
            // local one; otherwise it is disabled and left as it was.
            if (audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track length in milliseconds; for example, a 185000
                    // ms track gives max 185000, and position 61000 shows 1:01.
                    this.seekBar.setMax(audioService.getDuration());

                    // Sets the title only when no title view has been found yet, for instance
                    // right after playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Get current position from the service in milliseconds
                    int position = audioService.getPosition();

                    // Update the seek position and current time
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Get the track length
                    int duration = audioService.getDuration();

                    // A duration of -1 means that the length is not known yet, and the total shows
                    // 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Update again in 1 second
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling, which stops by itself when playback
                        // stops.
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // Without a track, the bar stays enabled but empty.
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code is ignored, so the
                        // polling cannot feed back into the player.
                        if (fromUser) {
                            // If the service is not null then set the seek position
                            if (audioService != null) {
                                // Seeks only while the service still plays this list, but the
                                // label follows the drag either way.
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Plays the same role as the receiver's state updates for the buttons, for when no
                // broadcast has arrived yet.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when the player is playing and the
        // service plays this list, play in every other case, such as a service playing another
        // list.
        boolean showPause = playing && isServicePlayingPlaylist();

        // Get views in the music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds a list with the same items, even when it is paused or
        // stopped.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String url) {
        // The cache's string value for a url is taken as the local file path; a null or empty url,
        // or an unbound cache, counts as no file.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getStringValue(url)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void mergePlaybackState(Playlist newList) {
        // Moves the player's current track and playback state onto the new list, then makes it the
        // service's list; nothing happens without a bound player.
        if (audioService != null && newList != null) {
            Playlist listInUse = audioService.getPlaylist();

            if (listInUse != null) {
                Playlist.initialize();

                // When the service's list equals the current playlist, no index mapping is needed
                // and only the state is copied.
                if (!listInUse.isEqualTo((Object) playlist)) {
                    // A service list with other items stops the merge here, leaving the service's
                    // list unchanged.
                    if (!listInUse.sameAs(newList)) {
                        return;
                    }

                    // Starts from the service list's current index, trusting it only if that row
                    // is still the service's current item.
                    int playingTrack = listInUse.getCurrentIndex();

                    if (playingTrack == -1 || !AudioItem.isSameTrack(listInUse.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Otherwise the item is searched in the new list, first as an item and
                            // then by its uri; for example, an item that moved from row 4 to row 2
                            // yields 2.
                            playingTrack = newList.indexOf(item);

                            if (playingTrack == -1) {
                                playingTrack = newList.indexOf(item.uri);
                            }
                        }
                        else {
                            // A player with no current item leaves -1, and the new list's index is
                            // not changed.
                            playingTrack = -1;
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new list keeps
                    // the new list's own index.
                    if (newList.isValidIndex(playingTrack)) {
                        newList.setCurrentIndex(playingTrack);
                    }
                }

                // The new list takes the player's state, for instance PAUSED, so that its rows
                // draw the matching icons.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Refresh the audio service list
            audioService.setPlaylist(newList);
            // trackIndex is reset as after every setPlaylist call in this activity.
            audioService.trackIndex = 0;
        }
    }

    void refreshTrackList() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls swap the list into it so the
            // RecyclerView keeps its adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275777));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                // Reads the row saved by saveListPosition, starting at row 0 when nothing was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                // && binds before ||, so autoplay runs when the player is stopped, or when it is
                // paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }

                // The request is used up whether or not playback started.
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMilli) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.LOAD", null, this, Audio275777_PlaylistManager.class);

        // Asks the manager to load the saved playlist file; its answer arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275777_playlist.json");
        // The maximum accepted age of the saved file in milliseconds, as chosen by the caller.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);

        this.startService(intent);
    }

    private void expandPlaylist() {
        // Rebuild the playlist
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275777_PlaylistManager.class);

        // A playlist holding only the key, the modes and the owner is set as the manager's current
        // playlist, and the track resource ids go in the intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.key = "Audio275777/playlist_759896_710560_275777";

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.owner = this.getClass().getName();

        // Set before the service starts, so that the expansion has this playlist as its current
        // one.
        Audio275777_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Resources describing the tracks
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275777_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275777_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275777_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275777_track_types);

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275777_playlist.json");

        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until an EXPANDED or expansion error broadcast stops it.
        startRefreshAction();
    }

    private void playTrackAt(int index) {
        // Set the track index
        if (playlist != null) {
            // The local index is set even when playback cannot start, so the highlighted row
            // follows the choice.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that row and the player is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // Player service replaces the playlist in use with this playlist
            audioService.setPlaylist(playlist);

            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Start playback of the tracks, starting at the selected index
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // The index in the intent tells the service which track to start.
            startIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);

            startService(startIntent);

            // Look up the title view again on the next update
            trackTitleView = null;

            // An unbound player is bound with the same intent; the connection then finishes the
            // set-up.
            if (!serviceBound) {
                // Not yet connected, so bind the service
                bindRequested = true;

                this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // When the player is already bound, the bar and buttons are refreshed at once.
                updateSeekBar();
            }
        }
    }

    private String getTypeLabel(int mediaType) {
        String result;

        // Maps the three RingtoneManager types to their labels; any other type throws, so callers
        // pass only those three.
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }

        return result;
    }

    private void setTrackAs(int trackIndex, int type) {
        // External storage must be mounted; otherwise the error names the sound type through
        // getTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // An index outside the list leaves item null and shows the could-not-get-item
                // error.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be used
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    // Ringtones need a phone radio
                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The save is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its RINGTONE_SET or ERROR broadcast reaches
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void handleSavePermission(int requestCode, int trackIndex) {
        // Recorded first, so the permission callbacks can resume the save for the same row and
        // type.
        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a reason should be shown, the user sees it first; OK
                // requests the permission with the recorded code, while Cancel or dismissing
                // clears the pending values.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending permission and track ID
                                Audio275777.this.pendingPermission = -1;
                                Audio275777.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio275777.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermission);
                                break;

                            default:
                                // Clear pending permission and track ID
                                Audio275777.this.pendingPermission = -1;
                                Audio275777.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending permission and track ID
                        Audio275777.this.pendingPermission = -1;
                        Audio275777.this.pendingTrackIndex = -1;
                    }

                });

            } else {
                // Otherwise the permission is requested at once, with the request code that
                // onRequestPermissionsResult maps back.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: each code maps to its RingtoneManager type and the save starts
                // immediately.
                case REQUEST_SET_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending values are cleared after an immediate save, as the permission callbacks
            // do after theirs.
            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // One listener serves both buttons, and the callers tell them apart by the button id.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API 23 apps hold the settings permission from install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private void handleSettingsPermission(final int requestCode, final int trackIndex) {
        // The pending values survive while the user is on the settings screen, and
        // onActivityResult uses them.
        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask the user to allow modifying system settings
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending permission and track ID
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission to allow modifying settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Opens the system page where the user allows this package to change
                        // system settings.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));

                        // Code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Clear pending permission and track ID
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending permission and track ID
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // The local list takes the mode, and turning shuffle on also reorders it.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist listInUse;

        // The service's list gets the same mode even when it differs from the local list.
        if (audioService != null) {
            listInUse = audioService.getPlaylist();
        }
        else {
            listInUse = null;
        }

        if (listInUse != null) {
            listInUse.shuffleMode = mode;

            // Shuffle the service's list unless it is the list shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !listInUse.matches(playlist) : true)) {
                listInUse.shuffle();
            }
        }

        // The indicator follows the new mode even when neither list exists.
        updateShuffleIndicator(mode);

        // Stored in a shared preferences file opened by name, so the chosen mode outlives the
        // activity and getShuffleMode reads it back.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes synchronously, so the next getShuffleMode read sees the new value.
                editor.commit();
            }
        }

        // Null or empty messages show no toast, as menu choices pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get settings from preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", 0);

        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL; a stored name that is not a ShuffleMode
            // constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The fallbacks run only when no preferences were returned: the local list's mode first,
        // then the service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startRefreshAction() {
        // With the menu item present, the start runs now and the deferred flag is cleared; without
        // it, the flag records the start for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressAnimating = false;
        }
        else {
            // Start once the menu item exists
            progressAnimating = true;
        }
    }

    void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared in both cases, so a start still waiting for the menu is also dropped.
        progressAnimating = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first row fully on screen is saved; NO_POSITION, as in an empty list, saves row
            // 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            // Save the list index and player state
            SharedPreferences prefs = getPreferences(0);

            // getPreferences(0) is private to this activity and is the same store that
            // refreshTrackList reads.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        // Besides the scroll row, the local playlist's state name and current
                        // index are saved with it.
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // For example, -1 with a toolbar_theme attribute takes the icon color from that theme,
        // while -1 without one keeps the previous iconColor.
        if (textColor == -1) {
            // Take the color from the toolbar theme, if there is one
            int defStyle = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (defStyle != 0) {
                iconColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, defStyle));
            }
        }
        else {
            iconColor = textColor;
        }

        // Default tint is to use icon color
        tintColor = iconColor;

        // The tint equals the icon color unless the toolbar theme supplies its own tint based on
        // it.
        int toolbarStyle = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarStyle), iconColor);
        }

        // Play, pause, previous, next and both time labels use iconColor; the two mode indicators
        // use tintColor here and are recolored by the update methods.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    // Fills the track info fields from the item and its stream status
    private void fillTrackInfo(AudioItem item, TrackMetadata shoutcastData) {
        // Compared with TrackMetadata.empty() by reference, so only that exact instance counts as
        // no status.
        if (shoutcastData != null && shoutcastData != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (shoutcastData.getSummary().length() > 0) {
                // A non-empty summary follows the title after a blank line, for example "Radio",
                // an empty line, then the summary.
                trackInfoTitle = item.title + lineSep + lineSep + shoutcastData.getSummary();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate; an online value of 0 counts as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastData.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastData.currentListeners), Integer.valueOf(shoutcastData.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastData.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastData.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastData.bitrate)))
                    .toString();
        }
        else {
            // Without stream status the title is the item's title, and the stream section is empty
            // and therefore hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so the dialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastData) {
        // Cleared before posting, so a save made in between does not resume a finished lookup.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // Posted to the UI thread, since this method may be called from a lookup callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, shoutcastData);

                    // A new info dialog starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String currentHtml) {
        boolean result = false;

        if (currentHtml != null) {
            // For example, lastBadHtml "a" and uri "b" give true, while "a" gives false; a null
            // uri always gives false.
            result = !currentHtml.equals(lastBadHtml);
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", 0);

        if (prefs != null) {
            // Works like getShuffleMode, with the name stored under REPEAT_MODE and OFF as the
            // default.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallbacks run only without preferences: the local list, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service takes the mode through its own setter, while the local list's field is
            // set directly.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Written under REPEAT_MODE, the same key that getRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and uses iconColor; any other mode resets the
            // shuffle drawable and uses tintColor.
            switch (mode) {
                case SHUFFLE: // Shuffle on
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL: // No shuffle
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // OFF and unexpected modes use the plain repeat icon with tintColor; ONE_TRACK uses
            // the repeat-one icon; ALL_TRACKS uses the plain icon with iconColor.
            switch (mode) {
                default:
                case OFF: // No Repeat
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: // Repeat one
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS: // Repeat all
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));

                    // This filter is applied last and is the one that stays on the button.
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275777.PlaylistManager.action.SAVE", null, this, Audio275777_PlaylistManager.class);

        // The same file name as loadPlaylist, so a later load reads what is saved here.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275777_playlist.json");

        // The manager takes the list through its static current playlist, which is set before the
        // save is started.
        Audio275777_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once and reused, so a new message replaces the text on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Reuse the toast to show the text
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String describeTrack(AudioItem item) {
        String trackTitle;

        // For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and
        // album alone gives "Song (Live)". A remote item adds a space and its url. Without a
        // title, the url is used alone, and a null item gives an empty name. A non-empty result is
        // wrapped in the listening_to text; an empty one is returned as is.
        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // A year alone gives "Song (1999)", and artist with year gives "Song (Band,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String stringValue1 = trackTitle + " (";

                    if (hasArtist) {
                        stringValue1 = stringValue1 + artist;

                        if (hasAlbum) {
                            stringValue1 = stringValue1 + ", " + album;
                        }

                        if (hasYear) {
                            stringValue1 = stringValue1 + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        stringValue1 = stringValue1 + album;

                        if (hasYear) {
                            stringValue1 = stringValue1 + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        stringValue1 = stringValue1 + year;
                    }

                    // The closing bracket is added only when at least one of the three details was
                    // present.
                    stringValue1 = stringValue1 + ")";

                    trackTitle = stringValue1;
                }

                // Append url if it is a stream
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
            else {
                trackTitle = "";
            }
        }
        else {
            trackTitle = "";
        }

        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }
}
