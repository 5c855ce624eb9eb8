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

public class Audio275783
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker instance is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it, and preparing the progress dialog is what starts the track-info
     * fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track metadata is fetched; showTrackInfoDialog removes it before showing
     * DIALOG_TRACK_INFO, so the two are never meant to be on screen together.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * clear of the permission request codes 1 to 3 used by checkPermissionThenSet.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sentinel for applyColorTheme meaning "derive the accent from the toolbar theme" rather than
     * use the passed value as a colour.
     */
    private static final int ACCENT_COLOR_AUTOMATIC = -1;
    /**
     * Age limit in milliseconds for a saved playlist load: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long MAX_AGE_ONE_DAY = 86400000L;

    /**
     * Named preference file for the shuffle and repeat modes; the list scroll position and player
     * state go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREF_FILE = "com.mivorio.dev710560.app759896.AudioActivity";
    /**
     * Stores Playlist.ShuffleMode.name(); getPlaylistMode reads it back with valueOf, so renaming
     * an enum constant would make older stored values throw.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stores Playlist.RepeatMode.name(); read back with valueOf in getRepeatMode under the same
     * constraint as the shuffle key.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Background colour last received in onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so that
     * onSaveInstanceState can carry it across recreation.
     */
    private String statusText;
    /**
     * Set when the playback service connects; it is the live instance, so calls on it run in this
     * process, and it is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only while the cache service is connected; context-menu actions fall back to sending
     * intents to the service when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync runs at a time: a new cache broadcast cancels the previous task and onStop
     * cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view, captured in onSaveInstanceState and
     * replayed by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields below are filled by setTrackInfo, written to and read from the
     * saved-state Bundle, and turned into dialog sections by onPrepareDialog, which hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog's work is
     * outstanding, and saved as a Parcelable so the fetch can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared against a live item's uri by isNewHtml; when the two are equal, onPrepareDialog
     * shows the dialog directly instead of starting a metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist has entries that the playlist manager has to expand; governs loading
     * in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set by the refresh option so that the first track starts once the refreshed playlist and the
     * service are both ready; onServiceConnected or setupList consumes and clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set when the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track-info dialog is shown until it is dismissed with OK or
     * cancelled; saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id used for the share text when a track gives no description; -1 is passed as-is to
     * ResourceNames.getName.
     */
    int shareFallbackId = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) awaiting a permission result; -1
     * means no request is outstanding.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; every path that abandons or completes
     * the request resets both fields to -1 together.
     */
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values that applyColorTheme overwrites; with the automatic mode and no toolbar
     * theme attribute, accentColor keeps this starting value.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested marks that
     * bindService was called; onStop unbinds when either is set, so a bind that has not yet
     * connected is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * matching branches in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the time blink; the blinker runnable flips it on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it is tied to that thread's looper; dialog work from
     * track-info callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the playback service; on connect it syncs the playlist in one direction or the
     * other, starts any pending refresh playback and restores the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get() yields the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync, so the seek bar reflects whatever the service is
            // playing at connect time.
            updateSeekBar();

            // A service that is already paused makes the current time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds a non-empty list that sameAs this one, the
                // service's instance is adopted so both sides share one object and its current
                // index; a non-empty list that differs is left alone, and only a null or empty
                // service list is replaced by ours.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.sameAs(serviceList)) {
                        playlist = serviceList;
                        // trackIndex is reset to 0 and autoplay turned off each time this screen
                        // hands a list to the service, the same pair of steps used in playTrack
                        // and the context-menu actions.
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

                // A refresh requested before the service was bound starts track 0 now; the flag is
                // cleared so that setupList does not start it a second time.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the saved preferences, not the service, so the user's last choice is
            // shown even if the service list carries other modes.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on connect it asks the service to load its data file, and the
     * service's LOADED broadcast later starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueLoad("Audio275783_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheLoader on disconnect stops any later use of the store that belonged to
            // the lost connection.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the visibility of the current time while blinking
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first run hides the time, the second shows it, and
            // so on; the Blinker decides how often run is called.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it stops rescheduling itself as soon as
     * isPlaying is false, so updateSeekBar has to post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the text falls
                    // back to "0:00".
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText("0:00");
                    }

                    // postDelayed on the seek bar ties the repeat to that view; once the view is
                    // gone no further polls run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever of those three are non-empty, in that
     * order and comma separated, appends a space and the uri for remote items, and wraps the
     * result in the listening_to string. Example: title "Song", no album, artist "X", year "1999"
     * gives "Song (X, 1999)". Without a title the uri alone is used, and a null item or empty text
     * returns "" so callers can substitute their own fallback.
     */
    private String describeItem(AudioItem item) {
        String trackInfo;
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one part exists, so a bare title
                // such as "Song" gets no empty "()" after it.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The uri is appended only on this titled branch; the untitled branch below
                // already uses the uri on its own.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            }
        } else {
            trackInfo = "";
        }
        // Checking for empty before formatting keeps an empty description from becoming a
        // listening_to sentence with nothing in it.
        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets a ringtone, notification or alarm sound for the item once storage write permission is
     * held; type 1, 2 or 3 selects RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * When the permission is missing, type doubles as the request code, so
     * onRequestPermissionsResult maps it back the same way and reads the position from
     * pendingRequestArg.
     */
    private void checkPermissionThenSet(int type, int itemPosition) {
        // Stored before any dialog or request so that the asynchronous callbacks still know which
        // type and row they are acting on.
        pendingRequestCode = type;
        pendingRequestArg = itemPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, a rationale is shown first and the request only goes
            // out when OK is pressed; cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals type at
                                        // this point, as the request code.
                                        ActivityCompat.requestPermissions(Audio275783.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // With no rationale needed, the system prompt goes out at once with type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the action runs straight away and the pending pair is
            // cleared, since no callback will arrive to clear it.
            switch (type) {
                case 1:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     * onCreate passes 0 as maxAge when track-info state is being restored and one day otherwise.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275783_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields from the item and the stream metadata, if any
    private void setTrackInfo(AudioItem trackInfoItem, TrackMetadata status) {
        // Compared by reference, so only the shared empty() instance counts as "no metadata".
        if (status != null && status != TrackMetadata.empty()) {
            // A non-empty summary is placed under the title after a blank line, so for title "A"
            // and summary "B" the title field reads A, an empty line, then B.
            String lineSep = System.getProperty("line.separator");
            if (status.getSummary().length() > 0) {
                trackInfoTitle = trackInfoItem.title + lineSep + lineSep + status.getSummary();
            } else {
                trackInfoTitle = trackInfoItem.title;
            }
            // The stream status text has five lines: online or offline, current and unique
            // listeners, peak listeners, max listeners and bitrate, joined by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(status.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            // With no metadata the title alone is shown and the status text is empty, which hides
            // that dialog section.
            trackInfoTitle = trackInfoItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * Switches from the progress dialog to the filled track-info dialog. The task and pending item
     * are cleared at once so that a later progress-dialog cancel or instance save does not act on
     * a finished fetch, while the dialog work itself is posted to the handler.
     */
    void showTrackInfoDialog(final AudioItem trackInfoItem, final TrackMetadata status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(trackInfoItem, status);
                    // Scroll resets to the top for a new item; only a recreated dialog restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the existing drawable with the accent colour, while SEQUENTIAL and anything
     * else set the shuffle drawable and the plain icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the shuffle icon and
     * the preference file, in that order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Set the mode on the playlist first
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Shuffling happens when SHUFFLE is applied; going back to SEQUENTIAL only changes the
            // mode field here.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled on its own only when there is no local playlist or
            // matches returns false against it; otherwise it is left as it is after the local
            // shuffle above.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so a getPlaylistMode call straight after sees the
                // new value.
                editor.commit();
            }
        }

        // The options-menu path passes null, so only taps on the on-screen shuffle button produce
        // a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, OFF with the icon colour and ALL_TRACKS with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the preference file;
     * the service is told directly, unlike shuffle, which is written into the service's playlist
     * object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument;
     * the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this screen's
     * playlist; in every case exactly one of the two buttons is visible, so music from another
     * list still shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        }

        // Button views are looked up lazily and then cached in fields for later calls.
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
     * Returns true for a non-null value that differs from lastBadHtml; a null value always returns
     * false, and while lastBadHtml is null any non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks for the system write-settings permission needed before a sound can be set. OK opens the
     * settings screen for this app's package, and onActivityResult later resumes through
     * checkPermissionThenSet with the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingRequestCode = type;
        pendingRequestArg = itemPosition;

        // Unlike the storage request, this rationale dialog is always shown, because there is no
        // system prompt for write-settings, only the settings screen.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list; a service with no list just receives
        // the loaded one below.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service's list isEqualTo the current playlist, the index search is
                // skipped and only the playback state is carried over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service list that is not sameAs the loaded one belongs to other content,
                    // so the method returns and the service keeps playing its own list.
                    if (!servicePlaylist.sameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched for in the loaded list, first as an
                    // item and then by uri. Example: index 3 holding the playing track keeps 3; a
                    // stale index with the track found at 5 yields 5; not found yields -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index is not applied, so the loaded list keeps whatever
                    // current index it already had.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state lets the new list show paused or playing the same way
                // the service's list did.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The loaded list replaces the service's list whenever the early return above was not
            // taken.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out accentColor and iconColor, then tints the transport buttons, time labels, title
     * and mode icons. ACCENT_COLOR_AUTOMATIC takes the accent from the toolbar theme attribute,
     * and iconColor is derived from that same theme via getTintColor; with no toolbar theme,
     * iconColor equals the accent.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == ACCENT_COLOR_AUTOMATIC) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks every precondition in order (external storage mounted, playlist present, valid index,
     * not a live stream, and telephony for ringtones) and shows a toast for the first one that
     * fails. When all pass, it starts SetRingtoneService with the item, the playlist folder and
     * the type; that service reports back through broadcasts caught by SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int itemPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes itemPosition current locally, hands the playlist to the service and starts the play
     * action with that index. Clearing trackTitleView makes the next updateSeekBar call reload the
     * title from the service.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        // recyclerView is set in onCreate; the row's item comes from the adapter, so a position
        // the adapter cannot resolve starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", itemPosition);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the seek bar; if it is bound, the refresh happens
            // here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the literal, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three supported constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored even when no title view exists, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the key, automatic source, saved modes and owner,
     * publishes it as the manager's current playlist, and asks the manager to expand it from the
     * track resource arrays and save the result as JSON. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275783_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio275783/playlist_759896_710560_275783";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // The shell is published before startService so that it is in place when the manager
        // handles the EXPAND action.
        Audio275783_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275783_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275783_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275783_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275783_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275783_playlist.json");
        // Saving after expansion lets a later startPlaylistLoad read the expanded list from the
        // same file.
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, restores the scroll position stored by
     * savePreferences, and consumes a pending refresh by starting track 0.
     */
    private void setupList() {
        if (recyclerView != null) {
            // The adapter is created once and later handed each new playlist, so list state is not
            // rebuilt on every reload.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio275783));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.sameAs(audioService.getPlaylist());
                // Playback restarts when the service is stopped, or when it is paused on a
                // different list; && binds tighter than ||, so a playing service, or one paused on
                // this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                // The flag is cleared whether or not playback started, so a pending refresh is
                // consumed only once.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved mode with OFF as the default. valueOf throws on an unknown stored name
     * rather than returning null, so the fallback chain of playlist, then service, then OFF
     * applies only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; the saved preference wins over
     * any mode carried by the playlist or service.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index when a playlist exists; nothing at all is written
     * before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * True only when the service exists and holds a list that sameAs this screen's playlist; most
     * controls and every service broadcast are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later write-settings access is a runtime grant checked with
     * Settings.System.canWrite; earlier versions grant it at install.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a manager that reports
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item already exists it is updated right away and the deferred flag cleared;
     * otherwise the flag makes onCreateOptionsMenu apply this once the item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a hide that arrives before the menu exists also cancels
     * a pending show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the whole playback display from the service: enable state, max and position, time
     * texts, play/pause buttons and the seek listener. The seek bar is looked up again on every
     * call because onStop drops it; when the service is not on this screen's playlist the bar is
     * just disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached title view is missing, which
                    // playTrack and onStop bring about by clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progressPosition = audioService.getPosition();
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling only while playing; progressUpdater stops
                    // itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; a drag is forwarded only if the service still
                        // holds this list, though the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to save to the JSON file; the
     * playlist is set before startService so the manager finds it when the SAVE action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275783_playlist.json");
        Audio275783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as an unresolved row, is ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row, and onContextItemSelected
     * decodes both. Group 6 opens track info, groups 1 to 4 depend on the enable flags, and the
     * cache entries come from CacheMenu.add with the item's cache record, or CacheItem.empty()
     * while the cache service is unbound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                CacheMenu.add(menu, playlistItem, position, cacheService != null ? cacheService.getItem(playlistItem.uri) : CacheItem.empty());
            } else {
                // With a valid index but a null item, only a generic header is set; the ringtone,
                // sound and share entries below are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275783_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * the flow continues to the storage permission check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes every transport and mode button. Play, pause and stop act only when the service is
     * connected. Previous and next either send the service action when it holds this list, or just
     * move the local cursor so the list highlights another row.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service and starts at the local current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // With no matching service list, moving back or forward changes only the local
                    // current index and redraws the rows; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between the two shuffle modes, reading the current one from the
                // preferences rather than from the playlist.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the menu built in onCreateItemContextMenu: the item id is the row and the group id
     * the action. Example: Share on row 7 arrives as group 4 with item id 7. An item id of -1 or
     * an unknown group is passed to super, and every handled group returns true even when its
     * guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound types need write-settings access first; if it is missing, the rationale
                // dialog starts the longer path that comes back through onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Uses describeItem and falls back to the listening_to text built from
                            // shareFallbackId when the item has no title or uri.
                            String trackInfo = describeItem(selectedItem);
                            String shareText = trackInfo.length() == 0
                                    ? getString(R.string.listening_to, ResourceNames.getName(this, shareFallbackId))
                                    : trackInfo;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Only the item is recorded here; preparing the progress dialog in
                        // onPrepareDialog is what starts the fetch.
                        pendingTrackInfoItem = item1;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    // Groups 11 and 12 download the item when it is downloadable and not live,
                    // calling the bound cache service directly or sending a DOWNLOAD intent when
                    // it is unbound; group 11 sets autoplay and group 12 does not.
                    if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound service; there is no intent fallback for
                // it.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the selected row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing, so a long-press on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the stored play position of the row to 0. For the playing track the
                // service also seeks to 0; the cache entry under the playlist key is zeroed
                // whenever the cache service is bound, and the rows redraw when anything changed.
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
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getKey(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the item's cached file through the bound service, or sends a DELETE
                // intent when the service is unbound.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores track-info and menu state from a saved Bundle, then
     * chooses the playlist source: a manager load for expandable lists, or a list built directly
     * from the resource arrays. If the manager is already loading or expanding, it only restores
     * flags and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275783_activity_title);

        // Inflate the music controls into their stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);

            // If inflating fails, hide the stub so that no space is allocated
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means adapter content changes do not trigger a relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key yields
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a dialog on screen both count as restoring track info, and
            // that affects the load age chosen below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
        } else {
            restoringTrackInfo = false;
        }
        // A refresh started before recreation is not carried over; only a new refresh tap sets it
        // again.
        refreshPending = false;

        // When the manager is idle, an expandable list goes through the manager, and a list
        // needing no expansion is built right here from the four resource arrays and shown at
        // once.
        if (!Audio275783_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275783_track_types,
                    R.array.Audio275783_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring track info forces maxAge 0; otherwise a saved list up to a day old is
                // accepted.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? MAX_AGE_ONE_DAY : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio275783/playlist_759896_710560_275783";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio275783_track_files,
                        R.array.Audio275783_track_titles,
                        R.array.Audio275783_track_descriptions,
                        R.array.Audio275783_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the list is expandable,
            // and a recreated screen keeps the values restored from the Bundle; an expansion in
            // progress shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275783_track_types, R.array.Audio275783_track_files);
            }
            if (Audio275783_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The automatic sentinel derives the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyColorTheme(ACCENT_COLOR_AUTOMATIC);
    }

    /**
     * Builds the two track-info dialogs; their content is filled later in onPrepareDialog, which
     * runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog
                                // is not rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the running fetch and drops the pending item; with no
                        // task stored, the dialog still closes but nothing is removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    /**
     * Forces the share action into the action bar or removes it, and keeps the refresh item only
     * when needRefreshAction is set; a refresh progress requested earlier is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            // refreshMenuItem is kept for showRefreshAction and hideRefreshAction, and is nulled
            // when the item is removed so they fall back to the deferred flag.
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
     * Cancels the track-info fetch, drops the pending item and the service reference, and stops
     * the time blink so no callbacks touch a destroyed screen.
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
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Handles the options menu; cases that leave handled false fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then marks a refresh so that playback of track 0
            // starts once the expanded list is in place.
            case R.id.refresh:
                savePreferences();
                refreshPending = true;
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat options need a playlist; without one they are left for super to handle.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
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
            case R.id.share: {
                String title = "";
                // Share text comes from the service's track when it has one, skipping a title that
                // is empty or equals the no_track string, plus the uri for remote items; otherwise
                // it describes the local current item, and with nothing found it falls back to
                // shareFallbackId.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getItem());
                }
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, ResourceNames.getName(this, shareFallbackId))
                        : title;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices set the mode but return false, so super.onOptionsItemSelected
                // also sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty and restores the
     * saved scroll. For the progress dialog, starts one of three fetches: a metadata fetch for
     * live items, an asset tag read, or a remote tag read; each reports through a listener that
     * leads to showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Content is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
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

                // Album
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

                // Year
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

                // Shoutcast status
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

                // Description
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
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; scrolling at once would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLive()) {
                    // A live uri equal to lastBadHtml skips the network fetch and shows the dialog
                    // straight from the item.
                    if (isNewHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio275783_TrackResolveListener(this, trackInfoItem));
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    } else if (handler != null) {
                        handler.post(new Audio275783_ShowTrackInfoTask(this, trackInfoItem));
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    InfoListener tagListener = new Audio275783_TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(tagListener);
                        trackInfoTask = task;
                        try {
                            String uri = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
                            // the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275783_ShowTrackInfoTask(this, trackInfoItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(tagListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after cancellation, the progress dialog
                // removes itself on the next handler turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeMenu = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenu = subMenu.findItem(repeatItemId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkPermissionThenSet; when the permission is granted, the
     * stored row is set as the matching sound type. The pending pair is cleared in every case,
     * including the super path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * On return to an expandable list the ad is refreshed and the manager status decides what to
     * do: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275783_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_AGE_ONE_DAY);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and menu state for onCreate; the dialog's scroll offset is read live from
     * its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, binds the cache service on every start, registers the four
     * receivers and refreshes the seek bar. Each receiver is registered only while its field is
     * null, which pairs with onStop unregistering it and nulling the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if needed
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Refreshes the display in case playback changed while the screen was stopped.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio275783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service if needed
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that has not connected yet, since bindRequested alone
            // triggers it.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound unconditionally because onStart binds it unconditionally.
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes the lazy lookups fetch them again, and a null title view
        // makes updateSeekBar reload the title after restart.
        trackTitleView = null;
        seekBar = null;

        // Hiding the refresh progress also clears any deferred show, since the manager's
        // broadcasts are no longer received.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the accent is applied either way,
     * and -1 there means the automatic toolbar-theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Change the background of the controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the local one and is
     * synced into the service; a list that failed to load triggers an expansion; an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameAsService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the local playlist is replaced, so it compares the service's list
                // with the old playlist; a null service makes it false, and a service with no list
                // keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    sameAsService = false;
                }
                // Saved modes are applied to the new list so a reload never resets the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Audio275783_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once, while an expanded one is not, because
                    // expansion already saves.
                    savePlaylist();
                    // sameAsService can be true only when audioService was non-null at the check,
                    // so a service that was following the old list is switched to the new one
                    // here.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on the freshly loaded list starts the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Audio275783_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev710560.app759896.Audio275783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Each LOADED broadcast cancels any running sync and starts a fresh one over the current
     * playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275783.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Mirrors playback service broadcasts into the controls; every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    // Preparing shows the pause button and a zeroed position and stops any blink,
                    // so the time is visible for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position, shows Play, stops the blink and clears the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Update the status text if needed
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts the time blink; Playing stops the blink and
                    // does a full seek-bar refresh.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw on every state change so their per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local statusText shadows the field: empty text becomes the no_track string,
                // and while the service is stopped a real title is blanked rather than shown.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio275783.this.statusText != null
                            && !Audio275783.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the title line; a null message leaves the title
                    // as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs over the playlist in the background to reconcile cache records with the files on disk
     * and the player. It returns whether any record changed, and onPostExecute then redraws the
     * list; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio275783 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // keepFiles gates whether a downloaded flag can survive; autoDownload lets queued
                // items start downloading during the sync.
                boolean keepFiles = CacheSettings.isExpiryEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matching = playlist.sameAs(audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), so the
                    // item-to-current comparison below is made against that empty item.
                    AudioItem current = matching ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean currentMatches = audioItem.isSameTrack(current);
                            if (activity.cacheService.isCached(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);
                                // A downloaded entry keeps its flag only when expiry keeping is
                                // enabled and the stored file path still exists on disk. Otherwise
                                // the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = keepFiles
                                            && activity.cacheService != null
                                            && audioItemUri != null
                                            && audioItemUri.length() > 0
                                            && new File(activity.cacheService.getStringValue(audioItemUri)).exists();
                                    if (!hasFile) {
                                        activity.cacheService.putBoolean(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only if it is downloadable and not
                                // live, and this branch writes no change itself.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matching || !currentMatches)) {
                                    activity.cacheService.putItem(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched when stopped.
                            if (matching && currentMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putItem(audioItemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItem(audioItemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putItem(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked; playback
                    // states are left as they are.
                    int size = playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if (activity.cacheService.isCached(audioItemUri)
                                    && activity.cacheService.getItem(audioItemUri).downloaded) {
                                boolean hasFile = keepFiles
                                        && activity.cacheService != null
                                        && audioItemUri != null
                                        && audioItemUri.length() > 0
                                        && new File(activity.cacheService.getStringValue(audioItemUri)).exists();
                                if (!hasFile) {
                                    activity.cacheService.putBoolean(audioItemUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed, the task was not cancelled and the
         * activity still has its RecyclerView.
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
