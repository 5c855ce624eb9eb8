/*
 * Runs the playlist screen for one fixed set of audio tracks. It lists the tracks in a
 * RecyclerView, drives playback through a bound AudioService and shows per-track download state
 * from a bound AudioCacheService. The playlist is either built in memory from resource arrays or,
 * when the track types make it expandable, loaded, expanded and saved by
 * Audio275768_PlaylistManager. That manager hands its results back through a static current
 * playlist plus broadcasts, which PlaylistManagerReceiver applies. Services are bound and the four
 * receivers registered in onStart, then released in onStop, and most UI updates first check
 * isPlayingCurrentPlaylist so the controls follow the service only while it holds a playlist
 * sameAs this screen's. Shuffle and repeat modes persist in a SharedPreferences file and are
 * pushed to both the local and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.mivorio.dev710560.app759896.AudioService.PlaybackState;
import com.mivorio.dev710560.app759896.CacheItem.CacheState;
import com.mivorio.dev710560.app759896.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759896.Playlist.PlaylistSource;
import com.mivorio.dev710560.app759896.Playlist.PlaylistTrigger;
import com.mivorio.dev710560.app759896.Playlist.RepeatMode;
import com.mivorio.dev710560.app759896.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as the row-click and
 * context-menu listener for PlaylistAdapter. The playlist field is this screen's own list, while
 * audioService can hold a different Playlist instance. The two are compared with sameAs before the
 * service is driven or its state is shown.
 */
