/*
 * An Android screen that shows a list of audio tracks with playback controls. It drives a bound
 * playback service and a bound download-cache service, and it follows their progress through
 * broadcast receivers. At creation the playlist is either built straight from resource arrays or
 * requested from Audio275766_PlaylistManager. The manager's LOADED or EXPANDED broadcast installs
 * the playlist, copies it into the playback service and redraws the list. Button presses, row taps
 * and context-menu choices become intents or direct calls on the two services, and the services'
 * state broadcasts update the seek bar, title and play/pause buttons. The services are bound and
 * the receivers registered in onStart and released in onStop. Shuffle and repeat modes are kept in
 * shared preferences and read back whenever they are needed.
 */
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
 * The activity is itself the click listener and both adapter listeners, so refreshTrackList passes
 * the same instance three times to PlaylistAdapter, and row taps and long-press menus reach the
 * methods below along with button clicks.
 */
public class Audio275766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Passed to ResourceNames.getName to build the fallback share text when no track text can be
     * built; nothing in this class assigns it after declaration.
     */
    int listeningFallbackId = -1;
    /**
     * Set as the key of every Playlist.PlaylistExpander this class builds, both the direct build
     * in onCreate and the definition handed to the manager in expandPlaylist.
     */
    private final static String PLAYLIST_KEY = "Audio275766/playlist_759896_710560_275766";
    /**
     * The same file name goes with the load, save and expand requests, so a saved playlist is what
     * a later load reads back.
     */
    private final static String PLAYLIST_FILENAME = "Audio275766_playlist.json";
    /**
     * Queued for loading on the cache service as soon as cacheConnection connects.
     */
    private final static String CACHE_FILENAME = "Audio275766_cache.dat";
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat mode names, written by
     * setShuffleMode and setRepeatMode and read by getShuffleMode and getRepeatMode.
     */
    private final static String MIVORIO_ACTIVITY_STATE = "com.mivorio.dev710560.app759896.AudioActivity";
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. onCreate and onRestart pass this as the
     * maximum age of a saved playlist; onCreate passes 0 instead when it restores a track-info
     * state.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Context-menu group ids. The menu item id carries the playlist index, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private final static int RINGTONE_MENU_GROUP = 1;
    private final static int NOTIFICATION_MENU_GROUP = 2;
    private final static int ALARM_MENU_GROUP = 3;
    private final static int SHARE_MENU_GROUP = 4;
    private final static int TRACK_INFO_GROUP = 6;
    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog cycle.
     */
    final static int GET_METADATA_DIALOG = 3;
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected next to the groups this class adds
     * itself; the sharing, ringtone and info groups above are added in onCreateItemContextMenu.
     */
    private final static int DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int DOWNLOAD_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_GROUP = 13;
    private final static int PLAY_GROUP = 14;
    private final static int TRACK_COMPLETE_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int RESET_PROGRESS_GROUP = 18;
    private final static int DELETE_GROUP = 19;
    /**
     * Used both as the runtime-permission request code and as the value of pendingPermissionType,
     * so onRequestPermissionsResult can switch on the request code to pick the sound type.
     */
    private final static int PERMISSIONS_FOR_RINGTONE = 1;
    private final static int PERMISSIONS_FOR_NOTIFICATION = 2;
    private final static int PERMISSIONS_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private final static int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Intent extra keys shared with the playback and cache services for autoplay, source uri,
     * track index and player type.
     */
    private final static String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app759896.extra.AUTOPLAY";
    private final static String EXTRA_FROM_URI = "com.mivorio.dev710560.app759896.extra.FROM_URI";
    private final static String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app759896.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app759896.extra.PLAYER_TYPE";
    private final static PlayerType DEFAULT_PLAYER_TYPE = PlayerType.STREAM;
    /**
     * The one permission asked for before a track is set as a system sound.
     */
    private final static String[] TRACK_STORAGE_PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE" };
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls with -1 so that the
     * toolbar theme decides them.
     */
    private int accentColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBinding turns true as soon as bindService is called, and serviceBound turns true once
     * the connection arrives. Checking both in onStart keeps a second bind from starting while the
     * first is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Contents of the track-info dialog. They are kept in fields so that onSaveInstanceState can
     * store them and onPrepareDialog can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True when the track list is expandable according to Playlist.isExpandable; then the list is
     * loaded, saved and expanded through Audio275766_PlaylistManager instead of being built
     * locally.
     */
    private boolean playlistExpandable;
    private boolean expandPlaylistOnResume;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and shown again in
     * onCreate, and the Stopped handling compares it with the no-track text.
     */
    private String statusText;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheStore.Callback cacheStateListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private int currentRotation = -1;
    /**
     * Each flag gates both the context-menu entry and the handling of its selection, so a disabled
     * entry is ignored even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 means no request is in progress. It is set when the write-settings or storage step begins
     * and cleared when that step ends or is refused.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, which later goes to
     * setItemAsSound as its list index.
     */
    private int pendingRingtoneType = -1;
    private boolean cacheBound;
    private static boolean startupPending = true;
    private PlayerType streamType = DEFAULT_PLAYER_TYPE;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean retainingInstance = false;

    /**
     * The track whose metadata is being fetched. It is saved as a parcelable so that after
     * recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel handler cancels it, and so do onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * A uri equal to this value is not fetched again by onPrepareDialog; the track info is shown
     * without a fetch. It is volatile and saved in the instance state.
     */
    volatile String lastBadHtml;

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if(v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands this activity's playlist to the service, then starts the play action
                // at the playlist's current index. A missing playlist gives index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio275766.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio275766.this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275766.this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.prev:
                // When the service holds this activity's playlist, the service moves to the
                // previous track. Otherwise only the local cursor moves, and the list is redrawn
                // so the highlighted row follows it.
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio275766.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio275766.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                // Same split as for previous. Without the service, the local playlist advances
                // with a MANUAL trigger.
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio275766.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio275766.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two states and names the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, a tap while
                // ONE_TRACK is stored saves ALL_TRACKS and shows the repeating-all text.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again on each start, so a change made elsewhere takes
        // effect when the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised before bindService so that a second onStart before the
        // connection arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so every start registers a fresh receiver.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager reports loaded, not-loaded, saved, expanded and error outcomes.
            // PlaylistManagerReceiver acts on all of them except saved.
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // If the service is not connected yet, this leaves the seek bar disabled.
        // onServiceConnected calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to file on stop, unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio275766_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task reads the services and playlist from this activity, so it is cancelled
        // before the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceBinding is checked
        // as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Clearing the cached views makes the next updateSeekBar and setTrackTitle look them up
        // again; a title lookup after this also refreshes the title text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker with the key
        // "material".
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275766_activity_title);

        // The control bar is inflated from a stub. With View.NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If inflation returns no view, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) stub.setVisibility(View.GONE);
        }

        // The buttons are kept in fields because updatePlayPauseVisibility toggles them on every
        // state change. It looks them up itself if they are still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state shows that track info was being fetched or shown.
        boolean restoredMyState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored track-info state later selects a maximum age of 0 when the playlist is
            // loaded.
            restoredMyState = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service broadcast arrives.
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // One of three paths is taken. The manager may already be loading or expanding, the list
        // may need loading through the manager, or the list may be built here from resource
        // arrays.
        expandPlaylistOnResume = false;
        if (Audio275766_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, no new request is sent. On a fresh start the expandable
            // flag is still computed so that the refresh action appears.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio275766_track_types, R.array.Audio275766_track_files);
            }
            if (Audio275766_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275766_track_types, R.array.Audio275766_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86,400,000 ms old; a screen
                // recreated while showing or fetching track info passes 0L instead.
                loadPlaylist(!showingTrackInfo && !restoredMyState ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored shuffle and repeat modes, and it is shown without a broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = Audio275766.PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio275766_track_files,
                        R.array.Audio275766_track_titles, R.array.Audio275766_track_descriptions, R.array.Audio275766_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.owner = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMan = (WindowManager) getSystemService(WINDOW_SERVICE);
        //noinspection deprecation
        Display defaultDisplay = winMan.getDefaultDisplay();
        if (defaultDisplay != null) {
            currentRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts that track.
        if(index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index. Every entry uses the playlist index as its item
        // id so that onContextItemSelected can map the choice back to a track.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                /* Provide submenu option to get track info. */
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
                // When the cache service is not bound, CacheItem.empty() is passed in place of a
                // cache entry.
                CacheMenu.add(menu, item, index, audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            /* Provide submenu option to set as phone ringtone. */
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            /* Provide submenu option to set as notification sound. */
            if(notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            /* Provide submenu option to set as alarm sound. */
            if(alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            /* Provide submenu option to share sound. */
            if(shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index given in onCreateItemContextMenu; -1 marks an item
        // that did not come from those menus and goes to super.
        int position = item.getItemId();
        boolean selected = position != -1;
        if(!selected) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if(ringtoneMenuEnabled) {
                        // The write-settings permission is checked first. If it is missing, the
                        // system settings screen is shown, and onActivityResult continues with the
                        // storage step using the stored type and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if(notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if(alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_FOR_ALARM, position);
                        }
                    }
                    break;
                // The track is stored before showDialog, because onPrepareDialog reads
                // pendingTrackInfoItem to decide which metadata fetch to start.
                case TRACK_INFO_GROUP:
                    if(playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if(clickedItem != null) {
                            clickedItem.source.isLive();
                            pendingTrackInfoItem = clickedItem;
                            showDialog(GET_METADATA_DIALOG);
                        }
                    }
                    break;
                // The share text comes from buildNowPlayingText. An empty result, such as for an
                // item with no title and no uri, falls back to the listening-to text built from
                // listeningFallbackId.
                case SHARE_MENU_GROUP:
                    if(shareMenuEnabled) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            AudioItem clickedItem = playlist.getItem(position);
                            if(clickedItem != null) {
                                String title = buildNowPlayingText(clickedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ResourceNames.getName(this, listeningFallbackId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio275766.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio275766.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                // Cancelling a download is only possible while the cache service is bound.
                case CANCEL_DOWNLOAD_GROUP:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if(clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;
                // Live streams and items that are not downloadable are skipped. A bound cache
                // service is called directly; otherwise the cache service is started with a
                // DOWNLOAD intent that carries the uri and the autoplay flag true.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if(playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, clickedItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play, but with autoplay false in both the direct call and
                // the intent.
                case DOWNLOAD_GROUP:
                    if(playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, clickedItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case PLAY_GROUP:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case TRACK_COMPLETE_GROUP:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    // Pause and stop act only when the service holds this activity's playlist and
                    // the chosen row can play. A pause chosen on another row of the same playlist
                    // still pauses whatever the service is playing.
                    if(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio275766.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_GROUP:
                    if(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio275766.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset sets the stored position under the track's key to 0. If this playlist is
                // in the service and the row can play, the player is also moved to position 0. The
                // list is redrawn only if something was reset.
                case RESET_PROGRESS_GROUP:
                    if(audioService != null && playlist != null) {
                        boolean updateItem = false;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getKey(position), 0);
                            }
                            updateItem = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.putInt(playlist.getKey(position), 0);
                            updateItem = true;
                        }
                        if(updateItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // the cache service is not bound.
                case DELETE_GROUP:
                    if(playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if(clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(clickedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, clickedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the choice as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one and onPrepareDialog starts a new fetch. The
                // removal only happens while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_METADATA_DIALOG);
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

        // When the share action is enabled it is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed. A spinner requested before
        // the menu existed starts now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // The running metadata task is cancelled and the service reference dropped. Stopping
            // the blinker ends the flashing of the time text.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is in progress, so onCreate can tell a
        // fetch in progress from one that has finished.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is shown. Otherwise the last
        // stored trackInfoScrollY is saved unchanged.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current index are stored on every pause, so
        // refreshTrackList can scroll back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the manager's last recorded status decides the next
        // step. EXPANDED starts a new expansion, and SAVED reloads the file with the one-day age
        // limit.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item that matches the stored mode is checked each time the menu is prepared,
        // so the marks follow changes made with the control-bar indicators.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    // Any repeat mode other than the three named ones is shown as off.
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The shuffle items leave processed false, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Refresh stores the list position, then asks the manager to rebuild the playlist; the
            // spinner starts inside expandPlaylist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio275766.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275766.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Sharing prefers the service's track. Its title counts only if it is non-empty and
            // not the no-track text, and a remote item adds its uri. For example, title "Song"
            // with a remote uri gives the listening-to text for "Song" followed by a space and the
            // uri. Without a service track, the playlist's current item is used through
            // buildNowPlayingText. If the text is still empty, the fallback text is used.
            case R.id.share:
                String msg = "";
                String itemTitle = "";
                if(audioService != null && audioService.hasTrack()) {
                    itemTitle = audioService.getTrackTitle();
                    if(itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getItem());
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceNames.getName(this, listeningFallbackId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch supplied no toolbar colour; then the control bar background is left
        // as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int swatchTitleTextColor) {
        // With -1 the accent comes from the toolbar theme, and if the theme attribute is 0 the
        // previous accent stays. Any other value is used as the accent directly.
        if (swatchTitleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = swatchTitleTextColor;
        }
        // The tint starts equal to the accent and is derived from the theme when one is set. The
        // shuffle and repeat indicators use it for their inactive look, while updateShuffleIcon
        // and updateRepeatIcon switch active modes to the accent.
        toolbarTint = accentColor;
        int toolbarThemeName = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeName != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarThemeName), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues with the
        // storage step for the stored type and index. A refusal clears both pending values.
        if(requestCode == WRITE_SETTINGS_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the permission type given to requestPermissions, so it selects the
        // system sound type. For example, PERMISSIONS_FOR_ALARM with a grant sets the pending
        // track as the alarm sound.
        switch (requestCode) {
            case PERMISSIONS_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, so a stale index cannot
        // be reused.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The playlist cursor is moved first. The item is then checked through the adapter, and if the
     * item exists and the service is connected, the service receives the playlist and a play
     * intent for the index.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio275766.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the title view makes updateSeekBar fetch the new track title from the
            // service.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind. The seek bar is
            // updated when onServiceConnected runs; otherwise it is updated at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read to reach it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blinker, so the current time flashes as soon as the
            // screen connects.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) blinker.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist receives this activity's playlist. A
                // service holding another, non-empty playlist is left alone, and isPlaylistPlaying
                // stays false.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only take over the service's playlist when it is this activity's playlist.
                    if(playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if(expandPlaylistOnResume) {
                    playTrack(0);
                    expandPlaylistOnResume = false;
                }
            }
            // The icons are refreshed from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is queued for loading as soon as the service connects.
            // AudioCacheServiceReceiver starts a CacheSyncTask when a LOADED broadcast arrives.
            audioCacheService.queueLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible. The playback service's
     * Paused state starts the blinker, and Preparing, Playing and Stopped stop it and make the
     * text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms only while the service is playing. A pause or stop ends the
     * loop, and the Playing broadcast restarts it through updateSeekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seconds = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if(seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is enabled only when the service holds this activity's playlist. The service
            // may be playing another screen's list, and then the bar stays disabled.
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    // The bar's maximum is the track duration, and progress is the position in the
                    // same units that TimeFormatter formats. For example, a position of 75 with a
                    // duration of 200 fills three eighths of the bar.
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int seconds = audioService.getPosition();
                    if(seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seconds = audioService.getDuration();
                    if(seconds != -1) {
                        setTotalTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only moves made by the user seek, and only while this playlist is in the
                // service. The time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The play/pause swap is refreshed from the service's playing flag on each update.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button is shown only while this activity's playlist is playing.
        boolean showPause = playing && isPlaylistPlaying();
        // Exactly one of play and pause is visible. Pause shows only while the service is playing
        // this activity's playlist.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists yet, so it can be saved and shown
        // again after recreation.
        statusText = text;
        if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)"; with no
     * artist, album or year it stays "Song". A remote item gets its uri after a space. With no
     * title the uri alone is used. A non-empty text is wrapped in R.string.listening_to; otherwise
     * the result is empty.
     */
    @SuppressWarnings({"ConstantConditions", "SizeReplaceableByIsEmpty"})
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist, album and year join as "Song (Live, 1999)", and a year alone
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
                else text = "";
            }
        }
        // The raw text is only wrapped when non-empty, so callers can check for length 0 and use
        // their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;
        // The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffling.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the mode too. It is shuffled on its own only when there is
        // no local playlist or the two playlists do not match.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so a getShuffleMode right after this returns the new mode.
        SharedPreferences prefs = getSharedPreferences(MIVORIO_ACTIVITY_STATE, 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; indicator taps pass a message.
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and colours it with the accent. Every other mode
            // resets the drawable and uses the toolbar tint.
            switch (mode) {
                case SEQUENTIAL:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, in
        // that order, so all four agree afterwards.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(MIVORIO_ACTIVITY_STATE, 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable, and both repeating modes end with the accent
            // colour. OFF and any other value use the plain drawable with the toolbar tint.
            switch (mode) {
                case OFF:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(MIVORIO_ACTIVITY_STATE, 0);
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            // The stored name is turned back into the enum, with SEQUENTIAL when nothing is
            // stored. The playlist or service mode is consulted only when no preferences object is
            // returned.
            String modeName = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(MIVORIO_ACTIVITY_STATE, 0);
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            // Same lookup for repeat, with OFF when nothing is stored.
            String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All player broadcasts are ignored unless the service holds this activity's playlist,
            // so another screen's playback does not change this screen's controls.
            if(!isPlaylistPlaying()) {
                return;
            }
            if("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state arrives as an enum name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // resets the time to "0:00".
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseVisibility(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts flashing the time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows the play button and blanks the title,
                    // unless the title already reads as the no-track text.
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only if it has been looked up since the last
                // onStop.
                if(seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Any other text is replaced by an empty
                // title while the service is stopped, unless the current title is the no-track
                // text.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                if(errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * True when the service is connected and holds this activity's playlist, whether or not audio
     * is actually playing at the moment.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. By the time
     * PlaylistManagerReceiver calls this, the playlist field already refers to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.initialize();
                // When the service's playlist differs from the current one, the service's position
                // is carried over. A list that is not the same as the new one is left untouched in
                // the service, and the method returns.
                if(!servicePlaylist.isEqualTo((Object) playlist)) {
                    if(!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise that item is searched in the new list, first as an
                    // item and then by uri. For example, if the service plays X at index 3 and the
                    // new list has X at 5, the new list's current index becomes 5.
                    int curIndex = servicePlaylist.getCurrentIndex();
                    if(curIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            curIndex = newPlaylist.indexOf(currentItem);
                            if(curIndex == -1) curIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            curIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced; afterwards it would
                // compare the service against the new list. A service with no playlist counts as
                // playing this one.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Stored modes override the modes that came with the loaded playlist, so the
                // user's last choice wins.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275766_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back to file at once.
                    savePlaylistToFile();

                    // If the service was holding this screen's list, it now gets the new one, even
                    // when syncServicePlaylist has already skipped it.
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) blinker.start();
                    }
                }
            } else if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list again from resources.
                expandPlaylist();
            } else if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275766_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING needs the spinner
                    // stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            // Any earlier task is cancelled first, so only the latest sync can redraw the list.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275766.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services through the
     * activity field. It brings each playlist row's cache entry in line with what the player is
     * doing, and its result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275766 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if(playlist != null && activity.audioCacheService != null) {
                boolean expiryEnabled = CacheSettings.isExpiryEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean sameAs = playlist.sameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty().
                    // Rows are then only set to PLAYING, STREAMING or PAUSED when the service
                    // plays this list and the row is its current track.
                    AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    int usize = playlist.size();
                    // The loop checks for cancellation on each row, so a cancelled sync stops
                    // partway through and leaves the remaining rows as they are.
                    for(int i = 0; i < usize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        boolean sameTrack = item.isSameTrack(currentItem);
                        if(activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded) {
                                // A downloaded entry is kept only when expiry is enabled and the
                                // cached file still exists. Otherwise its flag is set to false.
                                boolean validDownload = expiryEnabled && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.audioCacheService.getStringValue(uri)).exists();
                                if(!validDownload) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, rows still QUEUED are sent for download,
                            // except live or non-downloadable ones.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row is set to STREAMING or PLAYING while playing,
                        // depending on the service's streaming flag, or to PAUSED. For example, if
                        // track 2 streams and track 0 still says PLAYING, track 0 becomes STOPPED
                        // and track 2 STREAMING, and the list is redrawn.
                        if(sameAs && sameTrack) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(audioService.isPaused()) {
                                activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only downloaded entries are checked.
                    int usize = playlist.size();
                    for(int i = 0; i < usize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        if(activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded) {
                                boolean validDownload = expiryEnabled && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.audioCacheService.getStringValue(uri)).exists();
                                if(!validDownload) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask hands back an Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if the task was not cancelled and at least one entry
            // changed.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static String getEventName()
    {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparing the progress dialog starts the fetch chosen by the track type. Each path
        // either records a task in trackInfoTask or posts the info dialog directly.
        if(id == GET_METADATA_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                // A live stream whose uri equals lastBadHtml is not fetched again; its info is
                // shown at once through Audio275766_ShowTrackInfoTask.
                if(item.source.isLive()) {
                    if(isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio275766_TrackResolveListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else if (handler != null) {
                        handler.post(new Audio275766_ShowTrackInfoTask(this, item));
                    }
                } else {
                    pendingTrackInfoItem = item;
                    InfoListener listener = new Audio275766_TrackInfoListener(this, item);
                    // Assets are read through a file descriptor opened from the app's assets. If
                    // opening fails, the pending state is cleared and the info is shown without
                    // metadata.
                    if(item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3". Without a playlist the uri is used as is.
                            String fileName = folderName != null && !"".equals(folderName) ? folderName+"/"+uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275766_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets have their metadata read by uri
                        // through RemoteMetadataTask.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as when a restored dialog outlived its fetch, the dialog
                // is removed in a posted step after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_METADATA_DIALOG);
                    }
                });
            }
        } else if(id == TRACK_INFO_DIALOG) {
            // Each section is hidden when its text is null or empty. An empty title shows the
            // no-title text instead of being hidden.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() == 0) {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out, which
                            // lets the restored offset land on the text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    void refreshTrackList() {
        if(recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, so the list keeps
            // its adapter across reloads.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio275766.this, Audio275766.this, Audio275766.this, playlist, R.layout.audio_list_row_audio275766));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                // The list scrolls back to the row stored by savePlaybackState, or 0 if none was
                // stored.
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null) layoutManager.scrollToPosition(index);
            }

            if(expandPlaylistOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // This path starts track 0 only when the service is stopped, or when it is paused
                // on another list.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                expandPlaylistOnResume = false;
            }
        }
    }

    private void savePlaybackState() {
        if(layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, such as for an empty list, is
            // stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Without a playlist only the scroll position is stored.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings permission is checked at run time; on older versions it
        // is counted as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as absent.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackInfo) {
        // The fetch is marked finished at once, so onSaveInstanceState stops saving the pending
        // item. The dialog swap is posted to the activity's handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_METADATA_DIALOG);
                // Missing metadata leaves just the item title and an empty status section.
                if(trackInfo == null || trackInfo == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSep = System.getProperty("line.separator");
                    if(trackInfo.getSummary().length() > 0) {
                        // The summary follows the title after a blank line. The status section has
                        // five lines: online state, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoTitle = item.title+lineSep+lineSep+trackInfo.getSummary();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+lineSep+
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)+lineSep+
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)+lineSep+
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners)+lineSep+
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // Artist, album and year are cleared, so sections left over from an earlier track
                // are hidden by onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                //noinspection deprecation
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(item.uri);
            }
        });
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so onPrepareDialog posts the info directly instead of
        // fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queuing
            // behind it.
            if(toast == null) {
                toast = Toast.makeText(Audio275766.this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startRefreshSpinner() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if(refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else  {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Clearing the flag also cancels any spinner request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the choice code.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int permissionType, final int ringtoneType) {
        // The type and index are kept so onActivityResult can continue after the settings screen
        // closes.
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen opens for this package, and its result returns with
                        // WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Refusing or dismissing drops the pending request.
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void requestStoragePermission(final int permissionType, final int ringtoneType) {
        // Three paths follow. With storage access granted the sound is set now. When an
        // explanation is due, a dialog comes first. Otherwise the permission is requested
        // directly, with the type as request code.
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the user confirms,
                                // and it matches the type stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio275766.this,
                                        TRACK_STORAGE_PERMISSIONS, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, TRACK_STORAGE_PERMISSIONS, permissionType);
            }
        } else {
            // With storage access already granted, the system sound type is chosen here, and the
            // pending values are cleared because no result will come back.
            switch(permissionType) {
                case PERMISSIONS_FOR_RINGTONE:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_FOR_NOTIFICATION:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_FOR_ALARM:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    private void setItemAsSound(int listIndex, int sourceType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted. Live streams are refused, and so is the ringtone type
        // without telephony.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) item = playlist.getItem(listIndex);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && sourceType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, which
                        // does the work outside the activity.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", sourceType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int sourceType) {
        switch(sourceType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types have names here; any other value throws.
        throw new IllegalArgumentException("Invalid type: "+sourceType);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager service loads the named file, with maxAgeMillis as the age limit. The result
        // returns as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.LOAD", null, Audio275766.this, Audio275766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.SAVE", null, Audio275766.this, Audio275766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager through its static setter before the save request
        // starts.
        Audio275766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275766.PlaylistManager.action.EXPAND", null, Audio275766.this.getApplicationContext(), Audio275766_PlaylistManager.class);
        // The definition carries the key, source, stored modes and owner, but no tracks. The
        // tracks come from the four resource-array ids put into the intent.
        Playlist.PlaylistExpander playlistDef = new Playlist.PlaylistExpander(this);
        playlistDef.key = PLAYLIST_KEY;
        playlistDef.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistDef.shuffleMode = getShuffleMode();
        playlistDef.repeatMode = getRepeatMode();
        playlistDef.owner = getClass().getName();

        Audio275766_PlaylistManager.setCurrentPlaylist(playlistDef.build());

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275766_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275766_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275766_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275766_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager is asked to save after expanding. The EXPANDED broadcast then installs the
        // result, and the spinner started below runs until that broadcast or an ERROR_EXPANDING
        // error.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }
}
