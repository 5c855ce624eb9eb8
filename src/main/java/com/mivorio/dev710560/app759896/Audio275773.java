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

public class Audio275773 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes. The list scroll
     * position, playback state and current track go into getPreferences instead, a separate
     * per-activity file, so the two sets of keys never mix.
     */
    private static final String PREFS = "com.mivorio.dev710560.app759896.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Store name passed to cacheService.queueLoad once the cache service connects; the resulting
     * LOADED broadcast starts a CacheSyncTask.
     */
    private static final String CACHE_STORE_NAME = "Audio275773_cache.dat";

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, and in every group
     * the item id carries the playlist row position, so one menu item tells both the action and
     * the track it applies to.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PLAYCOUNT = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Request codes 1 to 3 do double duty: they are the pendingType kept while a permission is
     * asked for, the runtime permission request code, and the key that setSoundWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager type. Code 50 identifies the return from
     * the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_SET_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts work for them on each showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent may be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers one only while
     * its field is null, so a second start cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when the
     * two are sameAs on connection, or by the playlist the manager hands back after loading or
     * expanding.
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared in onDestroy; almost every playback action
     * checks it for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects; menu actions call it directly when present and
     * otherwise fall back to start intents addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheStore cacheStore;
    private CacheSyncTask cacheSyncTask;

    /**
     * needRefreshAction decides whether the refresh menu item is kept, startProgressWhenReady
     * remembers a refresh spinner requested before that menu item existed, and playlistExpandable
     * records whether the manager owns the playlist. These three are saved in onSaveInstanceState
     * and read back in onCreate.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean cacheBound;
    private boolean configChanging;
    /**
     * True while the track-info dialog is up; it is saved across recreation and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, null otherwise;
     * startRefresh and stopRefresh act on it only when it is set.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views found lazily on first use. Setting titleView back to null, as playTrack and onStop do,
     * makes the next updatePlaybackUi rewrite the title from the service, because it writes the
     * title only while titleView is null.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gate the context-menu entries: the three sound entries start disabled and sharing starts
     * enabled. onCreateItemContextMenu and onContextItemSelected both check them, so an entry
     * cannot act even if it appears.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Inflated in onCreateDialog and read in onPrepareDialog; the trackInfo strings below are
     * filled by populateTrackInfo or restored from the saved bundle, so the dialog can be rebuilt
     * after recreation without a new lookup.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * itemLookupTask is the lookup in flight and trackInfoItem the item it is for; a non-null
     * trackInfoItem is saved with the state, and onCreate then reloads the playlist with a zero
     * max age. lastBadHtml is compared by isNewUrl and saved and restored with the state.
     */
    BackgroundTask itemLookupTask;
    AudioItem trackInfoItem;
    volatile String lastBadHtml;

    /**
     * resourceIndex is passed to ResourceNames.getName for the fallback share text. pendingType
     * and pendingIndex hold a sound request while permissions are asked for; -1 in either means
     * none is pending.
     */
    int resourceIndex = -1;
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint colours for the control bar, recomputed by applyToolbarColors; the mode indicators use
     * inactiveColor when their mode is off and activeColor when it is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding means bindService was called and serviceBound that the connection arrived.
     * onStop unbinds when either is set, and onStart binds only when neither is, so one binding is
     * never requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * blinkOn is flipped on every blinker run; lastRotation records the display rotation at
     * creation.
     */
    private boolean blinkOn = false;
    private int lastRotation = -1;

    /**
     * Created on the thread that builds the activity, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread even when the lookup listeners call in from elsewhere.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder, and the service instance is taken from its reference;
            // this only works for a service in the same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first, now that the service's position, duration and playing
            // state can be read.
            updatePlaybackUi();
            // A service that is already paused when this screen connects makes the elapsed time
            // blink right away, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this screen's playlist, with autoplay off
                // so the hand-over starts no playback by itself.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist if it matches ours.
                    if (playlist.sameAs(otherPlaylist)) {
                        // Taking the service's instance, not keeping ours, makes the list show the
                        // service's current index and playback state, and the adapter is rebound
                        // to that same object so both stay in step.
                        playlist = otherPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                // A pending autoplay starts the first row once, then clears so later reconnections
                // do not restart playback.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the saved modes after any playlist
            // swap above.
            updateModeIndicators();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The cache connection only asks the service to load its store; the work that depends on that
     * store runs when the LOADED broadcast reaches AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad(CACHE_STORE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so a click on a
        // row being removed starts nothing.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The menu is built only for a valid row. A row whose item is null still gets a generic
        // header and the sound and share entries, but no track-info or cache entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                // With no cache service bound, CacheItem.empty() stands in for the row's cache
                // entry.
                CacheMenu.add(menu, audioItem, position, cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio; notification and alarm
            // sounds do not.
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor()  { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission moves a pending request
        // on to the storage-permission step, and a refusal drops it; resultCode is not looked at,
        // only the current permission.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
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
            int id = v.getId();
            // The play button gives our playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When our playlist is the service's, the service moves to the previous track;
                // otherwise only our own current index moves and the list is redrawn to show it,
                // with no playback.
                if (isPlaylistActive()) {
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
                if (isPlaylistActive()) {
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
                // The shuffle button toggles between the two modes, and the toast names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one
                // step per tap.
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
                    default :
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position given when the menu was built; an id of -1 carries no
        // position and is left to the base class.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    // Each sound type takes the same route: if system settings may be written, go
                    // to the storage-permission step; if not, record the request and ask for
                    // write-settings access first, picking it up in onActivityResult.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_SET_RINGTONE, index);
                        } else {
                            showWriteSettingsDialog(REQUEST_EXTERNAL_STORAGE_FOR_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, index);
                        } else {
                            showWriteSettingsDialog(REQUEST_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_SET_ALARM, index);
                        } else {
                            showWriteSettingsDialog(REQUEST_EXTERNAL_STORAGE_FOR_SET_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Sharing sends the track's text from buildTrackText; when that is empty (no
                    // title and no URI) it falls back to "listening to" plus the name found
                    // through resourceIndex.
                    if (canShare) {
                        Intent shareIntent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                shareText = buildTrackText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceNames.getName(this, resourceIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.source.isLive();
                            // Only the item is recorded here; showing the progress dialog runs
                            // onPrepareDialog, which starts the lookup for trackInfoItem.
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when this playlist is the service's and the row is
                    // its current track, so a menu on another row cannot pause unrelated playback.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_RESET_PLAYCOUNT:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resetting the play count writes 0 under the row's playlist key in the
                        // cache. For the track now playing it also seeks back to 0 and counts as a
                        // change even without the cache service.
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getKey(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String url = item2.uri;
                            // Only downloadable items that are not live streams can be cached; the
                            // bound service is called directly, otherwise a DOWNLOAD start intent
                            // carries the URI and AUTOPLAY true.
                            if (item2.isDownloadable() && !item2.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String url = item2.uri;
                            // Same as cache-and-play but with autoplay off, so the file is only
                            // downloaded.
                            if (item2.isDownloadable() && !item2.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String url = item2.uri;
                            // Deleting uses the bound service when present, otherwise a DELETE
                            // start intent with the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275773_activity_title);

        // The control bar is inflated from a stub; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton mode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (mode != null) {
            mode.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so adapter updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showGettingTrackInfo = false;
        // Restores what onSaveInstanceState stored; a saved trackInfoItem means a lookup was in
        // flight and will be restarted when the dialog is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the control bar is not blank until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // If the manager is not busy: an expandable playlist is loaded from its saved file,
        // accepted only if younger than 24 hours (86,400,000 ms), and a non-expandable one is
        // built straight from the resource arrays and shown.
        if (!Audio275773_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275773_track_types,
                R.array.Audio275773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
                // A max age of 0 is used when a track-info dialog was showing or being fetched
                // before recreation.
                if (showingTrackInfo || showGettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio275773/playlist_759896_710560_275773";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio275773_track_files,
                    R.array.Audio275773_track_titles, R.array.Audio275773_track_descriptions,
                    R.array.Audio275773_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, its broadcast will deliver the
            // playlist; here only the refresh action flag is set on a fresh start, and the spinner
            // is requested if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275773_track_types,
                    R.array.Audio275773_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275773_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // The hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no text colour yet, so applyToolbarColors takes it from the theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it on each
                // showing; the builder's dialog reuses this one inflated layout.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the item, and
                // removeDialog discards the dialog so a later showDialog creates a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (itemLookupTask != null) {
                            itemLookupTask.cancel(true);
                            itemLookupTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // The share item is pinned to the toolbar with its icon, or removed entirely when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed; if a refresh began
        // before the menu existed, startProgressWhenReady is true and the spinner is started now
        // that refreshItem is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running when the activity is destroyed is cancelled so its listener does
        // not reach a dead activity.
        if (itemLookupTask != null) {
            itemLookupTask.cancel(true);
            itemLookupTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first so refreshList can scroll back after
                // the new playlist arrives, then asks the manager to expand again.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                {
                    String trackText = "";
                    // Sharing prefers what the service is playing: its title in the listening_to
                    // string, plus the item's URI when remote. Without a track it uses the
                    // playlist's current row, and with neither a fallback built from
                    // resourceIndex.
                    if (audioService != null && audioService.hasTrack()) {
                        String currentTitle = audioService.getTrackTitle();
                        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                            trackText = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1){
                        trackText = buildTrackText(playlist.getItem());
                    }
                    if (trackText.length() == 0) {
                        trackText = getString(R.string.listening_to, ResourceNames.getName(this, resourceIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    startActivity(intent);
                }
               break;
            // The shuffle entries leave handled false, so the base class's onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist; without one they go on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position and current track survive even if the
        // activity is killed afterwards.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream statistics, description) is shown with its
            // heading and divider line only when its text is non-empty, and hidden entirely
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling before layout would clamp to the old height and lose a
                            // restored position.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams get a metadata fetch, unless their URI equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if (audioItem.source.isLive()) {
                    if (isNewUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio275773_TrackResolveListener(this, audioItem));
                        itemLookupTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    InfoListener remoteInfoListener = new Audio275773_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask loader = new AssetLoadTask(remoteInfoListener);
                        itemLookupTask = loader;
                        try {
                            String assetFile = audioItem.uri;
                            // Assets are looked up under the playlist folder; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder uses the URI alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears: the posted
                            // task shows the info without a lookup.
                            e.printStackTrace();
                            itemLookupTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275773_ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Any other item, neither live nor an asset, is looked up at its URI by a
                        // remote metadata task.
                        RemoteMetadataTask task = new RemoteMetadataTask(remoteInfoListener);
                        itemLookupTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item, for example after a cancelled lookup, the progress dialog is
                // removed on a later pass of the handler, not inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // The checked submenu entries follow the saved modes, so the menu always reflects
                // the last choice even before a playlist exists.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default :
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
                // The permission request code is also the sound type; a grant sets the sound for
                // the row kept in pendingIndex, and any result, including a refusal or an unknown
                // code, clears the pending request below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-owned playlist is rechecked on restart: an expanded result is expanded
        // again, and a saved one is reloaded if not older than 24 hours.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275773_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
                loadPlaylist(maxAge);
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
        // Marks a configuration change in progress; onPause resets it to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key must match the one read in onCreate, including its spelling.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens only when no binding exists or is pending, and the START intent also
        // starts the service if needed through BIND_AUTO_CREATE.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver listens only for the actions and default category named here, and only
        // while the screen is started.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Refreshes the control bar from whatever service is already bound; a new binding
        // refreshes it again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on each stop unless the manager is already saving or expanding,
        // which would write the file itself.
        if (playlistExpandable && !Audio275773_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A sync still running would touch services that are unbound just below, so it is
        // cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // Dropping these views forces the next start to look them up again and, through titleView,
        // to reread the title from the service.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // -1 means no vibrant colour was found, so the control bar keeps its background while the
        // text tint is still applied.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This builds "title (artist, album, year) url", leaving out empty parts. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by the URL when
     * the item has one. With no title, only the URL is used. A non-empty text is wrapped in the
     * listening_to string; otherwise the result is empty.
     */
    private String buildTrackText(AudioItem trackItem) {
        String trackText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                trackText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (trackItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.uri;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                trackText = trackItem.uri;
            }
        }
        trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return trackText;
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before Android 6.0 (API 23) there is no user-granted write-settings permission, so
        // writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private void showWriteSettingsDialog(final int requestCode, final int index) {
        // The request is recorded before the dialog shows, because the answer comes back later in
        // onActivityResult with code 50; declining or cancelling clears it.
        pendingType = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package so the user lands
                        // on its own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setSoundWithPermission(int requestCode, int index) {
        boolean hasPermission = false;
        // The pending request is stored first because the permission result may come back through
        // onRequestPermissionsResult, which reads pendingIndex. Example: ringtone for row 3 with
        // storage already granted sets it at once and clears the pending values; without it, a
        // rationale dialog or a direct request is shown and row 3 waits.
        pendingType = requestCode;
        pendingIndex = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio275773.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            hasPermission = true;
        }
        if (hasPermission) {
            switch (requestCode) {
                case REQUEST_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void setTrackTitle(String textVal) {
        // statusText is the copy that onSaveInstanceState keeps and AudioServiceReceiver compares
        // against, so it changes even while the title view is missing.
        statusText = textVal;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(textVal);
        }
    }

    private void setTotalTime(String textVal) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(textVal);
        }
    }

    private void setCurrentTime(String textVal) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(textVal);
        }
    }

    private void applyToolbarColors(int textColor) {
        // A textColor of -1 takes the active colour from the toolbar theme; any other value is
        // used as given. The inactive colour is then the theme's tint of that active colour, or
        // the active colour itself when the theme attribute is absent.
        if (textColor == -1) {
            int toolbarStyle = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarStyle));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarStyle), activeColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is pushed to the service and our playlist, drawn on the indicator, and
        // committed to preferences, which getRepeatMode later reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Choosing SHUFFLE reshuffles our playlist each time it is selected; switching back to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the service's playlist again if it has the same tracks as ours.
                if (playlist == null || !otherPlaylist.matches(playlist)) {
                    otherPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_KEY, mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL is never treated as new, and a URL equal to lastBadHtml is not either.
        return (url != null) && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
        // The task fields are cleared at once so a later cancel does nothing; the dialog switch
        // itself is posted to the handler, so the listeners calling this need not be on the UI
        // thread.
        itemLookupTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(audioItem, result);
                    // A newly shown result always starts scrolled to the top; only a restored
                    // dialog keeps its old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private void populateTrackInfo(AudioItem audioItem, TrackMetadata trackResult) {
        // Without metadata only the item's title is shown and the statistics section stays empty.
        // With it the title gains a blank line and the summary, and the statistics text lists
        // online state, listeners, peak, maximum and bitrate on five lines.
        if (trackResult == null || trackResult == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (trackResult.getSummary().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + trackResult.getSummary();
            } else {
                trackInfoTitle = audioItem.title;
            }

            String state;
            if (trackResult.online != 0) {
                state = getString(R.string.metadata_status_online);
            } else {
                state = getString(R.string.metadata_status_offline);
            }

            trackInfoShoutcast = state + separator +
                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator +
                getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        // Album, artist and year are always cleared here, so onPrepareDialog hides those sections
        // for every lookup shown through this method.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private String getSoundName(int ringtoneType) {
        String soundName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws instead
                // of returning null.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    private void setAsSound(int index, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid row, a track that is not a live
        // stream, and for ringtones a phone radio; each failed check ends in its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type; its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as having no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.LOAD", null,
            this, Audio275773_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275773_playlist.json");
        // The manager loads the named file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio275773_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio275773/playlist_759896_710560_275773";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // The template playlist carrying key, modes and owner is handed to the manager through a
        // static setter before the intent is sent, so it is in place when the service handles
        // EXPAND.
        Audio275773_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275773_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275773_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275773_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275773_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275773_playlist.json");
        // The manager saves the expanded playlist itself, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.action.SAVE", null,
            this, Audio275773_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275773_playlist.json");
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before startService.
        Audio275773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once with this activity as context, click and context-menu
            // listener; later calls only swap its playlist.
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio275773);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position comes from the per-activity preferences written by
                // savePosition, 0 when none was saved.
                int position = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Autoplay starts row 0 only if the service is stopped, or paused on another
                // playlist; paused on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name is decoded with valueOf, which throws on a name that is not a
            // RepeatMode. The playlist and service fallbacks below run only when no preferences
            // object is returned.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same rule as getRepeatMode: the saved name wins, SEQUENTIAL is the default, and
            // valueOf throws on an unknown name.
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; with none fully visible (NO_POSITION) row 0 is
            // stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetProgress() {
        // Used when playback stops: the bar returns to the start and the elapsed time reads 0:00.
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Runs once a second while the service is playing and reschedules itself on
                    // the seek bar; it stops after the first pass in which playback has ended or
                    // the seek bar was cleared.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String textVal = TimeFormatter.format(position);
                        setCurrentTime(textVal);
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

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set on the playlist first, so the adapter and service see the
            // new row when the play intent is sent.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                // The row index travels as TRACK_INDEX in the play intent. If the connection was
                // lost, the same intent is used to bind again, and the UI is refreshed once it
                // connects; otherwise it is refreshed now.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused so quick mode changes replace the text on screen instead of
            // queueing one toast after another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound and holds a playlist that is sameAs ours; most player
        // broadcasts and seek-bar input are ignored otherwise.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // The blinker is stopped only once the time view is known, and the view is then forced
            // visible so it cannot stay hidden on an off phase.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRefresh() {
        // If the menu is not built yet the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        // The deferred request is dropped even when no menu item exists, so a finished refresh is
        // not started by a later menu build.
        startProgressWhenReady = false;
    }

    private void syncPlaylist(Playlist otherPlaylist) {
        if (audioService != null && otherPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            // When the service already has a different playlist that is not sameAs the new one,
            // the method returns and leaves the service untouched. A matching one has its current
            // track found in the new list, by item and then by URI, and its playback state copied.
            if (activePlaylist != null) {
                Playlist.initialize();
                if (!activePlaylist.isEqualTo((Object) playlist)) {
                    if (!activePlaylist.sameAs(otherPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played; otherwise it is recomputed, and stays -1, leaving the new list's
                    // index unchanged, when the item is missing.
                    if (index == -1 ||
                        !AudioItem.isSameTrack(activePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = otherPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = otherPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    if (otherPlaylist.isValidIndex(index)) {
                        otherPlaylist.setCurrentIndex(index);
                    }
                }
                otherPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or the lists match; the new playlist then
            // becomes the service's.
            audioService.setPlaylist(otherPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is enabled only while this playlist is the service's; its maximum is the
        // track duration, so progress values are in the same units the service reports.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is written only when titleView is null; callers clear titleView to
                    // force this.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String textVal = TimeFormatter.format(position);
                        setCurrentTime(textVal);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater is started only while playing; the Playing broadcast
                    // calls this again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player; programmatic setProgress calls
                        // also raise this callback and must not loop back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String textVal = TimeFormatter.format(progress);
                                setCurrentTime(textVal);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause while this playlist is playing, play in
        // every other case.
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    // OFF and ALL_TRACKS share one icon and differ only in tint; ONE_TRACK has its
                    // own icon.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint and keeps whatever icon is already set.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275773_activity_title);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistAction = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistAction)) {
                // Whether to hand the playlist to the service is decided before playlist is
                // replaced, because the test compares against the old one: it is true when a
                // service exists and either holds no playlist or one sameAs the current list.
                boolean setPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().sameAs(playlist))) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275773_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes override those stored in the loaded file, then the service
                    // is synced and the list, indicators and saved file are brought up to date.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist makes the elapsed time blink again after
                    // the reload.
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistAction)) {
                // No usable saved playlist means one is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistAction)) {
                // Same decision as for a loaded playlist, but the manager already saved the
                // result, and the spinner stops here whether or not a playlist came back.
                boolean setPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().sameAs(playlist))) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275773_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistAction)) {
            } else if ("com.mivorio.dev710560.app759896.Audio275773.PlaylistManager.broadcast.ERROR".equals(playlistAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while this playlist is the service's, so another
            // screen's playback does not change this control bar.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    // The state name is decoded with valueOf, which throws if the extra is missing
                    // or not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            // While preparing, the pause button shows and the time resets to 0:00
                            // before playback actually begins.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar and time jump to the broadcast position, 0 when the extra
                        // is missing.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String textVal = TimeFormatter.format(position);
                        setCurrentTime(textVal);
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String streamTitle = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no-track string instead of a blank
                    // title.
                    if (streamTitle == null || streamTitle.length() == 0) {
                        streamTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        // Clear the text when the player is stopped.
                        streamTitle = "";
                    }
                    setTrackTitle(streamTitle);
                } else if ("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            } else if ("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            // Only one sync runs at a time; a newer LOADED broadcast cancels the old task and
            // starts over.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275773.this;
            cacheSyncTask.execute();
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it off the main thread.
         */
        Audio275773 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dirty = false;
            Playlist list = activity.playlist;
            AudioService service = activity.audioService;
            if (list != null && activity.cacheService != null) {
                boolean expirationEnabled = CacheSettings.isExpiryEnabled();
                boolean cachingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    // The playing track is looked for only when this list is the service's;
                    // otherwise AudioItem.empty() stands in and no row counts as playing.
                    boolean isPlayingList = list.sameAs(service.getPlaylist());
                    AudioItem currentItem = isPlayingList ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Unpin items whose cached file is no longer available.
                                if (cacheItem.downloaded) {
                                    boolean cached = false;
                                    // The file check runs only with expiry enabled; with expiry
                                    // off cached stays false, so every downloaded entry is also
                                    // written false and marked dirty.
                                    if (expirationEnabled) {
                                        cached = activity.cacheService != null && url != null &&
                                            url.length() > 0 &&
                                            new File(activity.cacheService.getStringValue(url)).exists();
                                    }
                                    if (!cached) {
                                        activity.cacheService.putBoolean(url, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for downloadable, non-live tracks.
                                if (cachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the track
                                    // now playing is reset to STOPPED.
                                    if (!isPlayingList || !isPlayingTrack) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The track now playing gets STREAMING or PLAYING to match the
                            // service, or PAUSED; a stopped service leaves its entry as it is.
                            if (isPlayingList && isPlayingTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file check runs; no state marks are
                    // changed.
                    int trackCount = list.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cached = false;
                                    if (expirationEnabled) {
                                        cached = activity.cacheService != null && url != null &&
                                            url.length() > 0 &&
                                            new File(activity.cacheService.getStringValue(url)).exists();
                                    }
                                    if (!cached) {
                                        activity.cacheService.putBoolean(url, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The dirty flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            // The list is redrawn only when the task ran to the end and changed at least one
            // entry.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