public class Audio275768 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Both file names go to the services as extras: the playlist name to every PlaylistManager
	 * load, expand and save intent, and the cache name to AudioCacheService.queueLoad once the
	 * cache binding connects.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio275768_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "Audio275768_cache.dat";
	/**
	 * Used as the name of the private SharedPreferences file that holds the shuffle and repeat
	 * modes, not as an activity component name.
	 */
	private static final String ACTIVITY_NAME = "com.mivorio.dev710560.app759896.AudioActivity";

	/**
	 * Keys inside the ACTIVITY_NAME preferences file; PLAYLIST_MODE stores the ShuffleMode
	 * constant name and REPEAT_MODE the RepeatMode constant name, both read back with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this
	 * code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate, so
	 * the track info dialog, the refresh action state and the title text survive recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
	private static final String SHOW_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Maximum playlist age passed to the load action, 86400000 ms or one day; onCreate passes 0
	 * instead when track info was showing or pending.
	 */
	private static final long INFRESH_MILLISECS = 86400000L;
	private static final String SCREEN_NAME = "Audio";
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent is
	 * allowed.
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	private static boolean firstLaunch = true;
    /**
     * Passed to ResourceNames.getName to build the share text used when no track text can be
     * built.
     */
    int stringSourceId = -1;
	private int toolbarColor;
	private AudioCacheService cacheService;
	/**
	 * Pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm, and the
	 * arg is the playlist index. Both are -1 when nothing is pending and are reset once the
	 * request is granted, refused or cancelled.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so a null field means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Latest cache sync; a new cache LOADED broadcast cancels it before starting another, and
	 * onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Tint for the main controls (play, pause, prev, next, title, both time labels) and for the
	 * active state of the mode indicators; secondaryColor tints an inactive indicator. Both are
	 * set by applyThemeColors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart or
	 * playTrack from binding again while a connection is still on its way. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gate both the context-menu entries and their handling: ringtone, notification and alarm
	 * entries are added only when their flag is true, and share starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed and used to post dialog work, so results from
	 * background tasks are applied on the handler's thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Text shown in the track info dialog (id 2) by onPrepareDialog; an empty or null field hides
	 * that section, and all are saved with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set before showDialog(3), parcelled in
	 * onSaveInstanceState and cleared when the fetch finishes, fails, is cancelled or the activity
	 * is destroyed.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch for the progress dialog; cancelling that dialog or destroying the
	 * activity cancels it.
	 */
	BackgroundTask trackInfoTask;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Volatile because metadata tasks may touch it off the main thread; isNewLastHtml compares a
	 * live stream uri against it to decide whether a fresh fetch runs.
	 */
	volatile String lastBad7Html;
    /**
     * playlistExpandable picks the manager-backed load, expand and save path; pendingRefresh asks
     * for track 0 to start once the service and playlist are both ready.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the options menu has a refresh action; refreshSpinning
     * records a pending spin request to replay once that item exists; needRefreshAction decides
     * whether the item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until it is dismissed with OK or cancelled; used
     * to restore the dialog and its scroll after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title view, kept so the Stopped and now-playing handling can tell
     * whether the title currently reads no_track, and saved with the instance state.
     */
    private String statusText;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connects to AudioService and reconciles its playlist with this screen's before the controls
     * are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder boundService) {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // service, and the cast fails for any other binder type.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // Reconnecting to a paused service restarts the blinking time label that a Paused
            // broadcast would otherwise start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty list sameAs ours, its instance replaces
            // ours so both share current index and state. If it holds none, ours is handed over. A
            // non-empty list that differs is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.sameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A play deferred until the service connected starts with track 0 here and is then
                // cleared so it runs once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators use the modes read from preferences, not the service's, so they match
            // what the next toggle will flip.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder boundService) {
            // Starts loading the cache file; the cache receiver registered in onStart reacts to
            // the LOADED broadcast by syncing cache entries with the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad(AUDIO_CACHE_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The cache snapshot is dropped on disconnect so nothing reads it after the service
            // goes away.
            cacheSession = null;
        }
    };

    /**
     * Tick action for the Blinker: shows or hides the current-time label according to blinkVisible
     * and then flips the flag, giving one on and one off phase per two ticks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            boolean fallback = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : fallback;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service once a second; it re-posts itself
     * only while the service reports isPlaying, so pausing or stopping ends the loop.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to setProgress, but the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Title "Song", album "A" and year "1999" give "Song (A,
     * 1999)", and a remote item gets its uri appended after a space. Without a title only the uri
     * is used. A non-empty text is wrapped in the listening_to string; otherwise the result is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With artist "B" and year "1999" but no album the result is "Song (B, 1999)";
                // with only an album "A" it is "Song (A)". A missing part adds no comma.
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // A remote item appends its uri after a space, giving e.g. "Song (A) http-uri";
                // local items never show their uri when a title exists.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                // No title: the uri alone is used, and a null or empty uri yields "", which makes
                // the method return "".
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request as pending and then either asks for WRITE_EXTERNAL_STORAGE or, if
     * already granted, sets the sound at once. The ringtoneType doubles as the permission request
     * code, which onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionArg = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // starts the request path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the request is made only after the user confirms;
                // declining or cancelling clears the pending request so a later grant does not act
                // on it.
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; the
                            // same listener serves both buttons of showConfirmDialog.
                            case -1:
                                ActivityCompat.requestPermissions(Audio275768.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            case -2:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Request codes map to setRingtone types: 1 to 1, 2 to 2 and 3 to 4, matching the
            // types getRingtoneTypeName accepts; any other code sets nothing.
            switch (ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
            }

            this.pendingPermissionCode = -1;
            this.pendingPermissionArg = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if newer than
     * maxAgeMillisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.LOAD", null, this, Audio275768_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Completion path for track info fetches: clears the task and pending item, then on uiHandler
     * closes the progress dialog, fills the trackInfo fields and opens dialog 2. Posting makes it
     * callable from a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    Audio275768.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference against TrackMetadata.empty(), so only a real result
                    // adds the summary and listener details.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSummary().length() > 0) {
                            // With a summary the title becomes the item title, a blank line, then
                            // the summary, e.g. "Song", two separators, "Live now".
                            Audio275768.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSummary();
                        } else {
                            Audio275768.this.trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, each from its
                        // formatted string resource.
                        Audio275768.this.trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio275768.this.trackInfoTitle = item.title;
                        Audio275768.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for this dialog.
                    Audio275768.this.trackInfoArtist = "";
                    Audio275768.this.trackInfoAlbum = "";
                    Audio275768.this.trackInfoYear = "";
                    Audio275768.this.trackInfoDescription = item.description;
                    Audio275768.this.trackInfoScrollY = 0;
                    Audio275768.this.showingTrackInfo = true;
                    Audio275768.this.showDialog(2);
                    Audio275768.this.isNewLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both OK and Cancel call the same listener, which tells them apart by the which argument; the
     * cancel listener covers back-press or touch-outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller says playing and the service holds our
     * playlist; otherwise play is shown, so a track from another list never shows as playing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the uri is non-null and differs from lastBad7Html; with lastBad7Html null any
     * non-null uri counts as new.
     */
    private boolean isNewLastHtml(String htmlUri) {
        String tempHtml = lastBad7Html;
        return htmlUri != null && !htmlUri.equals(tempHtml);
    }

    /**
     * Reuses one Toast so quick repeated mode toggles replace the shown text instead of queuing
     * new toasts; null or empty text shows nothing.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            Toast toast = this.statusToast;
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }

    }

    /**
     * Records the pending request and, on confirmation, opens the system write-settings screen for
     * this package; onActivityResult resumes with the storage permission step if access was
     * granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionArg = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                        Audio275768.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case -2:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Looks the total time view up lazily and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * -1 means take the primary color from the toolbar theme attribute; any other value is used as
     * is. The secondary color then comes from getTintColor of that theme, or stays equal to
     * primary if the theme attribute is absent.
     */
    private void applyThemeColors(int actionBarColor) {
        if (actionBarColor == -1) {
            int themeSelector = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeSelector != 0) {
                this.primaryColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeSelector));
            }
        } else {
            this.primaryColor = actionBarColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeResId), this.primaryColor);
        }

        // Primary goes to play, pause, prev, next, the title and both time labels; secondary goes
        // to the shuffle and repeat indicators, which the indicator update methods later retint
        // per mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        ImageView pauseView;
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        TextView timeCurrentView;
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Validates the request before handing it to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be live, and
     * type 1 needs a phone. Each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state string.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type; its
                        // result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a row without a valid adapter position starts
        // nothing.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // With no bound cache service CacheMenu gets CacheItem.empty(), so the cache
                // entries reflect an empty cache state.
                CacheMenu.add(menu, item, position, cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Lazily looks up and caches the current-time view; the cached view is also the one the
     * blinker and the state receiver show and hide.
     */
    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Marks the index current, hands our playlist to the service and sends its play action with
     * TRACK_INDEX. The adapter lookup checks that the row exists; with no track or no service
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerControls look it up again and set
            // the service's track title, since it only sets the title when this field is null.
            this.trackTitleView = null;
            // When not yet bound, binding with the play intent makes onServiceConnected refresh
            // the controls once the service is ready.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }

    }

    /**
     * Always stores the text in statusText even when the view is missing, so the saved state and
     * the Stopped handling still see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * SCREEN_NAME lower-cased gives "audio_event".
     */
    private static String getEventName() {
        return SCREEN_NAME.toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; passing one of the request codes, for example 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Publishes a fresh playlist shell through the manager's static setCurrentPlaylist, then asks
     * the manager to expand it from the track resource arrays and save it. The result comes back
     * as PLAYLIST_EXPANDED or ERROR, either of which stops the refresh spin started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio275768_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio275768/playlist_759896_710560_275768";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio275768_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275768_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275768_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275768_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275768_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, later only swaps its playlist, then scrolls to the index
     * stored under "listIndex" by savePlaybackState, 0 if none was stored.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (this.recyclerView == null || this.recyclerView.getAdapter() == null) {
                if (this.recyclerView != null) {
                    adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275768);
                    this.recyclerView.setAdapter(adapter);
                }
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences playback = this.getPreferences(0);
            if (playback != null) {
                int scrollIndex = playback.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // Pending start: && binds tighter than ||, so track 0 plays when the service is
            // stopped, or when it is paused on a list that is not ours. A service paused on our
            // list keeps its position. The flag is cleared either way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean playlistMatches = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Reads the stored RepeatMode name, OFF if none. valueOf throws on a name matching no
     * constant. The playlist, service and OFF fallbacks are used only if no preferences object
     * comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * as the last fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (-1 from the layout manager becomes 0), plus the
     * playlist's state name and current index when a playlist exists. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences playback = this.getPreferences(0);
            if (playback != null) {
                SharedPreferences.Editor preferences = playback.edit();
                if (preferences != null) {
                    preferences.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        preferences.putString("playerState", this.playlist.playbackState.name());
                        preferences.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    preferences.commit();
                }
            }
        }

    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is sameAs
     * ours; the playback state itself is not consulted.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistMatches = this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
        return playlistMatches;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the result stays true; from 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it calls g.b on it and clears the pending flag; without it,
     * the flag records the request so onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Calls g.a on the item when there is one and always clears the pending flag, so a spin
     * requested before the menu existed is dropped too.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Re-fetches the seek bar each call. When the service holds our playlist it enables the bar,
     * loads duration, position and title from the service, starts the once-a-second updater if
     * playing and sets the play and pause buttons. Otherwise the bar is disabled.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int time = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown, shown as progress 0 and
                    // "0:00".
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    time = this.audioService.getDuration();
                    if (time != -1) {
                        this.setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays our playlist; the time
                // label follows the drag either way so the thumb and label agree.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager reads the playlist from its static current slot, so it has to be set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.action.SAVE", null, this, Audio275768_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio275768_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on our playlist, shuffling it when switching to SHUFFLE, then on the service's
     * playlist. The service's list is shuffled separately only when it does not match ours. The
     * mode name is committed to preferences and the status text toasted if non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playbackList = null;
        if (this.audioService != null) {
            playbackList = this.audioService.getPlaylist();
        }

        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playbackList.matches(this.playlist))) {
                playbackList.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showStatusToast(statusText);
        }

    }

    /**
     * OFF uses the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * primary tint, ALL_TRACKS the repeat icon with the primary tint. In the ALL_TRACKS branch the
     * second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the service and our playlist, refreshes the indicator and commits the
     * name under REPEAT_MODE so getRepeatMode returns it next time.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showStatusToast(statusText);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio275768_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared themeChecker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the grant now holds and a request is pending, it
     * continues with the storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingPermissionArg != -1) {
                    this.requestStoragePermission(this.pendingPermissionCode, this.pendingPermissionArg);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Prev and next use the service only while it plays our playlist,
     * otherwise they move our list's current index and redraw it.
     */
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int clickedId = clickedView.getId();
            // Play hands our playlist to the service and starts at our current index, or 0 without
            // a playlist; nothing happens until the service is connected.
            if (clickedId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                Intent intent;
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                Intent intent;
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
                // each time.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu; -1 and unknown group
     * ids go to the superclass, all other groups count as handled.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex;
        int currentUrgency;
        if ((trackIndex = item.getItemId()) != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 need write-settings access first; without it the system settings
                // screen is requested, and the storage step follows from onActivityResult.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent iShare = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = this.buildNowPlayingText(audioItem);
                                // If the item yields no text, for example no title and no uri, the
                                // share text falls back to the listening_to string with the name
                                // from stringSourceId.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, ResourceNames.getName(this, this.stringSourceId));
                                }

                                iShare = new Intent("android.intent.action.SEND");
                                iShare.setType("text/plain");
                                iShare.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (iShare != null) {
                            this.startActivity(iShare);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem summaryItem = this.playlist.getItem(trackIndex);
                        if (summaryItem != null) {
                            summaryItem.source.isLive();
                            // Storing the item before showDialog(3) is required: onPrepareDialog
                            // reads pendingTrackItem to decide which metadata fetch to start.
                            this.pendingTrackItem = summaryItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay on, group 12 without. Live or non-downloadable
                // items are skipped. Without a bound cache service the DOWNLOAD intent starts it
                // directly with the same flag.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent jobDownloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                jobDownloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                jobDownloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                this.startService(jobDownloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent jobDownloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                jobDownloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                jobDownloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                this.startService(jobDownloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback as for
                    // download and delete.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row.
                case 14:
                    this.playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Set to 1 only when the service plays our playlist and the row is its
                        // current index, so pause (16), stop (17) and restart (18) affect only the
                        // track actually playing.
                        currentUrgency = this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ? 1 : 0;
                        if (currentUrgency != 0) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent jobDownloadIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(jobDownloadIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        currentUrgency = this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ? 1 : 0;
                        if (currentUrgency != 0) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent jobDownloadIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(jobDownloadIntent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean positionReset;
                        String fileId;
                        // Restarting the current track seeks the service to 0; for any row, a
                        // bound cache service also has the position stored under the playlist key
                        // reset to 0, and the list is redrawn when a reset happened.
                        currentUrgency = this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex) ? 1 : 0;
                        if (currentUrgency != 0) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                fileId = this.playlist.getKey(trackIndex);
                                this.cacheService.putInt(fileId, 0);
                            }
                            positionReset = true;
                        } else if (this.cacheService != null) {
                            fileId = this.playlist.getKey(trackIndex);
                            this.cacheService.putInt(fileId, 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise a DELETE intent starts the service with the item's uri.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent jobDownloadIntent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                jobDownloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                this.startService(jobDownloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires listeners, restores saved dialog and refresh state, then builds
     * or requests the playlist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio275768_activity_title);
        // The controls layout is inflated from a ViewStub; setInflatedId(NO_ID) keeps the inflated
        // view from taking a new id, and the stub is hidden if inflation yields nothing.
        ViewStub trackLayout = (ViewStub) this.findViewById(R.id.music_controls);
        if (trackLayout != null) {
            trackLayout.setLayoutResource(R.layout.music_controls);
            trackLayout.setInflatedId(View.NO_ID);
            if (trackLayout.inflate() == null) {
                trackLayout.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler or onCreate fails here.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean hadSavedTrackItem = false;
        // Restores dialog state; a restored pendingTrackItem means a track info fetch was
        // interrupted, which also forces an immediate playlist reload below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (this.pendingTrackItem != null) {
                hadSavedTrackItem = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean(PROGRESS_VISIBLE_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        // Cleared on every creation, so no start of track 0 survives recreation.
        this.pendingRefresh = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, while a plain one is built in memory from the four resource arrays and shown at
        // once.
        if (!Audio275768_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275768_track_types, R.array.Audio275768_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = INFRESH_MILLISECS;

                // Reload right away while track info is shown or pending
                if (this.showingTrackInfo || hadSavedTrackItem) {
                    maxAge = 0;
                }

                this.startPlaylistLoad(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio275768/playlist_759896_710560_275768";
                PlaylistExpander loadedExpander = expander.withTracks(this, R.array.Audio275768_track_files, R.array.Audio275768_track_titles, R.array.Audio275768_track_descriptions, R.array.Audio275768_track_types);
                loadedExpander.source = PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.owner = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A load already in progress is left running; only a fresh start recomputes
            // expandability, and a running expansion resumes the refresh spin.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275768_track_types, R.array.Audio275768_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio275768_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // 0xFFFFFFFF is -1 as an int, so this takes the theme-attribute branch of
        // applyThemeColors.
        this.applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Dialog 2 shows track info filled in by onPrepareDialog; dialog 3 is the indeterminate
     * progress dialog shown while metadata loads.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
            switch (id) {
                case 2:
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio275768.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Audio275768.this.showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                    break;
                case 3:
                   ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog so it is rebuilt next time; with no task running the cancel does
                    // nothing more.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            if (Audio275768.this.trackInfoTask != null) {
                                Audio275768.this.trackInfoTask.cancel(true);
                                Audio275768.this.trackInfoTask = null;
                                Audio275768.this.pendingTrackItem = null;
                                Audio275768.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                default:
                    dialog = super.onCreateDialog(id);
            }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar when visible; the refresh item is kept only for
     * expandable playlists, and a spin requested before the menu existed is started now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and stops the blinker so neither outlives the activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * Handled items return true directly; others, including the two shuffle options, fall through
     * to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent presetIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position and playback state are saved before expanding, since the
                // expanded playlist replaces the adapter's list and refreshPlaylistAdapter scrolls
                // back to the saved row.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                handled = true;
                String shareString = "";
                // Prefers the service's track title unless it is the no_track text, appending the
                // uri of a remote item; without a service track it builds text from our current
                // item; an empty result falls back to the stringSourceId name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareString = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }

                        shareString = shareString + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getItem();
                    shareString = this.buildNowPlayingText(currentItem);
                }

                if (shareString.length() == 0) {
                    shareString = this.getString(R.string.listening_to, ResourceNames.getName(this, this.stringSourceId));
                }

                presetIntent = new Intent("android.intent.action.SEND");
                presetIntent.setType("text/plain");
                presetIntent.putExtra("android.intent.extra.TEXT", shareString);
                this.startActivity(presetIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll row and current track even if the process is killed after
     * pausing.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: fills each section only while showingTrackInfo is true, hiding heading, divider
     * and text when the matching string is null or empty. Dialog 3: starts the metadata fetch for
     * pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // heading.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                 TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);

                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);

                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                 TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);

                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                 TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out;
                            // restoring the saved offset earlier would be clamped by an unmeasured
                            // view.
                            scrollView.post(new Runnable() {
                                public final void run() {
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
        } else if (id == 3) {
            // Without a pending item the progress dialog is just removed. Live streams fetch
            // metadata only when their uri differs from lastBad7Html, otherwise the dialog is
            // filled without fetching. Other items load tag info from an asset or remotely.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    boolean successfulHit = this.isNewLastHtml(trackItem.uri);
                    if (successfulHit) {
                        this.pendingTrackItem = trackItem;
                        // The resolve listener is given the activity and item; showTrackInfo is
                        // the method that clears the task and opens dialog 2.
                        MetadataFetchTask trackInfoMetadataTask = new MetadataFetchTask(new Audio275768_TrackResolveListener(this, trackItem));
                        this.trackInfoTask = trackInfoMetadataTask;
                        trackInfoMetadataTask.execute(new String[]{trackItem.uri});
                    } else if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio275768_ShowTrackInfoTask(this, trackItem));
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    InfoListener dependableListener = new Audio275768_TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetLoadTask metadataLoader = new AssetLoadTask(dependableListener);
                        this.trackInfoTask = metadataLoader;

                        try {
                            String fileName = trackItem.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set,
                            // e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                fileName = assetFolderName + "/" + fileName;
                            }

                            metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio275768_ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask trackInfoTask = new RemoteMetadataTask(dependableListener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu reflects the same
     * preferences the indicators use.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu;
        MenuItem repeatMenu;
        if (shuffleMenu != null) {
            shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode shuffleMode = this.getShuffleMode();
                int selectionResourceId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                repeatMenu = shuffleSubmenu.findItem(selectionResourceId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }

        repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            shuffleSubmenu = repeatMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int selectionResourceId;
                switch (repeatMode) {
                    case OFF:
                        selectionResourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectionResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectionResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectionResourceId = R.id.repeat_mode_off;
                }

                MenuItem repeatItem = shuffleSubmenu.findItem(selectionResourceId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 back to sound types 1, 2 and 4; grantResults[0] == 0 means
     * granted, and an empty array, as after an interrupted request, sets nothing. The pending
     * request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * Returning to an expandable screen re-runs the step the manager last completed: a finished
     * expansion is expanded again, a saved playlist is reloaded if younger than one day.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275768_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(INFRESH_MILLISECS);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingTrackItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, this.lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept and still written below.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        outState.putBoolean(PROGRESS_VISIBLE_KEY, this.refreshSpinning);
        outState.putBoolean(SHOW_REFRESH_ACTION_KEY, this.needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    /**
     * Reads the player type, binds the player and cache services and registers the four receivers
     * before refreshing the controls.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind-requested flag prevents a second bind while the first connection is pending;
        // the START intent with PLAYER_TYPE 0 starts the service through the binding.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        this.bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver takes state, position, now-playing, track-change and error broadcasts
        // from the playback service.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts of the playlist manager all reach
        // PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio275768_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // unbindService throws for a connection never bound, so the player connection is unbound
        // only when a bind was made or requested.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next start look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A window color of -1 leaves the controls background unchanged; the title color is always
     * passed on to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int windowColor, int textTitleColorPrimary) {
        if (windowColor != -1) {
            this.toolbarColor = windowColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textTitleColorPrimary);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (syncTask != null) syncTask.cancel(true);
            // The previous sync is cancelled before a new one starts, so only the latest pass can
            // refresh the list in onPostExecute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio275768.this;
            syncTask.execute();
        }
    }

    /**
     * Ignores every broadcast unless the service plays our playlist, so updates from another list
     * never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown value.
                    PlaybackState state = PlaybackState.valueOf(statusString);
                    switch (state) {
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the position on screen but starts the blinker, which makes
                        // the current-time label flash.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping blanks the title, unless it already reads no_track, in
                            // which case that text is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's title and resets the time to 0 before
                        // playback starts; the pause button already shows so the user can stop
                        // loading.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so playing and paused markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and the title is
                    // not no_track, incoming text is replaced with "", keeping a stopped title
                    // blank, as the Stopped case set it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(broadcastAction)
                        && "com.mivorio.dev710560.app759896.broadcast.ERROR".equals(broadcastAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (!"com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(broadcastAction);
            }

        }
    }

    /**
     * Runs on a background thread against the activity's playlist and cache service and returns
     * true when any cache entry was changed, so onPostExecute redraws only when needed. Each loop
     * checks isCancelled to stop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275768 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] args) {
            boolean idle = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean cleanOldFiles = CacheSettings.isExpiryEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                AudioService playbackService = activity.audioService;
                if (playbackService != null) {
                    // correlate tells whether the service plays our playlist; if not,
                    // AudioItem.empty() is used as the playing item for the per-row comparison.
                    boolean correlate = playlist.sameAs(playbackService.getPlaylist());
                    AudioItem itemPlaying;
                    if (correlate) {
                        itemPlaying = playbackService.getCurrentItem();
                    } else {
                        itemPlaying = AudioItem.empty();
                    }

                    int itemCount = playlist.size();

                    for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean itemTag = audioItem.isSameTrack(itemPlaying);
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // exists starts false and is set only when expiry is enabled
                                    // and the stored path is a file that exists; whenever it stays
                                    // false the entry's boolean is reset to false.
                                    boolean exists = false;
                                    if (cleanOldFiles) {
                                        exists = activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getStringValue(fromUri))).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.putBoolean(fromUri, false);
                                        idle = true;
                                    }
                                }

                                CacheState itemState = cacheItem.state;
                                // With auto download on, queued downloadable non-live items start
                                // downloading without autoplay.
                                if (queueDownloads && itemState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                    if (!correlate || !itemTag) {
                                        activity.cacheService.putItem(fromUri, CacheState.STOPPED);
                                        idle = true;
                                    }
                                }
                            }

                            // The row matching the service's current track is set to STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is when
                            // stopped.
                            if (correlate && itemTag) {
                                if (playbackService.isPlaying()) {
                                    if (playbackService.isStreaming()) {
                                        activity.cacheService.putItem(fromUri, CacheState.STREAMING);
                                        idle = true;
                                    } else {
                                        activity.cacheService.putItem(fromUri, CacheState.PLAYING);
                                        idle = true;
                                    }
                                } else if (playbackService.isPaused()) {
                                    activity.cacheService.putItem(fromUri, CacheState.PAUSED);
                                    idle = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs; no playback
                    // states are changed.
                    int itemCount = playlist.size();

                    for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (cleanOldFiles) {
                                        exists = activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getStringValue(fromUri))).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.putBoolean(fromUri, false);
                                        idle = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(idle);
        }

        /**
         * The result is unboxed to a boolean; the list is redrawn only if the task was not
         * cancelled and something changed.
         */
        protected final void onPostExecute(Object result) {
            boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces ours, takes the
     * stored modes, inherits the service's current track and is shown; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            Playlist currentPlaylist;
            boolean isPlayingCurrent;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Computed before our playlist is replaced, so it compares the service's list with
                // the previous playlist; a service with no list counts as matching.
                isPlayingCurrent = Audio275768.this.audioService != null && (Audio275768.this.audioService.getPlaylist() == null || Audio275768.this.audioService.getPlaylist().sameAs(Audio275768.this.playlist));
                repeatMode = Audio275768.this.getRepeatMode();
                shuffleMode = Audio275768.this.getShuffleMode();
                currentPlaylist = Audio275768_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio275768.this.playlist = currentPlaylist;
                    Audio275768.this.playlist.repeatMode = repeatMode;
                    Audio275768.this.playlist.shuffleMode = shuffleMode;
                    attachTo(Audio275768.this.playlist);
                    Audio275768.this.refreshPlaylistAdapter();
                    Audio275768.this.updateShuffleIndicator(Audio275768.this.getShuffleMode());
                    Audio275768.this.updateRepeatIndicator(Audio275768.this.getRepeatMode());
                    // A freshly loaded playlist is saved right away, keeping the saved file in
                    // step with the modes and current track just applied.
                    Audio275768.this.savePlaylist();
                    if (isPlayingCurrent) {
                        Audio275768.this.audioService.setPlaylist(Audio275768.this.playlist);
                        Audio275768.this.audioService.trackIndex = 0;
                    }

                    Audio275768.this.updatePlayerControls();
                    // A paused service on our list restarts the blinking time label for the new
                    // playlist.
                    if (Audio275768.this.audioService != null && Audio275768.this.isPlayingCurrentPlaylist() && Audio275768.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (Audio275768.this.blinker != null) {
                            Audio275768.this.blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // Nothing usable was saved, so the playlist is expanded from the resource arrays
                // instead.
                Audio275768.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                isPlayingCurrent = Audio275768.this.audioService != null && (Audio275768.this.audioService.getPlaylist() == null || Audio275768.this.audioService.getPlaylist().sameAs(Audio275768.this.playlist));
                repeatMode = Audio275768.this.getRepeatMode();
                shuffleMode = Audio275768.this.getShuffleMode();
                currentPlaylist = Audio275768_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio275768.this.playlist = currentPlaylist;
                    Audio275768.this.playlist.repeatMode = repeatMode;
                    Audio275768.this.playlist.shuffleMode = shuffleMode;
                    attachTo(Audio275768.this.playlist);
                    Audio275768.this.refreshPlaylistAdapter();
                    Audio275768.this.updateShuffleIndicator(Audio275768.this.getShuffleMode());
                    Audio275768.this.updateRepeatIndicator(Audio275768.this.getRepeatMode());
                    if (isPlayingCurrent) {
                        Audio275768.this.audioService.setPlaylist(Audio275768.this.playlist);
                        Audio275768.this.audioService.trackIndex = 0;
                    }
                }

                // The spin started by expandPlaylist stops whether or not a playlist came back.
                Audio275768.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)
                    && "com.mivorio.dev710560.app759896.Audio275768.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // Only ERROR reaches this branch; an ERROR_EXPANDING status stops the spin and
                // other statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio275768.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

        // Carries the service's current track position and state over to the newly loaded playlist
        private void attachTo(Playlist playlist) {
            Playlist playbackList;
            if (Audio275768.this.audioService != null && playlist != null) {
                playbackList = Audio275768.this.audioService.getPlaylist();
                if (playbackList != null) {
                    Playlist.initialize();
                    // Callers assign the new list to the playlist field first, so this compares
                    // the service's list with the new one. If they differ and are not sameAs, it
                    // returns at once and the service keeps its own list.
                    if (!playbackList.isEqualTo((Object) Audio275768.this.playlist)) {
                        if (!playbackList.sameAs(playlist)) {
                            return;
                        }

                        int currentTrackIndex = playbackList.getCurrentIndex();
                        // The service list's current index is trusted only if its item is the
                        // service's current track; otherwise the track is looked up in the new
                        // list by item and then by uri, and -1 means not found.
                        if (currentTrackIndex == -1 || !AudioItem.isSameTrack(playbackList.getItem(currentTrackIndex), Audio275768.this.audioService.getCurrentItem())) {
                            AudioItem currentTrackItem = Audio275768.this.audioService.getCurrentItem();
                            if (currentTrackItem != null) {
                                currentTrackIndex = playlist.indexOf(currentTrackItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = playlist.indexOf(currentTrackItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }

                        // An index not valid in the new list leaves its current index as it was.
                        if (playlist.isValidIndex(currentTrackIndex)) {
                            playlist.setCurrentIndex(currentTrackIndex);
                        }
                    }

                    // The new list takes the service's playback state and is handed to the
                    // service, which also resets its trackIndex to 0.
                    playlist.playbackState = Audio275768.this.audioService.getPlaybackState();
                }

                Audio275768.this.audioService.setPlaylist(playlist);
                Audio275768.this.audioService.trackIndex = 0;
            }

        }
    }
}
