/*
 * Shows a playlist of audio tracks built from string-array resources, with play, pause, previous,
 * next, shuffle and repeat controls, and drives playback by binding to AudioService and sending it
 * intents. A plain playlist is built directly in onCreate, while an expandable one is loaded or
 * expanded by Audio275769_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * playlist, adapter and service updates. AudioServiceReceiver and a once-per-second
 * progressUpdater keep the seek bar, times, title and play/pause buttons in step with the service.
 * When the cache loads, AudioCacheServiceReceiver runs CacheStateTask to bring cache entries in
 * line with the player. Services and receivers are bound and registered in onStart and released in
 * onStop, and shuffle and repeat modes persist in a SharedPreferences file.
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
import android.content.res.Resources;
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
 * An Audio List activity
 *
 */
public class Audio275769 extends MivorioActivity 
  implements View.OnClickListener, 
  			 PlaylistAdapter.OnItemClickListener,
  			 PlaylistAdapter.OnItemContextMenuListener
{
	
	private static boolean sInitialized = true;
    
    /**
     * Held statically, so every instance of this screen shares one checker; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
    @Override
    protected String getActivityTitleForAnalytics() { 
    	return getString(R.string.Audio275769_activity_title); 
    }
    
    @Override
    protected String getActivityTypeForAnalytics() { 
    	return "Audio"; 
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * A color of -1 means the swatch brought no toolbar color, so the controls strip keeps its
	 * background; the accent is passed on even then, and applyThemeColors treats -1 as a request
	 * for the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accentColor);
	}

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Last toolbar color reported by onToolbarSwatchReady; left unchanged when the swatch reports
	 * -1.
	 */
	private int toolbarColor;
	/**
	 * Passed to ResourceNames.getName to get the app name used in share text when nothing better
	 * is available.
	 */
	int fallbackColor = -1;
	
	/**
	 * Key given to every PlaylistExpander here, in both onCreate and expandPlaylist, so
	 * resource-built and manager-expanded playlists are stored under the same key.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Audio275769/playlist_759896_710560_275769";
	/**
	 * Runtime permission request codes; each also selects the sound type when the request
	 * completes (1 ringtone, 2 notification, 3 alarm), in both checkStoragePermissionAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSIONS_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_PERMISSIONS_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; its return arrives in onActivityResult,
	 * not in onRequestPermissionsResult.
	 */
	private static final int ASK_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Together with pendingRingtoneType this carries a ringtone request across dialogs and system
	 * screens: the request code here and the playlist position there. -1 in both means nothing is
	 * pending, and each success, denial or cancel path resets both.
	 */
	private int pendingPermissionRequest  = -1;
	private int pendingRingtoneType = -1;
	
    /**
     * Text last put in the title view; saved in the bundle, restored in onCreate, and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

	private PlayerType preferredPlayerType = PlayerType.STREAM;
	
	/**
	 * Receivers exist only between onStart and onStop; the null checks in onStart keep a receiver
	 * from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
 
	/**
	 * Shuffle and repeat modes are stored in this file as enum names under these keys, apart from
	 * getPreferences, which holds list position and player state.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev710560.app759896.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Replaced by applyThemeColors, first from onCreate; accentColor colors the transport controls
	 * and times, and tintColor colors the idle shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	
	/**
	 * Builds the analytics event name by lower-casing the type: "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		String typeName = ("Audio").toLowerCase();
		return (typeName + "_event");
	}
	
	/**
	 * From API 23, writing system settings needs a grant the user gives in Settings, checked with
	 * Settings.System.canWrite; earlier releases grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
	 * counts as none, and that blocks the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Maps the three RingtoneManager types to labels for error toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
 
	/**
	 * Null or empty text is ignored; the Toast is made once with empty text and afterwards only
	 * given new text with setText.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Checks run in this order: external storage mounted, a playlist present, the index valid for
	 * it, the item not a live stream, and for ringtones a telephony-capable device. The first
	 * failure shows a long toast and stops; otherwise SetRingtoneService does the work. Example:
	 * index 3 with TYPE_NOTIFICATION on a device without telephony still reaches the service,
	 * since the telephony check applies to ringtones only.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem item = playlist.isValidIndex(index) ? 
    					playlist.getItem(index)
						:
    					null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && 
								ringtoneType == RingtoneManager.TYPE_RINGTONE) 
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
										Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's folder and the ringtone
						// type as extras and is started rather than bound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
							"com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, 
    						getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
    						Toast.LENGTH_LONG).show();
    	}
	}

    /**
     * Return from the system write-settings screen. The result code is not used; the grant is
     * re-read with canWriteSettings. If it is granted and a request is pending, the flow resumes
     * at the storage check; otherwise the pending pair is cleared. Every request code is also
     * passed to super.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ASK_WRITE_SETTINGS_PERMISSION_REQUEST:
		{
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					checkStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
				}
			} else { 
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the pending request before the dialog appears so onActivityResult can resume it
	 * later. OK opens ACTION_MANAGE_WRITE_SETTINGS with ASK_WRITE_SETTINGS_PERMISSION_REQUEST;
	 * Cancel, any other button or cancelling the dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int source, int ringtoneType) {
		pendingPermissionRequest = source;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Launch Settings permission activity
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI picks which app's write-settings page Settings opens.
					intent.setData(Uri.parse("package:com.mivorio.dev710560.app759896"));
					startActivityForResult(intent, ASK_WRITE_SETTINGS_PERMISSION_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}	                	
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers dismissal without any button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) 
	{
			new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Records the pending pair, then takes one of three paths. Without WRITE_EXTERNAL_STORAGE and
	 * no rationale due, the permission is requested at once with permissionRequest as request
	 * code; with a rationale due, an explaining dialog comes first; when granted, the code is
	 * mapped to a sound type and setAsRingtoneOrSound runs immediately. The second argument is the
	 * playlist position from onContextItemSelected and becomes the item index: choosing alarm on
	 * row 4 calls this with (3, 4) and, when granted, setAsRingtoneOrSound(4, TYPE_ALARM).
	 */
	private void checkStoragePermissionAndSet(int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			} else {
				// If the user previously denied this permission then show a message
				// explaining why this permission is needed
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Inside the listener the request code is read back from
							// pendingPermissionRequest, which still holds permissionRequest
							// because only cancel paths change it.
							ActivityCompat.requestPermissions(Audio275769.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					}	                	
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			}
		} else {
			switch(permissionRequest) {
			case STORAGE_PERMISSIONS_REQUEST:
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSIONS_REQUEST:
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSIONS_REQUEST:
				setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared only on the granted path; the request paths keep the pair for
			// onRequestPermissionsResult.
			pendingPermissionRequest = -1;
			pendingRingtoneType =  -1;		
		}
	}
	
	/**
	 * Only the first grant result is checked because one permission is requested; an empty result
	 * array, as when the request is interrupted, counts as a denial. The pending position is
	 * passed on as the item index. The pending pair is cleared afterwards for every request code,
	 * including those handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSIONS_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			} 
			break;
		}
		case NOTIFICATION_PERMISSIONS_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			} 
			break;
		}
		case ALARM_PERMISSIONS_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			} 
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}
	
 
    /**
     * Stored preferences win, and a missing key defaults to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException on an unrecognised name rather than returning null, so the
     * playlist, service and SEQUENTIAL fallbacks are reached only when getSharedPreferences yields
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_FILE, 0);
		if (settings != null) {
			String storedModeName = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(storedModeName);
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
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, then redraws the indicator, persists the mode and shows the optional message. Menu
     * callers pass null and get no toast; the indicator button passes a text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	} 
    	Playlist servicePlaylist = (audioService != null) ?
					audioService.getPlaylist()
					:
					null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no local playlist or it
				// does not match the local one, so a service playlist matching the one just
				// shuffled is left as it is.
				boolean needShuffle = (playlist == null) ?
						true
						:
						!servicePlaylist.matches(playlist);
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
    	updateShuffleIndicator(mode);
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_FILE, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { 
				editor.putString(PREF_PLAYLIST_MODE,  mode.name());
				editor.commit();
			}
		}
		
    	if (message != null && message.length() > 0) {
			showToast(message);
		}
   }

    /**
     * SEQUENTIAL and any other value reset the shuffle drawable and use tintColor; SHUFFLE keeps
     * the current drawable and switches to accentColor, which is how the on state shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
			 	break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
        }
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; the stored text must be a RepeatMode
	 * name, as written by setRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_FILE, 0);
		if (settings != null) {
			String storedModeName = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(storedModeName);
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
	 * Unlike setPlaylistMode, the service gets the mode through its own setter rather than through
	 * its playlist; the local playlist, indicator and preferences follow, and a non-empty message
	 * is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
    	SharedPreferences settings = getSharedPreferences(PREFS_FILE, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { 
				editor.putString(PREF_REPEAT_MODE,  mode.name());
				editor.commit();
			}
		}
    	if (message != null && message.length() > 0) {
			showToast(message);
		}                             
	}

	/**
	 * OFF shows the plain repeat icon in tintColor; ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the plain icon, both in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
			switch(repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
		
	}

	/**
	 * The info lookup is cancelled with interruption and its pending item dropped, the service
	 * reference is released, and the blinker is stopped so its runnable stops toggling the time
	 * view.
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

    /**
     * With -1 the accent comes from the toolbar theme when R.attr.toolbar_theme resolves to a
     * non-zero id; otherwise the previous accentColor stays. tintColor starts equal to the accent
     * and is replaced by ThemeUtils.getTintColor when the toolbar theme resolves. Play, pause,
     * previous, next, title and both times get the accent; the shuffle and repeat indicators get
     * the tint, which updateShuffleIndicator and updateRepeatIndicator later override for modes
     * that are on.
     */
    private void applyThemeColors(int paletteColor) { 

    	if (paletteColor == -1) {
    		// Fallback option 
    		int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
    		if (toolbarThemeId != 0) {
    			accentColor = ThemeUtils.getThemeColor( ThemeUtils.resolveTheme(this, toolbarThemeId));
    		}
    	} else {
    		accentColor = paletteColor;
    	}
    	tintColor =  accentColor;
    	int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarThemeId), accentColor);
		}
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView) findViewById(R.id.pause);
		if (playIndicator != null) {
			playIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		playIndicator = (ImageView) findViewById(R.id.prev);
		if (playIndicator != null) {
			playIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView) findViewById(R.id.next); 
		if (playIndicator != null) {
			playIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playIndicator != null) {
			playIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (playIndicator != null) {
			playIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
    }
    
    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The view is cached on first use; a failed lookup leaves the field null and the next call
	 * tries again.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}	
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}	
	}

	/**
	 * Also records the text in statusText, which onSaveInstanceState keeps, so the title survives
	 * recreation. playTrackAt and onStop null trackTitleView, which makes updateSeekBar fetch the
	 * service's title again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}	
	}
	
	/**
	 * The pause button shows only while the service is playing and its playlist is this screen's;
	 * in every other case the play button shows, so exactly one of the two is visible when both
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * Reconciles cache entries with the playlist and player off the main thread. The activity
     * field must be set before execute, as AudioCacheServiceReceiver does. doInBackground returns
     * whether any entry changed, and onPostExecute then redraws the list. isCancelled is checked
     * before each item, so cancelling from onStop or from a newer task ends the loop early.
     */
    final class CacheStateTask extends AsyncTask {
    	Audio275769 activity;
    	
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {
		        // Example: with expiry enabled, a downloaded entry whose cached file exists is
		        // kept and one whose file is gone has its flag cleared with putBoolean(key,
		        // false); with expiry disabled every downloaded entry is cleared.
		        boolean autoDelete = CacheSettings.isExpiryEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// matchesCurrent is acted on only together with isCurrentPlaylist, so while
					// the service plays another playlist no row here becomes PLAYING, STREAMING or
					// PAUSED.
					boolean isCurrentPlaylist = playlist.sameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? 
												audioService.getCurrentItem()
												:
												AudioItem.empty();
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri; 
							boolean matchesCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.isCached(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded && 
									!(autoDelete && Audio275769.isCachedFile(activity, key))) 
								{
									activity.cacheService.putBoolean(key, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry is downloaded when auto-download is on, but only
								// for downloadable items that are not live streams; a PLAYING or
								// STREAMING entry that is not the current track of the playing
								// playlist is reset to STOPPED.
								if (autoDownload 
										&& state == CacheItem.CacheState.QUEUED) 
								{
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}  else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !matchesCurrent) {
										activity.cacheService.putItem(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, chosen by isStreaming, and PAUSED while paused; a
							// stopped service leaves it untouched here.
							if (isCurrentPlaylist && matchesCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.putItem(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putItem(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.putItem(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag rule applies; playback states are
					// not touched.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri; 
							if (activity.cacheService.isCached(key) 
									&& activity.cacheService.getItem(key).downloaded
									&& !(autoDelete && Audio275769.isCachedFile(activity, key))) 
							{
								activity.cacheService.putBoolean(key, false);
								changed = true;
							}
						}
					}
				}
			}
			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled() { 
		}
		
		@Override
		protected final void onPostExecute(Object params) { 
			Boolean changed = (Boolean) params;
    		// A cancelled task or an unchanged cache skips the redraw.
    		if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
    		}
		}
    
	}
    /**
     * At most one task is referenced at a time; a new cache load cancels the old one before
     * replacing it, and onStop cancels it.
     */
    private CacheStateTask cacheTask;
	
	/**
	 * Track info dialog state: these fields are written to the bundle in onSaveInstanceState and
	 * read back in onCreate, so the dialog can be rebuilt with the same text and scroll after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; set before the wait dialog shows and restored from the
	 * bundle, so onPrepareDialog can start the lookup again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task, kept so the wait dialog's cancel listener and onDestroy can cancel it.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * A live item whose uri equals this value skips the fetch in onPrepareDialog and shows its
	 * info straight away; volatile makes a write from any thread visible to later reads on the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	View trackInfoView;
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
    /**
     * On connect the binder's serviceReference yields the AudioService. A service without a
     * playlist gets this one with trackIndex 0 and autoplay off; a service already holding the
     * same playlist keeps it, and this screen and its adapter adopt that instance, so its current
     * index and state carry over. Indicators are then redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	audioService.setPlaylist(playlist);
	            	audioService.trackIndex = 0;
	            	audioService.setAutoPlay(false);
            	} else if (playlist.sameAs(servicePlaylist)) {
            		// We have an update for the playlist
            		playlist = servicePlaylist;
            		// Do not interfere with the current playlist
            		audioService.trackIndex = 0;
            		audioService.setAutoPlay(false);
                	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.setPlaylist(servicePlaylist);
                	}
            	}
            	if (pendingRefresh) {
            		playTrackAt(0);
	            	pendingRefresh = false;
	            }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only the bound flag is cleared; audioService keeps pointing at the old service until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };

    /**
     * Once bound, the cache is asked to queue loading its data file; AudioCacheServiceReceiver
     * reacts to the cache's LOADED broadcast by starting CacheStateTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueLoad("Audio275769_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	cacheRequest = null;
        }
    };
    
	/**
	 * Moves the local playlist to index, then, when the adapter yields an item and the service is
	 * known, hands the playlist to the service and sends the play action with the index as
	 * TRACK_INDEX. A started service keeps running after unbinding, unlike a bound-only one. A
	 * bind follows if none exists, else the seek bar is refreshed. With no service the local index
	 * still moves but nothing plays; recyclerView must already exist, as onCreate ensures.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? 
				(AudioItem) adapter.getItem(index) 
				: 
				null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    playIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", index);
		    startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by this screen; replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the
     * service's instance when that holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Set false in onCreate; when true, updateTrackList and the service connection start track 0.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;
	private boolean playlistExpandable;
    
    /**
     * Remembers a refresh-progress request made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

	/**
	 * View references cached by the setters; onStop nulls seekBar and trackTitleView so they are
	 * looked up again on the next start.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when a bind starts and cleared in onStop; it keeps onStart from binding twice before
     * onServiceConnected arrives.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	CacheStore cacheRequest;

	private int displayRotation = -1;

	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners,
	 * and afterwards swaps the playlist into it. The list then scrolls to "listIndex", saved by
	 * savePlaylistState, defaulting to row 0.
	 */
	void updateTrackList() {
    	if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(
								                    this, 
								                    this,
								                    this,
								                    playlist, 
								                    R.layout.audio_list_row_audio275769));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
            }
        	SharedPreferences props = getPreferences(MODE_PRIVATE);
            if (props != null) {
	        	int index = props.getInt("listIndex", 0);
	        	if (layoutManager != null)
	        		layoutManager.scrollToPosition(index);
            }
			// With a pending refresh, track 0 starts only if the service is stopped, or paused on
			// some other playlist; a paused current playlist is left alone. The flag is cleared
			// either way once both playlist and service exist.
			if (pendingRefresh && 
				playlist != null && 
				audioService != null) 
			{
            	boolean isCurrentPlaylist = playlist.sameAs(audioService.getPlaylist());
            	if (audioService.isStopped() || 
					(audioService.isPaused() && !isCurrentPlaylist))
				{
            		playTrackAt(0);
            	}
            	pendingRefresh = false;
            }
        }
	}
	
	/**
	 * The playlist is passed through the manager's static setCurrentPlaylist before the service
	 * starts, so the SAVE intent carries only the action and file name; load and expand use the
	 * same file name.
	 */
	private void savePlaylist() {
		// Kick off the playlist manager service
		Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.SAVE", null, 
									this, Audio275769_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275769_playlist.json");
		Audio275769_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

    private void startBlinking() {
    	if (blinkTask != null && currentTimeView != null) {
    		// Playing, preparing or stopped: the time stops blinking and stays shown.
    		blinkTask.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
	private void stopBlinking() {
		if (blinkTask != null) { 
    		// Paused: the time blinks. Callers call this on Paused and startBlinking otherwise.
    		blinkTask.start();
    	}
    }

	/**
	 * Each Blinker tick flips currentTimeView between visible and invisible; blinkOn says which
	 * comes next.
	 */
	private boolean blinkOn = false;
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
     * Builds the share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)". A
     * radio item appends its URL. With no title the URL alone is used. A non-empty text is wrapped
     * in the listening_to string; otherwise the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";
		if (item != null) {		
    		String trackTitle = item.title; 
			if (trackTitle != null && trackTitle.length() > 0) {
	    		String trackInfo;
	    		String trackArtist = item.artist;
	    	    String trackAlbum = item.album;
	    	    String trackYear = item.year;
	    	    boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
	    	    boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
	    	    boolean hasYear = (trackYear != null && trackYear.length() > 0);
	    	    // Artist leads when present, then album, then year, comma-separated: album "B" and
	    	    // year "1999" with no artist give "Song (B, 1999)".
	    	    if (hasArtist || hasAlbum || hasYear) {
	    	    	if (hasArtist) {
	    	    		trackInfo = trackArtist;
	    	    		if (hasAlbum) {
	    	    			trackInfo += (", " + trackAlbum);
	    	    		}
	    	    		if (hasYear) {
	    	    			trackInfo += (", " + trackYear);
	    	    		}
	    	    	} else if (hasAlbum) {
	    	    		trackInfo = trackAlbum;
	    	    		if (hasYear) { 
	    	    			trackInfo += (", " + trackYear); 
	    	    		}
	    	    	} else  { 
	    	    		trackInfo = trackYear;
	    	    	}
	    			text = trackTitle + " (" + trackInfo + ")";
	    		} else {
	    			text = trackTitle;
	    		}
	    		if (item.isRemote()) {
	    			text += (text.length() > 0) ? " " : "";
	    			text += item.uri;
	    		}
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				}
			}
			
        }
    	text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
    	return text;
    }
    
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Acts only while the service plays this screen's playlist; broadcasts arriving otherwise are
     * ignored. State changes update the title, buttons, blinking and progress and redraw the list;
     * position updates move the seek bar and time; now-playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
            	String msgText;
            	if ("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED".equals(action)) {
            		String stateName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.STATE");
            		intent.getIntExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
            		// The STATE extra must be the name of a PlaybackState constant; valueOf throws
            		// on null or any other text.
            		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            		switch (state) {
            		case Preparing:
            			if (audioService != null) {
                			setTrackTitle(audioService.getTrackTitle());
                		}
            		 	updatePlayPauseButtons(true);
            		 	startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
            			break;
            		case Stopped:
            			resetProgress();
						updatePlayPauseButtons(false);
						startBlinking();
						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) 
						{
							setTrackTitle("");
						}
            			break;
            		case Playing:
            			updateSeekBar();
                		updatePlayPauseButtons(true);
                		startBlinking();
            			break;
            		case Paused:
            			updatePlayPauseButtons(false);
            			stopBlinking();
            			break;
            		default:
            			break;
            		}

                	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        			msgText = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.NOW_PLAYING_TEXT");
        			// Empty text shows no_track; while the service is stopped, a title other than
        			// no_track is blanked instead of replaced.
        			if (msgText == null || msgText.length() == 0) {  
        				msgText = getString(R.string.no_track);
        			} else if (audioService != null && 
        						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
        						statusText != null &&
        						!statusText.equals(getString(R.string.no_track))) 
        			{
        				msgText = "";
        			}
        			setTrackTitle(msgText);
        		} else if ("com.mivorio.dev710560.app759896.broadcast.TRACK_CHANGED".equals(action)) { 
        		} else if ("com.mivorio.dev710560.app759896.broadcast.ERROR".equals(action)) {
        			msgText = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
        			if (msgText != null) {
        				setTrackTitle(msgText);
        			}
        		}
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// The cache has loaded: its entries are brought in line with the playlist and player.
        	if (cacheTask != null) {
        		cacheTask.cancel(true);
        	}
        	// An AsyncTask runs only once, so each load gets a new task wired to this activity
        	// before execute.
        	cacheTask = new CacheStateTask();
        	cacheTask.activity = Audio275769.this;
        	cacheTask.execute();
        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	
            } else if ("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
    }

	/**
	 * Created with the activity, so posted runnables run on the main thread that built it;
	 * showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();
    /**
     * Polls the service once per second while playing, and a position of -1 shows 0:00. It reposts
     * itself on the seek bar only while isPlaying is true, so polling ends by itself when playback
     * stops, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    
    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. With a
     * track loaded, max becomes the duration and the position and total time are shown, -1 showing
     * as 0:00; polling starts when playing. A fresh listener seeks only on user drags and only
     * while this playlist is current, while the time label follows any drag. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (Audio275769.this.isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
    
	/**
	 * Builds five lines joined by the platform line separator: online or offline (any non-zero
	 * online value counts as online), current and unique listeners, peak listeners, maximum
	 * listeners and bitrate. Either argument null gives an empty string.
	 */
	private String getTrackInfoText(AudioItem item, TrackMetadata m) {
		if (item != null && m != null) {
			String newline = System.getProperty("line.separator");
			StringBuilder b = new StringBuilder();
			b.append(getString(m.online != 0 ? 
					R.string.metadata_status_online 
					: 
					R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners))
					.append(newline) 
					.append(getString(R.string.metadata_peak_listeners, m.peakListeners)) 
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, m.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, m.bitrate)); 
			return b.toString();
		}
		return "";
	}
	
	/**
	 * The empty check compares against the TrackMetadata.empty() instance by reference. With
	 * metadata, a non-empty summary follows the title after a blank line, so title "News" and
	 * summary "Live" give "News", a blank line, then "Live", and the listener statistics fill the
	 * stats field. Artist, album and year are always cleared, so onPrepareDialog hides those
	 * sections; item must not be null.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata m) {
		
		if (m != null && m != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (m.getSummary().length() > 0) {
				trackInfoTitle = item.title 
								+ newline
								+ newline
								+ m.getSummary();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getTrackInfoText(item, m);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * True for any non-null url that differs from lastBadHtml; null always yields false.
	 */
	private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task and pending item first, so cancelling the wait dialog and saving state no
     * longer see a lookup in progress. The dialog work is posted to the handler: the wait dialog
     * is removed, the fields filled, the scroll reset to the top, and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata debugInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT);
					fillTrackInfo(item, debugInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Managed dialog ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT = 3;

    /**
     * Builds a playlist without tracks that carries the storage key, source, stored modes and
     * owner, and hands it to the manager through setCurrentPlaylist; the intent names the four
     * resource arrays to expand into it and asks for a save afterwards. PlaylistManagerReceiver
     * handles the PLAYLIST_EXPANDED or ERROR reply, and refresh progress shows until then.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.EXPAND", 
									null, 
									getApplicationContext(), 
									Audio275769_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.key = PLAYLIST_STORAGE_KEY;
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.owner = getClass().getName();
		Audio275769_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275769_track_files);
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275769_track_titles);				
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275769_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275769_track_types);
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275769_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent); 
        showRefreshAction();
    }

    /**
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED by calling
     * expandPlaylist. onCreate passes DEFAULT_MAX_PLAYLIST_AGE, or 0 when track info was showing
     * or being fetched.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
		Intent intent = new Intent("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.action.LOAD", null, 
				this, Audio275769_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.FILENAME", "Audio275769_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

    /**
     * When the refresh item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu to replay; once applied, the flag is cleared.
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
     * Also drops any progress request still waiting for the menu.
     */
    void hideRefreshAction() {
    	if (refreshMenuItem != null) { 
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    
    /**
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, sync it
     * with the service through applyPlaylist, and redraw the list and indicators. LOADED also
     * saves the playlist and refreshes the seek bar and blinking; EXPANDED hides the refresh
     * progress, the expand intent having asked for a save. NOT_LOADED starts an expansion, and an
     * ERROR whose status is ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because sameAs compares with the old one; a
				// service without a playlist counts as playing this one, and no service counts as
				// not.
				boolean playingCurrentPlaylist = (audioService == null) ? 
						false
						:
						(audioService.getPlaylist() == null) ? 
								true
								: 
								audioService.getPlaylist().sameAs(playlist);
				Playlist.ShuffleMode savedMode = getShuffleMode();
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist loadedPlaylist = Audio275769_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
        			// Stored preferences win over any modes the loaded playlist carries.
        			playlist.repeatMode = savedRepeatMode;
	    			playlist.shuffleMode = savedMode;
	    			applyPlaylist(playlist);
		            updateTrackList();
        			updateShuffleIndicator(getShuffleMode());
       				updateRepeatIndicator(getRepeatMode());
		            savePlaylist();
		            if (playingCurrentPlaylist) {
		            	audioService.setPlaylist(playlist);
	            		audioService.trackIndex = 0;
		            }
		            updateSeekBar();
		            
		        	if (audioService != null && 
		        			isPlayingCurrentPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
		        	{
        				stopBlinking();
		        	}
				}
			} else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService == null) ? 
						false
						:
						(audioService.getPlaylist() == null) ? 
								true
								: 
								audioService.getPlaylist().sameAs(playlist);
				Playlist.ShuffleMode savedMode = getShuffleMode();
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist loadedPlaylist = Audio275769_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
		            playlist.repeatMode = savedRepeatMode;
		            playlist.shuffleMode = savedMode;
	    			applyPlaylist(playlist);
					updateTrackList();
        			updateShuffleIndicator(getShuffleMode());
       				updateRepeatIndicator(getRepeatMode());
	                if (playingCurrentPlaylist) {
	                	audioService.setPlaylist(playlist);
	            		audioService.trackIndex = 0;
	                }
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app759896.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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
     * Does nothing without a service or playlist. When the service's playlist is not equal to this
     * screen's, p must be the same playlist or the method returns without touching the service.
     * The service's index is kept if it still points at its current item; otherwise that item is
     * looked up in p, first as an item, then by uri. Example: service index 5, that track now at 7
     * in p, so p's index becomes 7. The playback state is copied, then p is handed over with
     * trackIndex 0.
     */
    private void applyPlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.sameAs(p)) {
						return;
					}
					int currIndex = servicePlaylist.getCurrentIndex();
					if (currIndex == -1 || 
							!AudioItem.isSameTrack(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) 
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currIndex = p.indexOf(audioItem);
							if (currIndex == -1) {
								currIndex = p.indexOf(audioItem.uri);
							}
						} else {
							currIndex = -1;
						}
					}
					if (p.isValidIndex(currIndex)) {
						p.setCurrentIndex(currIndex);
					}
				}
				p.playbackState = audioService.getPlaybackState();
			}
	
			audioService.setPlaylist(p);
			audioService.trackIndex = 0;
		}
    }

    /**
     * False when either side is missing; otherwise whether the service's playlist is the same as
     * this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (audioService == null || playlist == null) ? 
    			false
    			:
    			(playlist != null && playlist.sameAs(audioService.getPlaylist()));
	}

    /**
     * Static with an explicit activity so CacheStateTask can call it from its background thread.
     * The cache maps the uri to a file path, and the result is true only when that file exists;
     * without a cache service or with an empty uri it is false.
     */
    private static boolean isCachedFile(Audio275769 activity, String fromUri) {
		if (activity.cacheService != null && fromUri != null && fromUri.length() > 0)  {
			String path = activity.cacheService.getStringValue(fromUri);
	    	File f = new File(path);
	    	return f.exists();
		}
		return false;
	}	
    
    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested guards the window between bindService and onServiceConnected; onStop
        // unbinds and resets it once a bind was requested.
        if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
	        Intent bindIntent = new Intent("com.mivorio.dev710560.app759896.audio.action.START", null, this, AudioService.class);
	        bindIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
	        bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every registration is paired with one unregistration.
        if (audioServiceReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.broadcast.STATE_CHANGED");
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
        
        // Check to see if the ringtone was set 
        if (ringtoneReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev710560.app759896.Audio275769.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
        	registerReceiver(cacheReceiver, filter);
        }
        // Uses whatever audioService is held, which onStop does not clear, so the seek bar can
        // reflect the service before the new connection reports.
        updateSeekBar();
    }

	@Override
	protected void onStop() {
		super.onStop();
        // Saved only for expandable playlists and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio275769_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
		// Unbinding also covers a bind still waiting for its connection, which is why
		// serviceBindRequested is checked too.
		if (serviceBound || serviceBindRequested) { 
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unconditional, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}

	
	/**
	 * The info dialog's scroll offset is read from its scroll view only while it is showing;
	 * otherwise the key is absent and onCreate reads 0.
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
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)  {
				trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
	@Override
	protected boolean isToolbarEnabled() { return true; }

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio275769_activity_title);
        
		// The controls layout is inflated into the stub; NO_ID keeps the id that the inflated root
		// has in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
 
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a full relayout when only item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean retainedInfo = false;
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // A pending lookup or a showing dialog counts as retained info, and either makes the
	        // playlist load with a max age of 0.
	        retainedInfo = (pendingTrackInfoItem != null) ? 
	        					true 
	        					: 
	        					showingTrackInfo;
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
		  		
		pendingRefresh = false;
		
        // If the manager is idle, an expandable playlist is loaded and a plain one is built at
        // once from the four resource arrays. If it is busy, the playlist receiver picks up its
        // result; expandability is recomputed only on a fresh start, and refresh progress shows
        // while it is expanding.
        if (!Audio275769_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio275769_track_types, R.array.Audio275769_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// Example: a fresh start passes 86,400,000 ms; a start with the info dialog
        		// showing passes 0.
        		loadPlaylist((!showingTrackInfo && !retainedInfo) ? DEFAULT_MAX_PLAYLIST_AGE : 0);
        	} else {
	        	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	        	builder.key = PLAYLIST_STORAGE_KEY;
	        	Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio275769_track_files,
	        										R.array.Audio275769_track_titles,
	        										R.array.Audio275769_track_descriptions,
	        										R.array.Audio275769_track_types);
	        	resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	        	resourceBuilder.shuffleMode = getShuffleMode();
	        	resourceBuilder.repeatMode = getRepeatMode();
	        	resourceBuilder.owner = getClass().getName();
	        	playlist = resourceBuilder.build();
	            updateTrackList();
        	}
        } else {
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio275769_track_types, R.array.Audio275769_track_files);
        		needRefreshAction = playlistExpandable;
        	}
			if (Audio275769_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            } 
        }
		
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

		// -1 takes accent and tint from the toolbar theme until onToolbarSwatchReady reports a
		// palette.
		applyThemeColors(-1);
    }
	
	@Override
	protected void onUserLeaveHint(){ 
	}

	/**
	 * Checks the submenu entries matching the stored modes: SEQUENTIAL checks off and any other
	 * shuffle mode checks on; an unlisted repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int idToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? 
					R.id.shuffle_mode_off 
					: 
					R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(idToCheck);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int idToCheck;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
				case ONE_TRACK:
					idToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idToCheck =  R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					idToCheck = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(idToCheck);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share is either pinned to the action bar with its icon or removed. The refresh item is kept
	 * only when needRefreshAction is set, and a progress request waiting in startProgressWhenReady
	 * is applied to it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		if (showShareAction) {
			shareItem = menu.findItem(R.id.share);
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
	 * Shuffle selections, and repeat selections made without a playlist, report unhandled so the
	 * base class also sees them. Refresh saves the list position and starts an expansion. Share
	 * prefers the service's track title, skipping the no_track text, plus the uri for remote
	 * items; then the local current item's text; then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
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
				Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent); 
			}
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics(); 
			break;
		case R.id.share: 
    		String text = "";
    		if (audioService != null && audioService.hasTrack()) {
    			String songTitle = audioService.getTrackTitle();
    			if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
    				text = getString(R.string.listening_to, songTitle);
    			}
    			AudioItem currAudioItem = audioService.getCurrentItem();
    			if (currAudioItem != null && currAudioItem.isRemote()) {
    				text += (text.length() > 0) ? " " : "";
    				text += currAudioItem.uri;
    			}
    		} else if (playlist != null) {
    			int position = playlist.getCurrentIndex();
    			if (position != -1) {
    				text = buildNowPlayingText(playlist.getItem());
    			} 
    		}
    		// With nothing else found, the app name is shared, so the share text is never empty.
    		if (text.length() == 0) {
				String appName = ResourceNames.getName(this, fallbackColor);

				text = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	        startActivity(shareIntent);
			break;
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * List position and player state are saved on every pause and read back by updateTrackList.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance(); 
	}
	
    /**
     * Saves the first fully visible row, storing -1 (none fully visible) as 0, plus the playback
     * state name and current index. Example: with row 12 first fully visible, listIndex 12 is
     * stored and updateTrackList scrolls back to it.
     */
    private void savePlaylistState() {
    	if (layoutManager != null) {
	    	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	    		SharedPreferences.Editor editor = settings.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", index);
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
	 * Play hands the playlist to the service and plays from its current index, or 0 without a
	 * playlist. Previous and next go through the service while it plays this playlist; otherwise
	 * they only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View widget) {
		if (widget != null) {
			int id = widget.getId();
			if (id == R.id.play) {
				if (audioService != null) {
	        		audioService.setPlaylist(playlist);
		        	audioService.trackIndex = 0;
					Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    actionIntent.putExtra("com.mivorio.dev710560.app759896.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				    actionIntent.putExtra("com.mivorio.dev710560.app759896.extra.PLAYER_TYPE", 0);
					startService(actionIntent); 
					getEventName();
					getActivityTitleForAnalytics(); 
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent); 
				}
			} else if (id == R.id.stop) {
					if (audioService != null) {
						Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionIntent); 
					}
			
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(actionIntent); 
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, 
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent); 
				} else if (playlist != null) {
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, 
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) { 
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) { 
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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

    @Override
    public final void onItemClick(int position) {
    	// Negative positions are ignored.
    	if (position >= 0) {
    		playTrackAt(position);
    		getEventName();
    		getActivityTitleForAnalytics();
    	}
    }
    
    /**
     * Each entry's item id carries the row position and its group id the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, plus whatever CacheMenu adds for the row's cache state. Ringtone also needs
     * telephony; the other sound entries need only their flags. An invalid position gets no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title); 
    			menu.add(6, position, 0, 
								R.string.audio_context_menu_track_info);
    			CacheMenu.add(menu, item, position, cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty());
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (ringtoneMenuEnabled && hasTelephony()) {
    			menu.add(1, position, 0, 
    							R.string.audio_context_menu_ringtone);
    		}
    		if (notificationMenuEnabled) {
    			menu.add(2, position, 0, 
    							R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmMenuEnabled) {
    			menu.add(3, position, 0, 
						R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareMenuEnabled) {
    			menu.add(4, position, 0, 
						R.string.audio_context_menu_share);
    		}    	
    	}
	}
	
	/**
	 * The item id is the row position and the group id selects the action; an id of -1 or an
	 * unlisted group goes to super. Groups 1 to 3 pass the write-settings check before the storage
	 * check, 4 shares, 6 opens the wait dialog, 11 to 13 download or cancel, 14 and 15 play, 16
	 * and 17 pause or stop, 18 rewinds and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		AudioItem selectedItem;
        
		int position = item.getItemId();
        if (position != -1) {
	        switch(item.getGroupId()) {
	        case 1:  
	        	if (ringtoneMenuEnabled) {
		        	if (canWriteSettings()) {
		        		checkStoragePermissionAndSet(STORAGE_PERMISSIONS_REQUEST, position);
		    		} else {
		    			requestWriteSettingsPermission(STORAGE_PERMISSIONS_REQUEST, position);
		    		}
	        	}
        		handled = true;
	        	break;
	        case 2:  
	        	if (notificationMenuEnabled) {
		        	if (canWriteSettings()) {
		        		checkStoragePermissionAndSet(NOTIFICATION_PERMISSIONS_REQUEST, position);
		    		} else {
		    			requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
		    		}
	        	}
	        	handled = true;
	        	break;
	        case 3: 
	        	if (alarmMenuEnabled) {
		        	if (canWriteSettings()) {
		        		checkStoragePermissionAndSet(ALARM_PERMISSIONS_REQUEST, position);
		    		} else {
		    			requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, position);
		    		}
	        	}
	        	handled = true;
	        	break;
	        case 4: 
	        	if (shareMenuEnabled) {
	        		Intent shareIntent;
	        		if (playlist != null) {
	        			selectedItem = playlist.getItem(position);
	        			if (selectedItem != null) {
	    	        		String text = buildNowPlayingText(selectedItem);
	    	        		if (text.length() == 0) {
	    						String appName = ResourceNames.getName(this, fallbackColor);
	    	
	    						text = getString(R.string.listening_to, appName);
	    					}
	    					shareIntent = new Intent(Intent.ACTION_SEND);
	    		        	shareIntent.setType("text/plain");
	    		        	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	        			} else {
	        				Toast.makeText(this, 
	        								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        				shareIntent = null;
	        			}
	        		} else {
						Toast.makeText(this, 
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
	        		if (shareIntent != null) {
	        			startActivity(shareIntent);
	        		}
	    		} 
	        	handled = true;
	        	break;
	        case 6:
	        	if (playlist != null) {
	        		selectedItem = playlist.getItem(position);
	        		if (selectedItem != null) {
	        			selectedItem.source.isLive();
	        			// The pending item must be set before showDialog, because onPrepareDialog
	        			// for DIALOG_WAIT starts the lookup from it.
	        			pendingTrackInfoItem = selectedItem;
	        			showDialog(DIALOG_WAIT);
	        		}
	        	}
	        	handled = true;
	        	break;
	        case 11:
	        	if (playlist != null) {
		        	selectedItem = playlist.getItem(position);
					if (selectedItem != null && 
							selectedItem.isDownloadable() &&
							!selectedItem.source.isLive()) {
						if (cacheService != null) {
							// The third argument matches the AUTOPLAY extra of the intent used
							// when the cache is not bound: true here, false for group 12.
							cacheService.download(selectedItem.uri, false, true);
		        		} else {
			        		// Without a bound cache the request goes to AudioCacheService as an
			        		// intent instead.
			        		Intent downloadIntent = 
			        				new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        		downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", selectedItem.uri);
			        		downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", true);
			        		startService(downloadIntent);
		        		}
						getEventName(); 
				    	getActivityTitleForAnalytics(); 
					}
	        	}
	        	handled = true;
	        	break;
	        case 12:
	        	if (playlist != null) {
		        	selectedItem = playlist.getItem(position);
		        	if (selectedItem != null && 
							selectedItem.isDownloadable() &&
							!selectedItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
		        		} else {
			        		Intent downloadIntent = 
			        				new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        		downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", selectedItem.uri);
			        		downloadIntent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
			        		startService(downloadIntent);
		        		}
					}
	        	}
	        	handled = true;
	        	break;
	        case 13:
	        	if (playlist != null && cacheService != null) {
		        	selectedItem = playlist.getItem(position);
		        	if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
		        	}
	        	}
	        	handled = true;
	        	break;
	        case 14:
	        	playTrackAt(position);
	        	getEventName(); 
		    	getActivityTitleForAnalytics(); 
	        	handled = true;
	    		break;
	        case 15:
	        	playTrackAt(position);
	        	getEventName(); 
		    	getActivityTitleForAnalytics(); 
	        	handled = true;
	    		break;
	   		case 16:  
	   			// Pause and stop act only when the service plays this playlist and canPlay accepts
	   			// the row.
	   			boolean isCurrentPlaylist = (audioService != null && playlist != null) ?
	   										playlist.sameAs(audioService.getPlaylist()) 
	   											&& playlist.canPlay(position)
	   										:
	   										false;
				if (isCurrentPlaylist) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseTrackIntent = 
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseTrackIntent);
				}
				handled = true;
	   			break;
	   		case 17: 
	   			isCurrentPlaylist = (audioService != null && playlist != null) ?
							playlist.sameAs(audioService.getPlaylist()) 
								&& playlist.canPlay(position)
							:
							false;
				if (isCurrentPlaylist) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopTrackIntent = 
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrackIntent);
				}
				handled = true;
				break;
	        // Rewinding resets the stored position for the row's key to 0 in the cache, and also
	        // seeks the service to 0 when it is playing this playlist; the list redraws when
	        // anything changed.
	        case 18:
	        	boolean changed = false;
	        	if (audioService != null && playlist != null) {
	        		isCurrentPlaylist = playlist.sameAs(audioService.getPlaylist()) 
											&& playlist.canPlay(position);
					if (isCurrentPlaylist) {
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
	            	}
	            	if (changed) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	}
	        	}
				handled = true;
				break;
	        case 19:
	        	if (playlist != null) {
		        	selectedItem = playlist.getItem(position);
		        	if (selectedItem != null) {
	            		if (cacheService != null) {
	            			cacheService.deleteCachedFile(selectedItem.uri);
	            		} else {
	            			Intent deleteFileIntent = 
	                				new Intent("com.mivorio.dev710560.app759896.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            			deleteFileIntent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", selectedItem.uri);
	                		startService(deleteFileIntent);
	            		}
		        	}
	        	}
				handled = true;
				break;
	        default:
	            handled = super.onContextItemSelected(item);
	        }
        } else {
        	handled = super.onContextItemSelected(item);
        }
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED expands again, SAVED
	 * reloads with the default age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			// Check to see if the playlist needs re-loading
			PlaylistStatus status = Audio275769_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE);
			}
		}
	}
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, used by onCreate and onRestart when loading.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = (24 * 60 * 60 * 1000); // 24 hours

	/**
	 * Managed dialogs are built once per id here, and onPrepareDialog runs on every showing.
	 * Cancelling the wait dialog cancels the lookup only when one is running. OK or cancel on the
	 * info dialog clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch(id) {
	    case DIALOG_WAIT:
	    	ProgressDialog pd = new ProgressDialog(this);
	        pd.setMessage(getString(R.string.getting_track_info));
	        pd.setIndeterminate(true);
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Audio275769.this.removeDialog(DIALOG_WAIT);
					}
				}
	        });
	        dialog = pd;
	        break;
	    case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
	    	// Inflated without a parent because the dialog supplies the container.
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
	 * For the info dialog each section (artist, album, year, stats and description) shows only
	 * when its text is non-empty, and a missing title shows track_has_no_title. For the wait
	 * dialog the lookup starts here, which also restarts it when the dialog is shown again after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) { 
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) { 
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else 	{
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else 	{
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else 	{
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else 	{
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would be limited to the old content height.
							scrollView.post(new Runnable() { 
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);  
								} 
							});
						}
					}
				} else 	{
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAIT) {
			// Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
			// case info shows at once. Assets open under the playlist folder, so folder "music"
			// and uri "a.mp3" open "music/a.mp3"; a failed open shows info for the item alone.
			// Other items use RemoteMetadataTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (hasNewHtml(item.uri))	 {
						pendingTrackInfoItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataResolveListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						if (handler != null) handler.post(new ShowTrackInfoRunnable(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					InfoListener completeListener = new TrackInfoLoadListener(this, item);
					
					if (item.isAsset()) {
						AssetLoadTask lookupTask = new AssetLoadTask(completeListener);
						trackInfoTask = lookupTask;
						try {
							String fileName = item.uri;
					        String folder = playlist != null ? playlist.folder : null;
					        if (folder != null && !"".equals(folder)) {
								fileName = (folder + "/" + fileName); 
							}
							AssetFileDescriptor fd = 
							getAssets().openFd(fileName);
							lookupTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ioX) {
							ioX.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
	    					if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteMetadataTask lookupTask = new RemoteMetadataTask(completeListener);
						trackInfoTask = lookupTask;
						lookupTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item means nothing to fetch, so the wait dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
	    				public final void run() {
	    	    	        removeDialog(DIALOG_WAIT); 
	    				}
	    	    	});
				}
			}
		}
	}
}
