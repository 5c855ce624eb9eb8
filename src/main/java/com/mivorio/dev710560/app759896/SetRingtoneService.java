package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * matching public folder, adds it to the MediaStore as that kind of sound and makes it the
 * default, then broadcasts RINGTONE_SET, or ERROR with a message. A bundled track is read from the
 * assets; any other track only from a local file named by its uri (a downloaded copy elsewhere is
 * not looked up), so a web address and a live stream give ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev710560.app759896.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = PREFIX + "SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String typeName;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				typeName = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}

		if (item.source.isLive()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}

		File localFile = null;
		if (!item.isAsset()) {
			// A local file path, or a file: uri; a web address has no local file.
			Uri uri = Uri.parse(item.uri);
			if (uri.getScheme() == null || "file".equals(uri.getScheme()))
				localFile = new File(uri.getPath());
			if (localFile == null || !localFile.isFile()) {
				broadcastError(getString(R.string.unable_to_set_not_downloaded, typeName));
				return;
			}
		}

		String name = localFile != null ? localFile.getName() : new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		try {
			InputStream in = localFile != null ? new FileInputStream(localFile)
					: getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the MediaStore makes the file in the public folder, and the
					// copy is written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (soundUri != null) {
						try {
							copy(in, resolver.openOutputStream(soundUri));
						}
						catch (IOException e) {
							resolver.delete(soundUri, null, null);
							throw e;
						}
					}
				}
				else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					File target = new File(dir, name);
					dir.mkdirs();
					copy(in, new FileOutputStream(target));
					values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
					soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			broadcastError(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		if (soundUri == null) {
			broadcastError(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

		Intent done = new Intent(ACTION_RINGTONE_SET);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally {
			out.close();
		}
	}

	private void broadcastError(String message) {
		Intent error = new Intent(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(error);
	}
}
