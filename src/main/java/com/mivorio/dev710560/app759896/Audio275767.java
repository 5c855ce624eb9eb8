/*
 * Runs a music-player screen. A RecyclerView shows the playlist, and button and menu actions
 * become intents started on the bound AudioService. That service's broadcasts drive the seek bar,
 * time labels, track title and play/pause buttons. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by a playlist-manager service
 * whose broadcasts hand the result back. onStart binds both services and registers the receivers,
 * and onStop releases them, so those fields are live only between the two calls. Once the cache
 * has loaded, CacheSyncTask reconciles per-track cache state with the player in the background.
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

/*
 * To fully customize the behavior of this activity override the
 * abstract methods declared in MivorioActivity
 */
public class Audio275767 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it
	 * whether the "material" parent is allowed.
	 */
	private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
	/**
	 * Holds the toolbar background colour once onToolbarSwatchReady receives one other than -1.
	 * The music-controls strip is painted with the same colour so the two match.
	 */
	private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * in the instance state and put back in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * branches compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only by playerConnection once the bind completes, and set to null in onDestroy. Binding
     * is asynchronous, so every use checks it for null first; during that gap, commands that need
     * the service are dropped.
     */
    private AudioService audioService;
    /**
     * Like the other receiver fields, it is registered in onStart only while null and reset to
     * null after unregistering in onStop. This keeps exactly one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. CacheSyncTask reads this field from its background thread
     * rather than from a snapshot, so it sees whatever the connection has stored at that moment.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one reconcile pass is kept. A new LOADED broadcast cancels the running pass and
     * replaces it, and onStop cancels it so no pass outlives the started period.
     */
    private CacheSyncTask cacheCheckTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Inflated each time the track-info dialog is created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. It is saved in the bundle and reapplied by a
     * posted scrollTo when the dialog is prepared again after recreation.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields below hold the text the dialog shows. They are package-private, so
     * other classes in this package that are handed this activity can set them. They are saved and
     * restored so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. When it is non-null, preparing
     * DIALOG_GETTING_TRACK_INFO starts the fetch for it. It is saved as a Parcelable, and a
     * non-null restored value makes onCreate reload the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or asset task. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo once a result is shown.
     */
    BackgroundTask trackInfoTask;
    /**
     * Volatile, so a write from a worker thread is seen by the UI thread. isNewStatus compares a
     * live item's uri with this value; an equal uri means no fresh fetch. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist-manager service. It decides whether onCreate
     * loads instead of building, whether onStop saves, and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a service present starts track 0
     * and then clears it. onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and back to false in the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu exists and keeps the refresh action. showRefreshItem
	 * and hideRefreshItem act on it directly when it is present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed.
	 * onCreateOptionsMenu honours it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable,
     * because only then can a refresh re-expand it.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. It may be replaced by the service's own instance when
     * the two are sameAs, or by the playlist-manager's loaded playlist, so code must not cache
     * references to it.
     */
    private Playlist playlist;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private CacheStore cacheSession;

	/**
	 * Looked up again by updateProgressBar and cleared in onStop, so each started period finds the
	 * current view.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * The play and pause buttons are looked up lazily and kept. updatePlayPauseVisibility shows
	 * exactly one of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts at -1 and is passed to ResourceNames.getName to build the fallback share text when no
	 * track label is available.
	 */
	int currentStationId = -1;

    /**
     * ensureStoragePermission stores its request code (1, 2 or 3) here and the list position in
     * pendingRingtoneType. A value of -1 in both means nothing is pending, and every outcome of
     * the permission flow resets both to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A single Toast is created once and reused by showToast, which changes its text and shows it
	 * again.
	 */
	private Toast toast = null;

    /**
     * Default colours used until applyThemeColors replaces them with colours from the toolbar
     * theme or the palette swatch.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindingStarted marks a bindService
     * call whose connection may still be pending. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

	/**
	 * Context-menu switches. Ringtone, notification and alarm entries start off and share starts
	 * on. The ringtone entry additionally needs a phone radio.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the activity. Work
	 * posted to it from fetch callbacks therefore runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the AudioService binding. The connect callback also reconciles the service's
	 * playlist with this screen's playlist and repaints the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service object, and the activity then calls it
			// directly instead of going through IPC.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Now that a service exists, the seek bar, times and buttons can reflect its current
			// track.
			updateProgressBar();

			// A service that was already paused when the screen attached starts the flashing
			// current-time label at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service has no playlist, it is handed this one without autoplay. If it
			// already holds an equivalent playlist, this screen adopts the service's instance, so
			// position and state live in one object, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
                } else if (playlist.sameAs(servicePlaylist)) {
					playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

				// A refresh requested before the service existed is carried out now by starting
				// the first track.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Shuffle and repeat are read from preferences, not from the service, so the icons
			// show the user's saved choice.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			refreshShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			refreshRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last value, which is why the null
			// checks elsewhere do not detect a lost connection.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding. On connect it queues a load of this screen's cache
	 * file; when that load finishes, the service broadcasts LOADED, which starts CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// Load cache
			audioCacheService.queueLoad("Audio275767_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service also drops the cache session reference.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time label's visibility, which makes it flash. It is started
	 * when playback pauses and stopped on Stopped, Preparing, Playing and in onDestroy.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The label may not have been looked up yet; until then, ticks change nothing, not
			// even blinkVisible.
			if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
		}});

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so it stops on its own after a pause or stop. updateProgressBar and the Playing
	 * broadcast start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none. The label then reads 0:00 while
					// the bar still receives the -1 value.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The runnable is posted on the seek bar, so it runs on the UI thread.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share and status label for an item. It uses the title with any of artist, album
     * and year in brackets, then the uri for remote items. With no title, it uses the uri alone.
     * An empty result lets callers substitute the station name.
     */
    private String getTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, title "Song" with no artist, album "Live" and year "2001" gives
                // "Song (Live, 2001)". Artist "A" with year "1999" and no album gives "Song (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space. The uri is not appended when
                // the title is empty, because that branch already used the uri as the whole label.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        // A non-empty label is wrapped in the listening_to format string. An empty label stays
        // empty so that callers can test its length.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. When storage write access is
     * already granted, it acts at once. Otherwise it asks the system, either directly or after a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult with the same request
     * code.
     */
    private void ensureStoragePermission(int requestId, int position) {
        // The request code and position are stored first, so that both the rationale dialog
        // callbacks and onRequestPermissionsResult can find them later.
        pendingTrackIndex = requestId;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(Audio275767.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio275767.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system suggests a rationale only after an earlier refusal. OK re-requests
                // with the stored code, while Cancel, other buttons and dismissal clear the
                // pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio275767.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingTrackIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingTrackIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested at once with the request
                // code as the callback code.
                ActivityCompat.requestPermissions(Audio275767.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // The request codes 1, 2 and 3 map to ringtone, notification and alarm sound, matching
            // CODE_PERMISSION_TO_SET_*. Any other code does nothing, but the pending pair is still
            // cleared.
            switch (requestId) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step when the app cannot yet write system settings. After OK, it opens the system
     * screen for this package with startActivityForResult. onActivityResult then checks again and
     * continues to ensureStoragePermission with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        pendingTrackIndex = requestId;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The settings screen takes a "package:" uri naming this app's
                                // package.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age. onCreate
     * passes 0 when track info was showing, otherwise SAVE_INTERVAL. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.action.LOAD", null,
                this, Audio275767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275767_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields and shows the dialog. Pending state is cleared at once, while
     * the view work is posted to the UI-thread handler. This lets fetch callbacks call it from any
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty-metadata case is detected by comparing references with
                    // TrackMetadata.empty(). In that case, and for null metadata, the dialog shows
                    // only the title and the stream-status section stays hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty summary goes under the title after a blank line, using the
                        // platform line separator.
                        if (metadata.getSummary().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSummary();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream-status block has one line each for online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate, in
                        // that order.
                        String statusText = "";
                        if (metadata.online != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        statusText += newline;
                        statusText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        statusText += newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        statusText += newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        statusText += newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = statusText;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

		
		/*
		 * Callbacks
		 */

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for an item that has no adapter
        // position.
        if (position >= 0) {
            playTrack(position);
            String eventName = Audio275767.getEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as its item id and the action as its group id.
        // onContextItemSelected reads both back. Nothing is added for a position outside the
        // playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache entries depend on the item's cache record. CacheItem.empty() is passed
                // when the cache service is not bound.
                CacheMenu.add(menu, item, position, audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which setRingtoneFromItem checks again
            // before acting.
            if (ringtoneMenuEnabled && hasCellularService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275767_activity_title);
    }

    /*
		 * MivorioActivity methods
		 */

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

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only if the shared checker allows "material" for
        // this activity.
        return appHelper.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen result is handled here. Every request code still goes on
        // to the superclass afterwards.
        switch (requestCode) {
            case CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both pending values must be set; they are -1 when the flow was dismissed in
                    // the meantime. Having write access now moves on to the storage step with the
                    // same request code and position.
                    if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                        ensureStoragePermission(pendingTrackIndex, pendingRingtoneType);
                    }
                } else {
                    pendingTrackIndex = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
		 * Event handling
		 */

    @Override
    public void onClick(View v) {
        // Play, pause and stop act only when a service is bound. Previous and next fall back to
        // moving the local playlist when the service is not playing this one.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its play action at the
                // playlist's current index, or at 0 without a playlist.
                if (audioService != null) {
                    int startPos = 0;
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = startPos;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio275767.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = Audio275767.getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio275767.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio275767.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local current index moves and the list redraws, so nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio275767.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio275767.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio275767.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio275767.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode, then confirms the change with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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
            }
        }
    }

    /**
     * The menu item id carries the list position set in onCreateItemContextMenu, and the group
     * selects the action. Every listed group reports the click as handled, even when a disabled
     * switch means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        int position = item.getItemId();
        // An id of -1 carries no position, so the item belongs to the superclass.
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // The ringtone, notification and alarm groups each run the same two-step flow.
                // Without write-settings access they go through requestWriteSettingsPermission
                // first; with it they go straight to the storage-permission step.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CODE_PERMISSION_TO_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CODE_PERMISSION_TO_SET_RINGTONE, position);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CODE_PERMISSION_TO_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CODE_PERMISSION_TO_SET_NOTIFICATION, position);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CODE_PERMISSION_TO_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CODE_PERMISSION_TO_SET_ALARM, position);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_SHARE:
                    // Shares the item's label as plain text. When the label is empty, it falls
                    // back to the station name. A missing item or playlist shows an error toast
                    // instead.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(position);
                            if (i != null) {
                                String title = getTrackLabel(i);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ResourceNames.getName(this, currentStationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio275767.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio275767.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.source.isLive();
                            // Storing the item and then showing the progress dialog triggers the
                            // fetch, because onPrepareDialog for that dialog reads
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                // Downloads are offered only for downloadable, non-live items. With the cache
                // service bound, it is called directly. Otherwise a started DOWNLOAD intent
                // carries the uri and the autoplay flag.
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // The cache service isn't bound, so ask it to start downloading the file.
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = Audio275767.getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                case GROUP_CACHE_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                // Cancelling needs the bound cache service; without one the click is consumed and
                // nothing happens.
                case GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;
                // Play and resume both go through playTrack at the chosen position.
                case GROUP_PLAY:
                    {
                        playTrack(position);
                        String eventName = Audio275767.getEventName();
                        String category = getActivityTitleForAnalytics();
                    }
                    processed = true;
                    break;
                case GROUP_RESUME:
                    {
                        playTrack(position);
                        String eventName = Audio275767.getEventName();
                        String category = getActivityTitleForAnalytics();
                    }
                    processed = true;
                    break;
                // Pause and stop are sent only when the service holds this playlist and the
                // position is playable, so they cannot affect playback started from another
                // screen.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio275767.this, audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio275767.this, audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                // When this playlist is playing, the service seeks to 0 and the saved cache
                // position becomes 0. Otherwise only the cached position is reset. Without a
                // service, nothing changes. The list redraws only when something was reset.
                case GROUP_RESET_POSITION:
                    {
                        boolean refresh = false;
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playingThisPlaylist = playlist.sameAs(servicePlaylist);
                            boolean isPlayable = playlist.canPlay(position);
                            if (playingThisPlaylist && isPlayable) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    String uri = playlist.getKey(position);
                                    audioCacheService.putInt(uri, 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                String uri = playlist.getKey(position);
                                audioCacheService.putInt(uri, 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                // Deletes the cached file through the bound service, or through a started DELETE
                // intent when the service is not bound.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                default:
                    processed = super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

		/*
		 * Overrides
		 */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275767_activity_title);

        // The controls layout is inflated into the stub. With an inflated id of View.NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons may already be cached by updatePlayPauseVisibility, so they
        // are looked up only when still null.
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

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // The recycler must exist in audio_main, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        // Restores the dialog and menu state saved by onSaveInstanceState. A pending track-info
        // fetch counts as the dialog showing, so the playlist load below uses a maximum age of 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title goes straight back on screen before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        needsRefresh = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, while any
        // other playlist is built at once from the resource arrays and shown.
        if (! Audio275767_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275767_track_types, R.array.Audio275767_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : SAVE_INTERVAL);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, source, modes and owner are set in expandPlaylist, so both ways of
                // building the playlist describe it alike.
                expander.key = "Audio275767/playlist_759896_710560_275767";
                expander = expander.withTracks(this, R.array.Audio275767_track_files,
                        R.array.Audio275767_track_titles, R.array.Audio275767_track_descriptions, R.array.Audio275767_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, a fresh start decides expandability here. After
            // recreation, the value restored from the bundle is kept. If an expansion is running,
            // the refresh progress is shown.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275767_track_types, R.array.Audio275767_track_files);
            }
            if (Audio275767_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A title colour of -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item. When no task exists, the cancel does nothing more.
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = gettingInfoDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated fresh each time the dialog is created, and
                // trackInfoView always points at the latest one.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Dismissing the dialog by button or by back clears
                                        // showingTrackInfo, so it is not saved or reopened after
                                        // recreation.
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

        // When visible, share is pinned to the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when a refresh can do something. A progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled, and the service reference is dropped so nothing
        // calls the service after destruction.
        if (trackInfoTask != null) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items keep processed true. The shuffle items deliberately leave it false after
        // applying their change, so the superclass also sees them.
        boolean processed = true;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll position and playback state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();

            String eventName = Audio275767.getEventName();
            String category = getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items apply only when there is a playlist; otherwise they pass to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio275767.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's current track, unless its title is empty or
            // equals no_track, with the uri appended for remote items. Otherwise it comes from the
            // local playlist's current item, and last of all from the station name.
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String serviceTitle = audioService.getTrackTitle();
                if (serviceTitle != null && serviceTitle.length() > 0
                        && !serviceTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem audio = audioService.getCurrentItem();
                if (audio != null && audio.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = getTrackLabel(playlist.getItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, ResourceNames.getName(this, currentStationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);

            startActivity(intent);
        } else {
            processed = false;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so a return restores the
        // list where it was.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (title, artist, album, year, stream status, description) shows its heading,
        // divider and text only when its string is non-empty, and is set to GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing title still shows the track_has_no_title placeholder, so the
                        // dialog never has an empty title row.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so the dialog can lay out the description first;
                        // the saved offset then applies to the measured content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch information. A live item with a new uri gets a metadata fetch,
            // and one with the last uri is shown directly. An asset item gets an asset loader, and
            // any other item gets a remote metadata fetch. Each task's listener then calls back
            // into this activity.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewStatus(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio275767_TrackResolveListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else if (handler != null) {
                        handler.post(new Audio275767_ShowTrackInfoTask(this, item));
                    }
                } else {
                    pendingTrackInfoItem = item;
                    InfoListener listener = new Audio275767_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask trackInfoLoader = new AssetLoadTask(listener);
                        trackInfoTask = trackInfoLoader;

                        try {
                            String uri = item.uri;
                            // An asset inside a playlist folder is opened as folder + "/" + uri;
                            // for example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            trackInfoLoader.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275767_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                            RemoteMetadataTask trackInfoLoader = new RemoteMetadataTask(listener);
                            trackInfoTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item pending, the progress dialog is removed from a posted runnable
                // rather than while it is still being prepared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu checks the entry that matches the saved mode, so the menu agrees with the
        // indicator icons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // On a grant, the sound is set using the position stored in pendingRingtoneType. For every
        // request code, including those passed to the superclass, the pending pair is then
        // cleared.
        switch (requestCode) {
            case CODE_PERMISSION_TO_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CODE_PERMISSION_TO_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CODE_PERMISSION_TO_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED status re-expands, SAVED
        // status reloads with SAVE_INTERVAL, and any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275767_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SAVE_INTERVAL);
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
        // Marks a configuration change in progress; the next onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (! serviceBound && ! serviceBindingStarted) {
            // serviceBindingStarted prevents a second bindService while the first connection is
            // still pending. onStop unbinds and resets both flags once a binding was started.
            serviceBindingStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed, and the result arrives
            // asynchronously in playerConnection.
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive broadcasts
        if (audioServiceReceiver == null) {
            // The service receiver listens for state, text, position, track and error broadcasts.
            // AudioServiceReceiver ignores them unless this playlist is playing.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist-manager results arrive here. PlaylistManagerReceiver swaps in loaded or
            // expanded playlists and hides the refresh progress.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Called before the service connects, this disables the seek bar. playerConnection calls
        // it again once the service is bound.
        updateProgressBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio275767_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The player is unbound whether the connection finished or is still pending. Both flags
        // are reset so the next onStart binds again.
        if (serviceBound || serviceBindingStarted) {
            // Unbind from services
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        // The cache connection is unbound every time, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and repaints them from
        // the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor) {
        // A background colour of -1 means the swatch had none, and the controls keep their colour.
        // The title colour is applied either way.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

		
		
		/*
		 * Additional methods
		 */

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M); on older versions, true is
        // returned without a check.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean hasCellularService() {
        // Without a TelephonyManager, the device is assumed to have phone service. PHONE_TYPE_NONE
        // marks a device with no phone radio, which hides the ringtone entry and refuses
        // ringtones.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            hasService = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    private void showRefreshItem() {
        // When the menu item exists, it is updated at once and the request is cleared. Otherwise
        // the flag is set so onCreateOptionsMenu applies it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshItem() {
        // The flag is cleared whether or not the menu item exists, so a hide also cancels a
        // pending show.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateProgressBar() {
        // The seek bar is enabled only while the service plays this playlist. Its maximum is the
        // track duration, and its progress and the two time labels follow the service; a missing
        // position or duration reads 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second updater is restarted only while playing; it stops itself
                    // afterwards.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only when the
                // service plays this playlist, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing needed
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing needed
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static holder rather than the intent, which
        // carries only the file name. The PLAYLIST_SAVED answer needs no handling.
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.action.SAVE", null,
                this, Audio275767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275767_playlist.json");
        Audio275767_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle on shows the icon in toolbarIconColor, while off or any other mode shows it
            // in tintColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon. Both
            // use toolbarIconColor, while OFF uses tintColor.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The mode is stored by enum name under REPEAT_MODE, with OFF as the default. A stored
        // name must match a RepeatMode constant or valueOf throws. The fallback through the
        // playlist, the service and OFF runs only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    private Playlist.ShuffleMode loadShuffleMode() {
        // The shuffle mode follows the same scheme as the repeat mode, stored under PLAYLIST_MODE
        // with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
        // reshuffled only when it does not match the local one, so a shared order is not shuffled
        // twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        refreshShuffleIcon(shuffleMode);
        // commit writes the choice synchronously, so an immediate loadShuffleMode reads it back.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat mode is pushed to the service and the local playlist, then saved; unlike shuffle,
        // nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        refreshRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves OK and Cancel, and its which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallback, DialogInterface.OnCancelListener cancelCallback) {
        // Use the Builder class for convenient dialog construction
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        // False until the service is bound. Otherwise it is true when the service's playlist is
        // sameAs this screen's playlist.
        if (audioService != null && playlist != null) {
            result = playlist.sameAs(audioService.getPlaylist());
        }
        return result;
    }

    private boolean isCacheFilePresent(String uri) {
        // An empty or null uri, or an unbound cache service, counts as no file on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNewStatus(String uri) {
        // True for a non-null uri that differs from lastBadHtml. For example, uri "x" with
        // lastBadHtml "x" gives false, a null uri gives false, and a null lastBadHtml gives true
        // for any non-null uri.
        boolean newStatus = false;
        String lastUri = lastBadHtml;
        if (uri != null && ! uri.equals(lastUri)) {
            newStatus = true;
        }
        return newStatus;
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the service is playing and playing this playlist; play shows in
        // every other case.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage. Live streams are refused, ringtones need
        // a phone radio, and otherwise SetRingtoneService receives the item, the playlist folder
        // and the type.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            AudioItem i = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    i = playlist.getItem(position);
                }
                if (i != null) {
                    if (i.source.isLive()) {
                        String type = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Audio275767.this,
                                getString(R.string.unable_to_set_live_stream, type),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio275767.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio275767.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", i);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio275767.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio275767.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Audio275767.this,
                    getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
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

    private void setCurrentTime(String timeText) {
        // The time labels are looked up on first use and kept, so calls before the controls exist
        // simply do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when no view exists, so it is still saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private void applyThemeColors(int titleColor) {
        // A title colour of -1 takes the icon colour from the toolbar theme, when that attribute
        // resolves to a theme id other than 0; otherwise the colour given is used.
        if (titleColor == -1) {
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarIconColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            toolbarIconColor = titleColor;
        }

        // The tint colour starts as the icon colour and is adjusted by the theme when one
        // resolves. The shuffle and repeat indicators use it, while the other controls use the
        // icon colour.
        tintColor = toolbarIconColor;
        int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeId), toolbarIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarIconColor);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and to save it
        // afterwards. A bare playlist carrying the key, source, modes and owner is passed through
        // the static holder, and refresh progress shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275767_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio275767/playlist_759896_710560_275767";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.owner = getClass().getName();
        Audio275767_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275767_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275767_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275767_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275767_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275767_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist, which keeps the
            // RecyclerView's adapter instance stable.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio275767));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The list scrolls back to the first fully visible row saved by savePlaybackState
            // under "listIndex", or to row 0 when nothing was saved.
            SharedPreferences preferences2 = getPreferences(MODE_PRIVATE);
            if (preferences2 != null) {
                int listIndex = preferences2.getInt(EXTRA_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicelist = audioService.getPlaylist();
                boolean isPlaying = playlist.sameAs(servicelist);
                // A pending refresh starts track 0 only when the service is stopped, or is paused
                // on a different playlist, so playback of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // When no row is fully visible, -1 is returned, and 0 is stored instead.
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible == -1) {
                completelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_INDEX, completelyVisible);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists, while the scroll row is always written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even when no service or item is available, so the list
            // highlight still changes.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, so a position the adapter does not hold gives no
            // item and no playback.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio275767.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the title view makes updateProgressBar look it up again and fill it
                // with the service's new title.
                trackTitleView = null;

                // Bind AudioService to Activity, so the display can update automatically
                if (! serviceBound) {
                    serviceBindingStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressBar();
                }
            }
        }
    }

    /*
		 * Broadcast receivers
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


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists replace the local one. The saved shuffle and repeat
            // modes are applied to the new playlist, which is synced with the service and shown.
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the swap. It is true when the service has no playlist
                // or holds one sameAs the old local playlist; only then is the service switched to
                // the new one.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275767_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    refreshShuffleIcon(loadShuffleMode());
                    refreshRepeatIcon(loadRepeatMode());
                    // The freshly loaded playlist is saved again straight away, with its modes and
                    // synced state.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateProgressBar();
                    // A service already paused on this playlist starts the flashing time label
                    // once the list is shown.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275767_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    refreshShuffleIcon(loadShuffleMode());
                    refreshRepeatIcon(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Refresh progress is hidden after any expansion result, even when the manager
                // returned no playlist.
                hideRefreshItem();
            } else if (!"com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app759896.Audio275767.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error carries its status name; only ERROR_EXPANDING changes the screen, by
                // hiding the refresh progress.
                String name = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
            // A fresh reconcile pass starts each time the cache reports it has loaded, after any
            // previous pass is cancelled.
            cacheCheckTask = new CacheSyncTask();
            cacheCheckTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not update these controls.
            if (isPlayingThisPlaylist()) {  // Track change updates from service
                if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant, because
                    // valueOf rejects anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Stopped:
                            // On stop, the bar and time go back to zero, play shows, the flashing
                            // stops and the label stays visible. The title is blanked unless it
                            // already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // While preparing, the title comes from the service. Pause already
                            // shows, and the time resets to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // On playing, updateProgressBar sets the maximum and restarts the
                            // once-a-second updater.
                            updateProgressBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so per-row play state stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the bar and label only when a seek bar is held.
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                    // An empty title shows no_track. A stopped service blanks any other incoming
                    // title when the current title is not already no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
                    // An error broadcast shows its message in the title line, when it carries one.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service. If the service is playing a different playlist
        // object that is sameAs the new one, the new playlist takes over its current index and
        // playback state first. A service playlist unlike both makes it return without handing
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (! servicePlaylist.isEqualTo((Object) playlist)) {
                    if (! servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by uri, and -1 means not found.
                    if (servicePosition == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look the current item up by item first, then by its uri
                            servicePosition = newPlaylist.indexOf(item);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // The playback state is copied whenever the service holds a playlist, even when
                // the two playlists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /*
		 * Cache state synchronization
		 */

    final class CacheSyncTask extends AsyncTask {

        /**
         * The playlist and service are captured when the task is created on the UI thread. This
         * keeps the background loop on one fixed pair even if the activity swaps them meanwhile.
         */
        private final Playlist playlist = Audio275767.this.playlist;
        private final AudioService audioService = Audio275767.this.audioService;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service, the pass reports no change.
            if (playlist != null && audioCacheService != null) {
                boolean verifyFiles = CacheSettings.isExpiryEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Each loop checks isCancelled on every step, so a cancelled pass stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(verifyFiles && isCacheFilePresent(uri))) {
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items resume without autoplay. Otherwise PLAYING or STREAMING
                                // entries that are not the current item are reset to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped current item is
                            // left as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded-file check is run.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && isCacheFilePresent(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the pass finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
		 * Misc constants
		 */

    /* Status */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * These keys name values in the saved instance bundle. Renaming one loses that value across
     * the next recreation.
     */
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Group ids for the cache and playback context entries. onContextItemSelected switches on
     * them, so they must stay distinct from the MENU_GROUP values.
     */
    private static final int GROUP_CACHE_DOWNLOAD = 11;
    private static final int GROUP_CACHE_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Group ids for the entries added in onCreateItemContextMenu; the value 5 is not used.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum age passed to loadPlaylist on a
     * normal start and on restart after a save.
     */
    private static final long SAVE_INTERVAL = 24 * 60 * 60 * 1000;    // 1 day

    /**
     * Permission request codes. ensureStoragePermission switches on 1, 2 and 3 directly, so they
     * must keep these values. The value 50 marks the write-settings screen result in
     * onActivityResult.
     */
    private static final int CODE_PERMISSION_TO_SET_RINGTONE = 1;
    private static final int CODE_PERMISSION_TO_SET_NOTIFICATION = 2;
    private static final int CODE_PERMISSION_TO_SET_ALARM = 3;
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Key in this activity's own preferences holding the first fully visible list row.
     */
    private static final String EXTRA_INDEX = "listIndex";

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog's
     * preparation starts the fetch that later shows DIALOG_TRACK_INFO.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;
}
