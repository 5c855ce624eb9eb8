/*
 * Shows one fixed audio playlist in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives a bound AudioService by sending it start intents.
 * The playlist is either built at once from resource arrays in onCreate or, when those arrays must
 * be expanded, loaded, expanded and saved by Audio275778_PlaylistManager, which hands the result
 * back through a static accessor and a broadcast caught by PlaylistManagerReceiver. Shuffle and
 * repeat modes live in shared preferences and are copied into both the local playlist and the
 * service's copy. An AudioCacheService is bound from onStart to onStop, and its LOADED broadcast
 * starts CacheCheckTask, which reconciles cache entries off the main thread. Item context menus
 * open a track-info dialog filled by background fetch tasks, manage downloads, and set a track as
 * a ringtone after a write-settings step and a storage-permission step.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; populateList passes this instance to PlaylistAdapter for all three roles,
 * so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio275778 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the managed dialogs of onCreateDialog and onPrepareDialog: DIALOG_FETCH_TITLE is the
     * indeterminate progress dialog shown while metadata is fetched, and DIALOG_TRACK_INFO shows
     * the result that showTrackInfo stores in the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCH_TITLE = 3;

    /**
     * Text for the rows of the track-info dialog, written by showTrackInfo and read by
     * onPrepareDialog; they are saved to and restored from the instance state so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while DIALOG_FETCH_TITLE is up; onCreate treats a restored
     * non-null value as a fetch still to finish, and showTrackInfo, the progress dialog's cancel
     * listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BackgroundTask trackInfoTask;

    /**
     * hasNewHtml returns false for a uri equal to this value, and onPrepareDialog then shows
     * live-stream info without starting MetadataFetchTask; the value is carried across recreation
     * in the instance state, and volatile makes a write from any thread visible to later reads.
     */
    volatile String lastErrorHtml;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; each
     * use is guarded by a null check or by isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;

    /**
     * Cache service state: the flag and reference are set by cacheServiceConnection, and
     * cacheCheckTask holds the reconcile pass in flight so a new LOADED broadcast or onStop can
     * cancel it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheCheckTask cacheCheckTask;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * read directly; it decides whether onStop saves, onRestart reloads and the refresh menu item
     * is kept.
     */
    private boolean playlistExpandable;
    /**
     * Set by the refresh menu item; the next playlist that reaches populateList, or the next
     * service connection with a playlist, plays track 0 and clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null before the menu exists or when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request from showRefreshAction made while refreshMenuItem was null, so
     * onCreateOptionsMenu can apply it once the item exists; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle; kept across recreation and compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It may be replaced by the service's copy on connection or by
     * a manager result, so methods read the field each time instead of holding on to an earlier
     * value.
     */
    private Playlist playlist;
    private CacheStore cacheTask;

    /**
     * Views looked up lazily and cached; trackTitleView and seekBar are set back to null in
     * onStop, and trackTitleView also in playTrack, so the next lookup finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause share one place in the bar: updatePlayButtons makes one of them visible and
     * the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceNames.getName to build the fallback share text when no track text is
     * available.
     */
    int listeningIconId = -1;
    private int toolbarSwatchColor;
    /**
     * Ringtone request carried across the write-settings screen and the permission dialogs: the
     * IDM_ action code and the list position, with -1 meaning none pending. Dialog refusals, the
     * result callbacks and a direct apply reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message goes through the same instance instead of a
     * new one per call.
     */
    private Toast toast = null;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True while the track-info dialog is open; cleared by its OK button and cancel listener and
     * kept across recreation, together with the inflated dialog view and its saved scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Tints for the control bar: activeColor for buttons, texts and an enabled mode indicator,
     * inactiveColor for a disabled shuffle or repeat indicator; applyToolbarColors recomputes both
     * from the theme or the toolbar color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; checking both keeps onStart and playTrack from binding twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Gate both the context-menu entries and the matching actions in onContextItemSelected; the
     * ringtone, notification and alarm flags start false and the share flags start true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the blinking current-time view while paused, flipped on each Blinker run.
     */
    private boolean blinkOn = false;
    /**
     * Screen rotation read in onCreate, or -1 when there is no default display.
     */
    private int displayRotation = -1;

    private static boolean isFirstLaunch = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the control bar and list, restores saved state, then picks a playlist source: with
     * the manager idle, an expandable playlist is loaded from its saved file and a plain one is
     * built at once from resource arrays; with the manager busy, the result will arrive by
     * broadcast and only refresh progress is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275778_activity_title);

        // The controls layout is put into the stub at run time; NO_ID keeps the ids set inside the
        // inflated layout instead of giving its root the stub's inflated id.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from an earlier lookup, so only missing ones are looked
        // up; each control's listener points back to onClick.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the RecyclerView's
        // own size, so it can skip a full relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress at recreation; it makes the playlist load
        // below pass a maximum age of 0 instead of one day.
        boolean needToGetTrackInfo = false;

        // Values saved in onSaveInstanceState are read back under the same keys; the restored
        // title is shown at once through setTrackTitle, which also stores it in statusText again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needToGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh request does not survive recreation.
        refreshPending = false;

        // With the manager idle the source is chosen here; the one-day figure is 24*60*60*1000 =
        // 86,400,000 ms, passed to loadPlaylist as the maximum age extra.
        if (!Audio275778_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio275778_track_types, R.array.Audio275778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // latter makes PlaylistManagerReceiver call expandPlaylist.
                loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0 : 24*60*60*1000);
            }
            else {
                // A plain playlist is built synchronously from the file, title, description and
                // type arrays, with the stored shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio275778/playlist_759896_710560_275778";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
                        R.array.Audio275778_track_files, R.array.Audio275778_track_titles,
                        R.array.Audio275778_track_descriptions, R.array.Audio275778_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                populateList();
            }
        }
        else {
            // The manager is still busy from an earlier instance. Only a fresh start recomputes
            // expandability, since a recreated instance restored it from the bundle; an expansion
            // in progress shows refresh progress, deferred through startProgressWhenReady until
            // the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275778_track_types, R.array.Audio275778_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio275778_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed in the contentAdLayout container.
        AdLoader.load(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Title and type strings reported to the base class for analytics; the type is also the source
     * of getEventKey.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Repeat mode from the shared mode preferences file, defaulting to OFF when the key is
     * missing; valueOf throws IllegalArgumentException for a stored name that is no constant. The
     * fallbacks to the local playlist, the service and OFF apply only when the preferences object
     * is null. Example: a stored "ALL_TRACKS" gives ALL_TRACKS whatever the playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle mode under PLAYLIST_MODE with SEQUENTIAL as default; setShuffleMode
     * writes this key, so the preference wins over the local playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared parentChecker for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside touch calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clicker,
                                   DialogInterface.OnCancelListener canceler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes the first fully visible row, the playback state and the current track index to the
     * activity's own preferences, not the shared mode file; findFirstCompletelyVisibleItemPosition
     * gives -1 when no row is fully shown, stored as 0. populateList scrolls back to listIndex,
     * and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service exists, there is a local playlist and sameAs reports that the
     * service holds the same one; play buttons, the seek bar and service broadcasts act only in
     * that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the active color (-1 means take it from the toolbar theme, otherwise use color) and
     * an inactive tint derived from the theme and that color, then paints the controls. Mode
     * indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
     * switch them to active when their mode is on.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeIndex = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // A theme attribute of 0 means none is set, so activeColor keeps its previous value,
            // initially 0xDFFFFFFF.
            if (themeIndex != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeIndex));
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor equals activeColor unless the theme provides a tint.
        inactiveColor = activeColor;
        int themeIndex = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeIndex), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Called with the palette color for the control bar background and the toolbar color; a swatch
     * of -1 leaves the background unchanged, and the toolbar color, -1 included, goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBackground != null) {
                musicBackground.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Asks the manager service to load Audio275778_playlist.json, passing maxMillisOld as the
     * MAX_AGE_MILLISECS extra; the outcome comes back as a broadcast handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxMillisOld) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.LOAD", null, this,
                Audio275778_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275778_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisOld);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
     * carrying the key, owner and stored modes is placed in the manager's static slot before the
     * start intent, which carries only resource ids and the file name; SAVE_AFTER_EXPANDING asks
     * for the result to be saved. Refresh progress stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio275778_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio275778/playlist_759896_710560_275778";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio275778_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275778_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275778_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275778_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275778_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275778_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist goes to the manager through its static slot, which is set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.action.SAVE", null, this,
                Audio275778_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275778_playlist.json");
        Audio275778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows playlist in the list, creating the adapter on first use and swapping its playlist
     * afterward, then scrolls to the row saved by savePlaybackState. A pending refresh plays track
     * 0 only when the service is stopped, or is paused on a different playlist; a service playing,
     * or paused on this playlist, keeps going.
     */
    void populateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio275778));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Also stores the text in statusText so it can be saved with the instance state and compared
     * later.
     */
    private void setTrackTitle(String displayText) {
        statusText = displayText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    /**
     * Time labels are looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String displayText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(displayText);
        }
    }

    private void setTotalTime(String displayText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(displayText);
        }
    }

    /**
     * Makes index current in the local playlist, then hands the playlist to the service and starts
     * its play action with TRACK_INDEX. The adapter must return an item at index, and the service
     * must already be connected; otherwise nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new title from the
            // service, since it only calls setTrackTitle when trackTitleView is null.
            trackTitleView = null;

            // Without a live connection, binding makes onServiceConnected run updateSeekBar later;
            // with one, the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The progress state can only be applied to an existing menu item, so a request made before
     * onCreateOptionsMenu is kept in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Gives "audio_event": the lowercased activity type plus "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connection the activity takes the service from the binder, refreshes the seek bar, starts
     * blinking if playback is paused, and reconciles playlists: a non-empty service playlist that
     * is the same as ours replaces the local one, while an empty or missing one is given ours. A
     * pending refresh then plays track 0, and the mode indicators are redrawn from the
     * preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.sameAs(svcPlaylist)) {
                        // The service's copy of the playlist holds the current playback position
                        playlist = svcPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the local
                    // playlist without autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is asked to load Audio275778_cache.dat; its LOADED
     * broadcast reaches AudioCacheServiceReceiver, which starts CacheCheckTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueLoad("Audio275778_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each Blinker run flips the current-time view between visible and invisible; it is started
     * while paused and stopped, with the view set visible, when playback moves to Playing, Stopped
     * or Preparing, and stopped again in onDestroy.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * registers the four receivers, each only if not already registered, and refreshes the seek
     * bar. onStop undoes all of this, so the bindings and receivers exist only while the screen is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Service broadcasts for state, now-playing text, position, track change and errors,
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sent by the cache service after its load finishes.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        updateSeekBar();
    }

    /**
     * Runs only when coming back from the stopped state. For an expandable playlist it refreshes
     * ads, and an EXPANDED manager status starts a fresh expansion while a SAVED status reloads
     * the file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275778_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
     * running cache check, drops both bindings and all receivers, forgets cached views and ends
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio275778_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Unbinding is also done when only a request is pending, since bindService already
            // registered the connection then.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a metadata fetch, forgets the pending item and stops the blinker; audioService is
     * set to null so any later use finds no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on, then does the
     * same on the service's copy, which is shuffled on its own only when there is no local
     * playlist or matches reports a difference from it. The mode is stored under PLAYLIST_MODE,
     * which getShuffleMode reads first, and msg, when non-empty, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.matches(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the inactive tint; SHUFFLE
     * keeps the current icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and other values give the plain repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both of these in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, redraws the indicator and stores the
     * name under REPEAT_MODE so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created with empty text once and given the
     * message on each call.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only while playing is true and the service holds this playlist; in every
     * other case play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        // The pause button is only shown while this playlist is the one being played
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar from the service. When the service holds this playlist the bar is
     * enabled; with a track its max is the duration, and progress and labels show the position,
     * with -1 shown as 0:00, and while playing progressUpdater is scheduled a second later;
     * without a track progress is 0. Otherwise the bar is disabled. The bar is looked up anew on
     * every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one; only user drags seek, and only while
                // this playlist is in the service, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons are matched to the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs once a second while the service plays, setting the bar and current-time label from the
     * position and rescheduling itself; a position of -1 shows 0:00. The chain ends when playback
     * stops or pauses, when audioService is null, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks the radio items matching the stored modes each time the menu opens: SEQUENTIAL checks
     * shuffle_mode_off and any other shuffle mode shuffle_mode_on; ALL_TRACKS and ONE_TRACK check
     * their items and anything else repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar with its icon when
     * shareMenuShown, otherwise removed. The refresh item is kept and captured only when
     * needRefreshAction, and a progress request from before the menu existed is applied then. The
     * result comes from the base class's onCreateOptionsMenu(inflater, menu, false).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the shuffle items and when a repeat item finds no playlist, so those
     * also reach the base class; the other known items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position and current track, then re-expands;
                // refreshPending makes the resulting playlist start at track 0 in populateList
                // when the service is idle.
                savePlaybackState();
                refreshPending = true;
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text comes from the service's track first: listening_to with its title unless
            // empty or equal to no_track, plus the uri for a remote item. Without a service track
            // it comes from the playlist's current item through buildListeningText, and if the
            // text is still empty a generic one built from listeningIconId is used. It is sent as
            // a plain-text ACTION_SEND.
            case R.id.share: {
                String trackName = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildListeningText(playlist.getItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ResourceNames.getName(this, listeningIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text. With title "Song", artist "A" and year "2001", the text is "Song (A,
     * 2001)". If the item shows its uri, " " and the uri are added. With no title the uri is used
     * alone, or "" when that is empty too. A non-empty text is wrapped in the listening_to string;
     * an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Inside the parentheses the parts follow the order artist, album, year, joined by
                // ", " and skipping empty ones: title "Song" with album "B" and year "2001" but no
                // artist gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // Without a title, fall back to the item's URI
                trackInfo = item.uri;
                if (trackInfo == null || trackInfo.length() <= 0) {
                    trackInfo = "";
                }
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Context items carry the action in their group id and the list position in their item id, as
     * added by onCreateItemContextMenu; an item id of -1 or an unknown group goes to the base
     * class. Every known group returns true even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() != -1) {
            int index = item.getItemId();
            switch (item.getGroupId()) {
                case IDM_PLAY:
                case IDM_PLAY_SELECTED:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Ringtone-type actions first need write-settings access; with it they go on to
                // the storage-permission step, otherwise the user is sent to the system settings
                // screen and onActivityResult resumes. Both steps record the action and position
                // in pendingRequestCode and pendingItemIndex.
                case IDM_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(IDM_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(IDM_RINGTONE, index);
                        }
                    }
                    break;

                case IDM_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(IDM_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(IDM_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case IDM_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(IDM_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(IDM_ALARM, index);
                        }
                    }
                    break;

                case IDM_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = buildListeningText(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, ResourceNames.getName(this, listeningIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Opens the progress dialog; onPrepareDialog then starts the fetch for
                // pendingTrackInfoItem.
                case IDM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_FETCH_TITLE);
                        }
                    }
                    break;

                // Downloads go through the bound cache service when available, otherwise a
                // DOWNLOAD intent starts it; get-and-play passes true where add-to-cache passes
                // false, matching the AUTOPLAY extra of the intent path. Live sources and items
                // that are not downloadable are skipped.
                case IDM_GET_FILE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case IDM_ADD_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case IDM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Pause and stop apply only when the service holds this playlist and canPlay
                // allows the row.
                case IDM_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case IDM_STOP:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets the stored position: seeks the service to 0 when it holds this playlist
                // and canPlay allows the row, and writes 0 under the playlist's key for index in
                // the cache service when bound. The rows are redrawn when anything was reset.
                case IDM_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getKey(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getKey(index), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case IDM_DELETE_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Group ids of the item context menu. IDM_RINGTONE, IDM_NOTIFICATION_SOUND and IDM_ALARM also
     * serve as permission request codes, so onRequestPermissionsResult can tell which ringtone
     * type was asked for; the settings screen uses request code 50, outside this set.
     */
    private static final int IDM_PLAY = 14;
    private static final int IDM_RINGTONE = 1;
    private static final int IDM_NOTIFICATION_SOUND = 2;
    private static final int IDM_ALARM = 3;
    private static final int IDM_SHARE = 4;
    private static final int IDM_TRACK_INFO = 6;
    private static final int IDM_GET_FILE_AND_PLAY = 11;
    private static final int IDM_ADD_CACHE_FILE = 12;
    private static final int IDM_CANCEL_DOWNLOAD = 13;
    private static final int IDM_DELETE_CACHE_FILE = 19;
    private static final int IDM_RESET_POSITION = 18;
    private static final int IDM_PAUSE = 16;
    private static final int IDM_STOP = 17;
    private static final int IDM_PLAY_SELECTED = 15;

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Row taps play that position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu only for a valid position, which becomes each entry's item id.
     * With an item there are a header, track info and the cache entries, where CacheMenu gets the
     * cache service's entry for the uri or an empty one when the service is not bound. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                CacheMenu.add(menu, audioItem, position, audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(IDM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(IDM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(IDM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches control-bar clicks by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands over the local playlist and starts at its current index, or at 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the local playlist's current track and redraw the rows, or report that
                // there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step; any other mode is left unchanged.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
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

    /**
     * Scroll position and playback state are saved on each pause so populateList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks retainingInstance before returning the base class's retained object; onPause resets
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the track-info text, its scroll offset (read only while the
     * dialog shows and its view exists), and the refresh and title state; onCreate reads the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If write access is now granted and a request is pending, the
     * storage step follows; if access is still missing, the pending request is dropped. Every
     * result also goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the IDM ringtone constants; when the first grant result is positive the
     * pending item is applied as that type, and other codes go to the base class. The pending
     * request is cleared in every case, since the grant or refusal ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case IDM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case IDM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case IDM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True when there is no telephony manager or it reports a phone type other than none; the
     * ringtone menu entry and ringtone setting depend on it.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then without storage permission either explains first when
     * shouldShowRequestPermissionRationale says so (OK requests it, refusing or cancelling drops
     * the request) or requests directly, using the action code as request code so
     * onRequestPermissionsResult can continue. With the permission already granted, the track is
     * applied at once and the pending request cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275778.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case IDM_RINGTONE:
                    applyAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case IDM_NOTIFICATION_SOUND:
                    applyAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case IDM_ALARM:
                    applyAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Write-settings access is a runtime check only from Android M; older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Asks the user and, on OK, opens the system write-settings screen for this package with
     * request code 50; refusing or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the source is not live, and a phone radio exists when the type is ringtone; each
     * failed check shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void applyAudioAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Gives the service newPlaylist. If the service already holds a playlist that is neither equal
     * to the playlist field nor sameAs newPlaylist, the method returns and the service keeps its
     * own. For the same playlist the current track is carried over, and the playback state is
     * copied from the service whenever it had a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.initialize();
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    if (!svcPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise that item is looked up in newPlaylist, then its uri.
                    // Example: service index 3 no longer matching, item found at 5, makes 5
                    // current; if neither lookup finds it, -1 fails isValidIndex and newPlaylist's
                    // index stays as it was.
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the current track in the new playlist
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache service's path for it.
     */
    private boolean isCacheFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts. LOADED and EXPANDED take the new playlist from the manager's
     * static accessor, give it the stored modes, sync it into the service, show it and redraw the
     * indicators; LOADED also saves it back, refreshes the seek bar and restarts the blinker when
     * paused. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced: true when a service exists
                // and had no playlist or one sameAs the old local playlist, false when there is no
                // service.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && !svcPlaylist.sameAs(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist1 = Audio275778_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    // The stored modes override whatever the manager's copy carries.
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist) {
                        // The service was playing this playlist, so hand it the new copy
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it again
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && !svcPlaylist.sameAs(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist1 = Audio275778_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        // The service was playing this playlist, so hand it the new copy
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Expansion ends the refresh progress whether or not a playlist was delivered.
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app759896.Audio275778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is no
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if (cacheCheckTask != null) cacheCheckTask.cancel(true);
            // Only one check runs at a time; the task reads the activity's fields directly, so
            // activity is set before execute.
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio275778.this;
            cacheCheckTask.execute();
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name. Playing and Preparing
                    // show pause, Stopped and Paused show play.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                // Make sure the time stays visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Stopped resets the bar and time to 0:00 and clears the title unless it
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                // Make sure the time stays visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                // Make sure the time stays visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change to show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only once a seek bar has been looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; text arriving while stopped blanks a title that
                    // is not no_track.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message when one is present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel listener cancels the fetch
     * task, forgets the item and removes the dialog so it is created again next time. The
     * track-info dialog inflates audio_track_info into trackInfoView, and OK or cancel marks it
     * closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_FETCH_TITLE:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the title fetcher
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_FETCH_TITLE);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For track info the title row always shows, with
     * track_has_no_title for an empty title, and the artist, album, year, stream and description
     * rows, each a heading, line and text, are hidden when their text is empty. For the fetch
     * dialog a task is chosen by the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after the
                        // new description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_FETCH_TITLE) {
            // Live sources start MetadataFetchTask unless hasNewHtml rejects the uri, in which
            // case the info is shown without fetched metadata. Other sources read tags from the
            // asset file or the remote uri; results go to the Audio275778_ listener classes built
            // with this activity and the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio275778_TrackResolveListener(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else if (handler != null) {
                        handler.post(new Audio275778_ShowTrackInfoTask(this, item));
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    InfoListener loaderListener = new Audio275778_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask loader = new AssetLoadTask(loaderListener);
                        trackInfoTask = loader;
                        try {
                            String uri = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when it is set: folder
                            // "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder
                            // opens the uri as is.
                            String path = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + uri : uri;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // A missing asset ends the fetch and shows the info without file
                            // metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275778_ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(loaderListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the dialog is removed in a posted
                // runnable rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCH_TITLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Clears the fetch state, then in a runnable posted to handler swaps the progress dialog for
     * the info dialog. The title is the item title, followed by two line separators and the
     * summary when the metadata has one. With metadata, trackInfoShoutcast gets five lines: online
     * status, current and unique listeners, peak, max listeners and bitrate. Artist, album and
     * year are blanked and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCH_TITLE);
                    // null or the shared empty instance, compared by reference, means no metadata.
                    if (track == null || track == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (track.getSummary().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSummary();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (track.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastErrorHtml; a null uri never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Background pass that brings cache entries in line with the playlist and player. It reads
     * playlist and services through activity on the AsyncTask thread and returns whether any entry
     * changed; onPostExecute then redraws the list unless cancelled. Both loops check isCancelled
     * on each item, so onStop or a newer pass can stop it.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio275778 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.audioCacheService != null) {
                // keepFiles lets a downloaded entry stay when its file still exists; autoDownload
                // lets queued entries start downloading.
                boolean keepFiles = CacheSettings.isExpiryEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                    // When the service holds another playlist, curItem is an empty item for the
                    // selection test.
                    AudioItem curItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isSelected = item.isSameTrack(curItem);

                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A downloaded entry is uncached, unless files are kept and its file
                                // still exists on disk.
                                if (cacheItem.downloaded && !(keepFiles && activity.isCacheFileAvailable(trackUri))) {
                                    activity.audioCacheService.putBoolean(trackUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;
                                // Queued entries start downloading when auto download is on,
                                // unless the item is not downloadable or is live.
                                if (autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isSelected)) {
                                    // Entries marked playing or streaming for any track that is
                                    // not the service's current track in this playlist go back to
                                    // STOPPED.
                                    activity.audioCacheService.putItem(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused; other states
                            // leave its entry.
                            if (samePlaylist && isSelected) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.putItem(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.putItem(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check for cache items that are downloaded
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isCached(trackUri)
                                    && activity.audioCacheService.getItem(trackUri).downloaded
                                    && !(keepFiles && activity.isCacheFileAvailable(trackUri))) {
                                activity.audioCacheService.putBoolean(trackUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                changed = false;
            }
            // The boxed flag is what onPostExecute reads.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass finished uncancelled, changed something and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
