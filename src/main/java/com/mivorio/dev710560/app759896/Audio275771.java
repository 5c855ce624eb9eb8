/*
 * Runs a playlist screen for audio tracks: it lists the tracks, drives a bound playback service
 * through play, pause, stop, skip, seek, shuffle and repeat controls, and mirrors the service's
 * state back into the controls, seek bar and list rows. onStart binds the playback and cache
 * services and registers broadcast receivers, and onStop undoes both, so all service-driven
 * updates happen only between those two calls. The playlist comes either straight from resource
 * arrays or from a playlist manager service that loads, expands and saves it in the background and
 * reports back by broadcast. When a service connects or a playlist arrives, the two connection
 * callbacks and the playlist receiver check whether the activity's playlist and the service's
 * playlist hold the same tracks and, if so, share one of them. A per-track context menu opens a
 * track-info dialog, sets a track as ringtone, notification or alarm sound through a permission
 * chain, shares a text line, and starts or cancels cache downloads.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so a tap on a row reaches onItemClick and a long press reaches
 * onCreateItemContextMenu.
 */
public class Audio275771
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * List of tracks; its adapter is a PlaylistAdapter, created once in refreshAdapter and later
     * only given a new playlist.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent is
     * allowed.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * The activity's own playlist. It can be swapped for the service's instance when both hold the
     * same tracks, so later edits to one are then seen by the other.
     */
    private Playlist playlist;
    private CacheStore metadataLoader;
    private boolean retainingConfig;
    /**
     * Set by the refresh menu item and consumed either by refreshAdapter or, if the service binds
     * later, by onServiceConnected; either consumer starts track 0 and clears it, and onCreate
     * resets it because it is not saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True when the tracks must be produced by the playlist manager rather than built directly
     * from resource arrays; decides whether onStop saves the playlist and onRestart resyncs it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action bar item, or null when that item was removed or the menu has not been
     * built; startRefreshSpinner uses null to mean "start later".
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is found. Kept across recreation in the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * A live-stream URI for which no metadata fetch is started; onPrepareDialog compares the
     * pending track's URI against it through isNewHtml. Restored from and saved to the instance
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * The metadata task currently running for the track-info dialog; cancelled when the loading
     * dialog is cancelled or the activity is destroyed, and cleared when its result arrives in
     * showTrackInfo.
     */
    BackgroundTask trackInfoTask;
    /**
     * Track whose information is being fetched; set before the loading dialog is shown and read by
     * onPrepareDialog, and saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrack;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    int defaultIconColor = -1;
    /**
     * -1 means no ringtone, notification or alarm request is waiting; otherwise one of the
     * REQUEST_CODE_SET_* values carried across the permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position to use when the pending request is granted; -1 means none and is cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for controls until applyToolbarColors replaces it with a theme or swatch
     * color.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; starts equal to
     * iconColor's starting value and is recomputed in applyToolbarColors.
     */
    private int accentColor = -536870913;
    /**
     * Obtained from the binder when the service connects; stays set after a disconnect callback
     * and is cleared only in onDestroy, so most uses check it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Guards against binding twice: set when bindService is called in onStart or playTrack, and
     * reset in onStop after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Visibility that the next blinker tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheCleanupTask cacheTask;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel,
     * saved in the bundle, and checked by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll offset of the track-info description, reset to 0 for each new dialog,
     * captured in onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text fields of the track-info dialog; showTrackInfo fills them, onPrepareDialog shows each
     * one with its heading and divider only when it is non-empty, and onSaveInstanceState keeps
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Gate which context menu entries are added and which selections are acted on; ringtone also
     * needs telephony, see hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false the share item is removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and
     * onPrepareDialog use it to reach the UI from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Last text put in the title view; saved in the bundle, restored in onCreate, and compared
     * with the "no track" string when the service stops.
     */
    private String statusText;

    /**
     * Connection to the playback service; onStart and playTrack bind with it and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder boundService)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // running AudioService; any other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever
            // playlist the service already holds.
            updateProgressUi();
            // A paused service shows a blinking clock, so blinking starts as soon as the
            // connection reports Paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            // Reconciles playlists: an empty service takes ours without starting playback; a
            // service holding the same tracks (sameAs) is kept and its instance replaces ours and
            // the adapter's so both views share one object; a service holding different tracks is
            // left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh chosen from the menu before the service was bound starts the first
                // track here, once the service can receive it.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Connection to the cache service; bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder boundService)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;
            // Asks the newly bound cache service to load the cache file named here.
            cacheService.queueLoad("Audio275771_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            // metadataLoader is cleared together with the binding flag.
            metadataLoader = null;
        }
    };

    // Toggles the visibility of the current time text on each tick
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips after applying, so successive ticks alternate between visible and
                // invisible.
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second; it reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop until updateProgressUi
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos = 0;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    // The service reports -1 when it has no position; the time text then shows
                    // 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", album "Live", artist empty, year
     * "1999" gives "Song (Live, 1999)"; a remote item then gets a space and its URI appended. With
     * no title the URI alone is used, and with neither the result is "", which callers replace
     * with their own fallback. A non-empty label is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackName = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            trackName = item.title;
            String albumName = item.album;
            String artistName = item.artist;
            String yearName = item.year;

            boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
            boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
            boolean hasYear = ((yearName != null) && (yearName.length() > 0));

            // The parenthesis is added only when at least one of album, artist or year is present,
            // and the first present one is written without a leading comma.
            if (hasAlbum || hasArtist || hasYear)
            {
                trackName += " (";
                if (hasAlbum)
                {
                    trackName += albumName;
                    if (hasArtist)
                    {
                        trackName += ", " + artistName;
                    }
                    if (hasYear)
                    {
                        trackName += ", " + yearName;
                    }
                }
                else if (hasArtist)
                {
                    trackName += artistName;

                    if (hasYear)
                    {
                        trackName += ", " + yearName;
                    }
                }
                else if (hasYear)
                {
                    trackName += yearName;
                }
                trackName += ")";
            }
            if (item.isRemote())
            {
                if (trackName.length() > 0)
                {
                    trackName += " ";
                }
                trackName += item.uri;
            }
        }
        else
        {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            {
                trackName = item.uri;
            }
        }
        trackName = (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
        return trackName;
    }

    /**
     * Stores the request and track first, because the rationale dialog's listeners and
     * onRequestPermissionsResult read them later instead of the parameters. With storage
     * permission already held it calls setAsSound at once and clears the pending values; otherwise
     * it asks, showing an explanation first when the platform says one is due.
     */
    private void requestStoragePermissionForSave(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The same listener serves both buttons, so only the positive
                                // button goes on to the system permission request; the result
                                // arrives in onRequestPermissionsResult under pendingRequestCode.
                                ActivityCompat.requestPermissions(Audio275771.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative or any other button abandons the request by clearing the
                            // pending values.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the explanation with back or outside touch also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), quitListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The case values are REQUEST_CODE_SET_RINGTONE, _NOTIFICATION and _ALARM; any other
            // code only clears the pending values.
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds that the caller accepts; the receiver registered in onStart listens for the
     * loaded and not-loaded broadcasts that follow.
     */
    private void loadPlaylistService(long playlistAge)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.LOAD", null, this, Audio275771_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275771_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
        startService(intent);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String source)
    {
        return ((source != null) && !source.equals(lastBadHtml));
    }

    /**
     * Receives a fetch result for the track-info dialog. Task references are cleared at once so no
     * later cancel touches a finished task, and the dialog work is posted to the main-thread
     * handler because the result can come from a background callback. It fills the dialog fields
     * and then shows the dialog, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // removeDialog discards the loading dialog instead of hiding it, so the next
                    // showDialog builds a fresh one.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String newline = System.getProperty("line.separator");
                    // A null result or the shared empty metadata instance shows only the track
                    // title and no listener statistics.
                    if ((info == null) || (info == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty summary goes two line breaks below the title in the title
                        // field.
                        if (info.getSummary().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSummary();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // online equal to 0 means offline; the listener, peak, maximum and bitrate
                        // lines follow, each on its own line.
                        trackInfoShoutcast = (info.online == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked for these tracks, so onPrepareDialog
                    // hides those rows; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE, where
     * getShuffleMode reads it back. The local playlist is reshuffled when shuffle is turned on;
     * the service's playlist is reshuffled only if it does not match the local one (or there is no
     * local one), since a shared or matching instance was already shuffled. A toast appears only
     * for a non-empty message, so the menu path, which passes null, is silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = (playlist != null) ? (!servicePlaylist.matches(playlist)) : true;
                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showMessage != null) && (showMessage.length() > 0))
        {
            showToast(showMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Sequential draws the shuffle icon in the accent tint and shuffle in the full icon color;
        // any other mode is treated as sequential.
        ImageButton shuffleCheck = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleCheck != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleCheck.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleCheck.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleCheck.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode; the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showMessage != null) && (showMessage.length() > 0))
        {
            showToast(showMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat icon in the accent tint, ONE_TRACK switches to the repeat-one
        // icon, and ALL_TRACKS uses the plain icon in the icon color.
        ImageView repeatCheck = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatCheck != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCheck.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatCheck.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCheck.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatCheck.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCheck.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code; back or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String args, DialogInterface.OnClickListener quitListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(args).setPositiveButton(android.R.string.ok, quitListener).setNegativeButton(android.R.string.cancel, quitListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service holds this
     * activity's playlist; in every other case play is shown. The buttons are looked up lazily
     * because onStop does not clear them but they may not exist yet.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean isPlaylistPlaying = (isPlaying && isServicePlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaylistPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaylistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains and then opens the system screen for changing system settings, addressed to this
     * package. The result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which
     * resumes with the storage permission using the pending values stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface arg0)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), quitListener, cancelListener);
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Tints the controls. A swatch of -1 means "use the toolbar theme's color"; if the theme
     * attribute is also missing, iconColor keeps its previous value. The accent tint starts equal
     * to iconColor and is replaced by the theme's tint for it when a toolbar theme exists. Play,
     * pause, previous, next, the title and both times get iconColor; shuffle and repeat get the
     * accent until their indicator methods redraw them.
     */
    private void applyToolbarColors(int swatch)
    {
        if (swatch == -1)
        {
            int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                iconColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else
        {
            iconColor = swatch;
        }
        accentColor = iconColor;

        int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, theme), iconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after several checks, each failure shown as a long
     * toast: external storage must be mounted, a playlist and a valid index must exist, the track
     * must not be a live stream, and a ringtone also needs telephony. The intent carries the item,
     * the playlist folder and the ringtone type; outcome broadcasts are registered for
     * SetRingtoneReceiver in onStart.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        boolean sd_card_available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sd_card_available)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // getSoundTypeName names the target in the message and throws for a type
                        // other than ringtone, notification or alarm.
                        Toast.makeText(Audio275771.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio275771.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily resolved like setTotalTime; onStop does not clear this view, so it is looked up at
     * most once per activity instance.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track by index. The local selection moves even when nothing can be played; the
     * adapter's row must exist and the service must be known before the service gets our playlist
     * and a play intent carrying the index. titleView is cleared so updateProgressUi reads the new
     * title, and an unbound service is bound with the same intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio275771.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. For each
     * track it clears the downloaded flag unless the rule below keeps it, queues downloads for
     * queued entries when auto-download is on, marks entries that claim to be playing or streaming
     * but are not the current track as stopped, and writes the current track's live state. The
     * loop stops early when the task is cancelled.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground reads the owner's playlist, services
         * and view through it.
         */
        Audio275771 owner;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean dataChanged = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if ((playlist != null) && (owner.cacheService != null))
            {
                boolean cleanupEnabled = CacheSettings.isExpiryEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // isCurrentPlaylist decides whether any entry may be the current track; when
                    // false a placeholder item is compared and the current-track updates below are
                    // skipped as well.
                    boolean isCurrentPlaylist = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameTrack(currentItem);
                            boolean isCached = owner.cacheService.isCached(uri);
                            if (isCached)
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // The downloaded flag stays only when expiry is enabled and
                                    // the file named by the stored path exists; for example, with
                                    // expiry disabled every downloaded entry is reset to false and
                                    // dataChanged becomes true.
                                    boolean keepPinned = cleanupEnabled && ((owner.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(owner.cacheService.getStringValue(uri)).exists()));
                                    if (!keepPinned)
                                    {
                                        owner.cacheService.putBoolean(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live tracks are queued, and the call
                                // passes false for both flags, unlike the download-and-play menu
                                // item which passes true for the second one.
                                if (downloadEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isCurrentPlaylist || !isPlaying)
                                    {
                                        owner.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track is marked streaming or playing while the service
                            // plays and paused while it is paused; a stopped service leaves the
                            // entry as written above.
                            if (isCurrentPlaylist && isPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        owner.cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    owner.cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded-flag rule can be applied.
                    int len = playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCached = owner.cacheService.isCached(uri);
                            if (isCached)
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean keepPinned = cleanupEnabled && ((owner.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(owner.cacheService.getStringValue(uri)).exists()));
                                    if (!keepPinned)
                                    {
                                        owner.cacheService.putBoolean(uri, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }
            // The result tells onPostExecute whether any entry was rewritten.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            Boolean changed = (Boolean) data;
            // Rows are redrawn only for a finished, uncancelled pass that changed something and
            // while the list view exists.
            if (!isCancelled() && changed && (owner.playlistView != null))
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback service broadcasts into the controls. Every broadcast is ignored unless the
     * service holds this activity's playlist, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = isServicePlayingPlaylist();
            if (!isCurrent)
            {
                return;
            }
            if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant exactly; valueOf throws for
                // any other string, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the service's title, the pause button and a steady clock
                    // at 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping resets the seek bar and time, shows play and stops the blinking;
                    // the title is blanked unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateProgressUi reads duration and position and restarts the once-a-second
                    // updater.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking. The next Playing, Preparing or Stopped stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts only move the seek bar and time text when the seek bar is
                // known; onStop clears it.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app759896.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While the service is stopped and a different
                // title is shown, the text is blanked instead of showing the service's last title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache has loaded: its entries are brought in line with the playlist and player.
            if (cacheTask != null) cacheTask.cancel(true);
            // Any earlier pass is cancelled first so at most one pass writes to the cache, and
            // owner is set before execute because doInBackground reads it.
            cacheTask = new CacheCleanupTask();
            cacheTask.owner = Audio275771.this;
            cacheTask.execute();
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setter before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.SAVE", null, this, Audio275771_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275771_playlist.json");
        Audio275771_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the text as statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds a track's context menu. Each entry uses the track position as its item id and the
     * action as its group id, which onContextItemSelected decodes. The cache entries come from
     * CacheMenu using the cache service's entry for the URI, or an empty entry when the service is
     * not bound. Ringtone, notification, alarm and share appear according to their flags, and
     * ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                CacheMenu.add(contextMenu, item, position, cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty());
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control buttons. Play hands our playlist to the service and plays the playlist's
     * current index (0 without a playlist); pause and stop only send the service's action.
     * Previous and next go through the service when it holds this playlist, and otherwise only
     * move the local selection and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play does nothing before the service connects.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio275771.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio275771.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275771.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isServicePlayingPlaylist being true implies audioService is non-null, so the
                // intent can be built from it.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio275771.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio275771.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Decodes a context menu choice: the item id is the track position and the group id the
     * action. Id -1 and unknown groups go to the base class; all handled groups report true
     * whether or not they acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int index = item.getItemId();
        if (index != -1)
        {
            AudioItem trackInfo = null;
            Intent intent = null;
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        // Only records the track and shows the loading dialog; onPrepareDialog for
                        // that dialog starts the actual fetch.
                        trackInfo = playlist.getItem(index);
                        if (trackInfo != null)
                        {
                            trackInfo.source.isLive();
                            pendingTrack = trackInfo;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_RINGTONE:
                    // The chain is write-settings first, then storage: with settings writable it
                    // goes straight to the storage check, otherwise requestWriteSettingsPermission
                    // opens the system screen and onActivityResult continues.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(REQUEST_CODE_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(REQUEST_CODE_SET_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(REQUEST_CODE_SET_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SHARE:
                    // Shares buildTrackLabel's text through a plain-text send intent; an empty
                    // label falls back to listening_to with a resource name. No intent is sent
                    // when the playlist or track is missing.
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(index);
                            if (track != null)
                            {
                                String trackName = buildTrackLabel(track);
                                if (trackName.length() == 0)
                                {
                                    trackName = getString(R.string.listening_to, ResourceNames.getName(this, defaultIconColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio275771.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Play-toggle behaves exactly like play-track here.
                case CONTEXT_MENU_PLAY_TOGGLE:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_PAUSE:
                    if (audioService != null)
                    {
                        // Pause and stop act only on the track that is current in a playlist the
                        // service also holds; for any other row they do nothing.
                        boolean isCurrent = (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null)
                    {
                        boolean isCurrent = (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    handled = true;
                    break;
                // Restart seeks the current track to 0 in the service, and for any track with a
                // bound cache service resets the stored value under the playlist's key for that
                // index to 0. Rows are redrawn only when one of these happened.
                case CONTEXT_MENU_RESTART:
                    boolean refreshItem = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            refreshItem = true;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                refreshItem = true;
                                cacheService.putInt(playlist.getKey(index), 0);
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                refreshItem = true;
                                cacheService.putInt(playlist.getKey(index), 0);
                            }
                        }
                    }
                    if (refreshItem)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable() && !track.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with the URI and the autoplay flag starts it.
                                // Live or non-downloadable tracks are skipped.
                                cacheService.download(track.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable() && !track.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, restores saved state and chooses where the playlist comes from. When the
     * playlist manager is idle, an expandable playlist is loaded from its file and a fixed one is
     * built from the resource arrays and shown at once; when the manager is busy, nothing new is
     * started and only the spinner is shown during expansion. It ends by routing volume keys to
     * music, loading the ad area, reading the rotation and tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275771_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated into the stub; a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Control views are looked up only after the stub is inflated, since they live in the
        // controls layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(Audio275771.this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio275771.this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(Audio275771.this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(Audio275771.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(Audio275771.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(Audio275771.this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean hasTrackInfoTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a visible info dialog both count as track-info work to
            // resume.
            hasTrackInfoTask = (pendingTrack != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away so the screen does not flash empty before the
            // service reports.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        if (!Audio275771_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275771_track_types, R.array.Audio275771_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // With track-info work to resume the load passes a maximum age of 0 instead of one
                // day (86,400,000 ms).
                long ageMilliseconds = ((showingTrackInfo == true) || hasTrackInfoTask) ? (0L) : (DateUtils.DAY_IN_MILLIS);
                loadPlaylistService(ageMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio275771/playlist_759896_710560_275771";
                // The key, source, modes and owner are the same values expandPlaylist uses, so
                // sameAs comparisons with a later expanded playlist can succeed.
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio275771_track_files, R.array.Audio275771_track_titles, R.array.Audio275771_track_descriptions, R.array.Audio275771_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandability here; after recreation the restored
                // flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275771_track_types, R.array.Audio275771_track_files);
            }
            if (Audio275771_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs. The info dialog's view is kept in infoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset; OK or cancel clears
     * showingTrackInfo. The loading dialog is an indeterminate progress dialog; cancelling it
     * cancels the running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        final DialogInterface.OnCancelListener cancelListener;
        final DialogInterface.OnClickListener quitClickListener;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                quitClickListener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                infoView = inflater.inflate(resId, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, quitClickListener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only when a task is running; a fetch that already delivered
                        // has cleared trackInfoTask.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item is pinned to the action bar or removed according to
     * shareMenuEnabled; the refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels an outstanding metadata fetch so it does not deliver to a destroyed activity,
        // drops the service reference and stops the blinker.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist and otherwise fall to the
     * base class. Refresh saves the list position, marks refreshPending so the first track starts
     * once the playlist arrives, and starts expansion. Shuffle items report false, so the base
     * class also receives them. Share prefers the service's current title and remote URI, then the
     * local current track, then a resource-name fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean trigger;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                trigger = true;
            }
            else
            {
                trigger = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                trigger = true;
            }
            else
            {
                trigger = false;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                trigger = true;
            }
            else
            {
                trigger = false;
            }
        }
        else if (id == R.id.refresh)
        {
            savePlaybackState();
            refreshPending = true;
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            trigger = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            trigger = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            trigger = false;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(Audio275771.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            trigger = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio275771.this, audioService.getClass());
                startService(intent);
            }
            trigger = true;
        }
        else if (id == R.id.share)
        {
            String trackName = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                String title = audioService.getTrackTitle();
                // The service's title counts only when it is non-empty and not the "no track"
                // placeholder.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                {
                    trackName = getString(R.string.listening_to, title);
                }
                AudioItem trackInfo = audioService.getCurrentItem();
                if ((trackInfo != null) && trackInfo.isRemote())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += trackInfo.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem trackInfo = playlist.getItem();
                trackName = buildTrackLabel(trackInfo);
            }
            if (trackName.length() == 0)
            {
                trackName = getString(R.string.listening_to, ResourceNames.getName(this, defaultIconColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);
            trigger = true;
        }
        else
        {
            trigger = false;
        }
        return trigger || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Keeps the list position and current track in preferences before the activity may be
        // stopped.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills a dialog each time it is shown. The info dialog shows every field that has text and
     * hides the heading, divider and text of each empty one, except the title, which falls back to
     * a "no title" string. The loading dialog starts the fetch suited to the pending track;
     * without a pending track an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (infoView != null))
            {
                TextView text;
                View heading;
                View line;
                text = (TextView) infoView
                        .findViewById(R.id.title_text);
                if (text != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = infoView
                        .findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView
                        .findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no height to scroll through.
                        final ScrollView scroll = (ScrollView) infoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING)
        {
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                // Live streams use MetadataFetchTask unless the URI equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;
                        Audio275771_TrackResolveListener listener = new Audio275771_TrackResolveListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    InfoListener listener = new Audio275771_TrackInfoListener(this, item);
                    // Asset tracks are read from the app's assets; other tracks go through
                    // RemoteMetadataTask with the URI.
                    if (item.isAsset())
                    {
                        AssetLoadTask loader = new AssetLoadTask(listener);
                        trackInfoTask = loader;
                        try
                        {
                            String trackName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String subfolder = (folder != null) && !"".equals(folder) ? folder + "/" + trackName : trackName;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(subfolder)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the task state and still opens the dialog
                            // through a posted runnable instead of leaving the loading dialog up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Audio275771_ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask infoTask = new RemoteMetadataTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                Runnable missingTrackRunnable = new Audio275771_TrackInfoErrorTask(this);
                handler.post(missingTrackRunnable);
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item2 = subMenu
                        .findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId;
                switch (mode)
                {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item2 = subMenu
                        .findItem(repeatId);
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request with the track index stored before asking; an empty
     * result array (an interrupted request) or a denial does nothing. The pending values are
     * cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the ads and resyncs by manager status: an
     * expanded playlist is expanded again, and a saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio275771_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long age = DateUtils.DAY_IN_MILLIS;
                loadPlaylistService(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the same keys onCreate reads. The scroll offset is
     * taken from the live view and saved only while the info dialog shows; otherwise onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null))
        {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, guarded by serviceBound and bindRequested, and
     * binds the cache service. Each receiver is registered only when its field is null, which
     * onStop restores, so a start never registers one twice. updateProgressUi runs last so a
     * service that is already connected is reflected at once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action with player type 0 is used only to bind; playback itself is started
            // by the separate play intents.
            Intent intent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, Audio275771.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759896.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        updateProgressUi();

    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * pass, unbinds both services and unregisters every receiver. Cached title and seek bar views
     * are dropped so they are looked up again on return, and the spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        boolean isPlaylistManagerBusy = playlistExpandable && Audio275771_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !isPlaylistManagerBusy)
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested)
        {
            // Unbinds when bound or a bind was requested. bindRequested is reset so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background color of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarColors, where -1 means "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * These values must match the hard-coded case labels 1, 2 and 3 in
     * requestStoragePermissionForSave and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; kept apart
     * from the permission codes above.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; the item id of each entry carries the track position.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TOGGLE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static final String getEventName()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio275771_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * When the system settings screen returns, a granted permission continues to the storage check
     * with the stored request, provided both pending values are set; a refusal clears them. The
     * base class receives every result afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermissionForSave(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf throws for a
     * stored name that is not a constant and never returns null, so the playlist or service
     * fallback is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            mode = (playlist != null) ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback rule.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app759896.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            mode = (playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist on later ones. The list scrolls to the position saved by savePlaybackState. A
     * pending refresh starts track 0 when the service is stopped, or paused on a different
     * playlist; otherwise playback is left alone, and the flag is cleared either way. Without a
     * known service the flag stays set for onServiceConnected.
     */
    void refreshAdapter()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275771));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
            if (savedData != null)
            {
                int scrollPosition = savedData.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean servicePlayingThis = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingThis))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same tracks as ours, regardless of
     * whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean yes = ((audioService != null) && (playlist != null)
                && playlist.sameAs(audioService.getPlaylist()));
        return yes;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony service counts as having telephony; only a phone type of NONE makes this
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Without the refresh item the request is remembered in progressWhenReady and honoured by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to act on.
     */
    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The seek bar is looked up anew each call and
     * enabled only while the service holds this playlist. With a track it sets the maximum to the
     * duration, shows the title only when titleView is unset (playTrack and onStop clear it),
     * shows position and duration (-1 shows 0:00), and starts the once-a-second updater while
     * playing. Without a track the bar returns to 0.
     */
    private void updateProgressUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (titleView == null)
                    {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user-driven changes seek, and only while the service holds this playlist;
                // the time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex, which
     * refreshAdapter scrolls back to, and with a playlist also its playback state name and current
     * index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
            if (savedData != null)
            {
                SharedPreferences.Editor editor = savedData.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast instance, so repeated mode changes update its text instead of creating a
     * new toast for each tap; empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three ringtone types are accepted; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String note;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                note = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                note = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                note = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return note;
    }

    /**
     * Starts playlist expansion. A playlist built without track arrays but with the same key,
     * source, modes and owner as onCreate uses is handed to the manager through the static setter,
     * and the intent carries the resource array ids and the file name, with saving requested after
     * expansion. The spinner runs until an expanded broadcast or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275771_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio275771/playlist_759896_710560_275771";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio275771_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275771_track_files);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275771_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275771_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275771_track_types);
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275771_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlist manager results. servicePlayingThis is computed before our playlist is
     * replaced, from the old playlist, and is also true when the service has no playlist. Loaded
     * and expanded results both adopt the manager's playlist with the stored modes and reconcile
     * it with the service; loaded results are saved again and restart the blinker for a paused
     * service. A not-loaded result falls back to expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean servicePlayingThis = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
            if ("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio275771_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedList != null))
                    {
                        // The service keeps its own playlist unless the loaded one has the same tracks
                        boolean attachToService = true;
                        Playlist existingList = audioService.getPlaylist();
                        if (existingList != null)
                        {
                            Playlist.initialize();
                            if (!existingList.isEqualTo(playlist))
                            {
                                if (existingList.sameAs(loadedList))
                                {
                                    int oldIndex = existingList.getCurrentIndex();
                                    // If the service's list has no current index, or its current
                                    // entry is not the service's current item, the item is
                                    // searched in the loaded list by object and then by URI.
                                    // Example: found at 5 sets index 5; not found gives -1, which
                                    // isValidIndex rejects, so the loaded list keeps its own
                                    // index.
                                    if ((oldIndex == -1) || !AudioItem.isSameTrack(existingList.getItem(oldIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null)
                                        {
                                            int currentIndex;
                                            currentIndex = loadedList.indexOf(currentItem);
                                            if (currentIndex == -1)
                                            {
                                                currentIndex = loadedList.indexOf(currentItem.uri);
                                            }
                                            oldIndex = currentIndex;
                                        }
                                        else
                                        {
                                            oldIndex = -1;
                                        }
                                    }
                                    if (loadedList.isValidIndex(oldIndex))
                                    {
                                        loadedList.setCurrentIndex(oldIndex);
                                    }
                                }
                                else
                                {
                                    attachToService = false;
                                }
                            }
                            if (attachToService)
                            {
                                // The loaded list takes the service's playback state so its rows
                                // show what the service is doing.
                                loadedList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (attachToService)
                        {
                            audioService.setPlaylist(loadedList);
                            audioService.trackIndex = 0;
                        }
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that held our previous playlist, or none, is moved onto the new
                    // one.
                    if (servicePlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateProgressUi();
                    if ((audioService != null) && isServicePlayingPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio275771_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedList != null))
                    {
                        // The service keeps its own playlist unless the loaded one has the same tracks
                        boolean attachToService = true;
                        Playlist existingList = audioService.getPlaylist();
                        if (existingList != null)
                        {
                            Playlist.initialize();
                            if (!existingList.isEqualTo(playlist))
                            {
                                if (existingList.sameAs(loadedList))
                                {
                                    int oldIndex = existingList.getCurrentIndex();
                                    if ((oldIndex == -1) || !AudioItem.isSameTrack(existingList.getItem(oldIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null)
                                        {
                                            int currentIndex;
                                            currentIndex = loadedList.indexOf(currentItem);
                                            if (currentIndex == -1)
                                            {
                                                currentIndex = loadedList.indexOf(currentItem.uri);
                                            }
                                            oldIndex = currentIndex;
                                        }
                                        else
                                        {
                                            oldIndex = -1;
                                        }
                                    }
                                    if (loadedList.isValidIndex(oldIndex))
                                    {
                                        loadedList.setCurrentIndex(oldIndex);
                                    }
                                }
                                else
                                {
                                    attachToService = false;
                                }
                            }
                            if (attachToService)
                            {
                                loadedList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (attachToService)
                        {
                            audioService.setPlaylist(loadedList);
                            audioService.trackIndex = 0;
                        }
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist was obtained.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app759896.Audio275771.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only an expansion error has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
