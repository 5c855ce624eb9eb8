/*
 * Sends SetRingtoneService the same intent a screen sends and checks the result through
 * Robolectric's media provider, RingtoneManager's default setting and the recorded broadcasts. A
 * bundled track must be copied into the public Ringtones folder, entered in MediaStore as a
 * ringtone and made the default, with one RINGTONE_SET broadcast. A live stream must leave the
 * default unset and send one ERROR broadcast with a message.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The screen's first track of that type ("asset", "live"), as its playlist holds it. */
	private AudioItem screenTrack(String trackType, AudioItem.Source source) {
		// Finds the first row of that type and builds the item from the title, description and
		// file arrays at the same index; a type absent from the array gives -1 and the lookup
		// throws.
		String[] types = app.getResources().getStringArray(R.array.Audio275766_track_types);
		int i = java.util.Arrays.asList(types).indexOf(trackType);
		return new AudioItem(app.getResources().getStringArray(R.array.Audio275766_track_titles)[i],
				app.getResources().getStringArray(R.array.Audio275766_track_descriptions)[i],
				app.getResources().getStringArray(R.array.Audio275766_track_files)[i], source);
	}

	/** The intent a screen sends (Audio275766.setItemAsSound). */
	private Intent screenIntent(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_TYPE", type);
		return intent;
	}

	private void run(Intent intent) {
		// handleIntent runs the service's work on the test thread, so its results are in place
		// when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			// Reads the stream to its end; finally closes it even if the read throws.
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	@Test
	public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
		AudioItem item = screenTrack("asset", AudioItem.Source.ASSET);
		// Audio275766 is the asset folder the track is read from, as the byte comparison below
		// shows.
		run(screenIntent(item, "Audio275766", RingtoneManager.TYPE_RINGTONE));

		// The default ringtone is a MediaStore entry marked as a ringtone.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// Columns come back in projection order: 0 file path, 1 title, 2 ringtone flag.
		Cursor row = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
		File copy;
		try {
			// moveToFirst is false when the provider has no row for that URI.
			assertTrue(row.moveToFirst());
			copy = new File(row.getString(0));
			assertEquals(item.title, row.getString(1));
			assertEquals(1, row.getInt(2));
		}
		finally {
			row.close();
		}

		// Its file is the track, in the public Ringtones folder (Robolectric's media provider adds a
		// number to the file name).
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
		// Only the name before the extension is compared, e.g. a.ogg needs a name beginning with
		// a, because the provider adds a number to the name.
		assertTrue(copy.getName().startsWith(item.uri.substring(0, item.uri.lastIndexOf('.'))));
		// The copy must match the bundled asset byte for byte.
		assertArrayEquals(readAll(app.getAssets().open("Audio275766/" + item.uri)), Files.readAllBytes(copy.toPath()));

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast, so no error was sent alongside the success.
		assertEquals(1, broadcasts.size());
		assertEquals("com.mivorio.dev710560.app759896.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
	}

	@Test
	public void liveStreamGivesError() {
		AudioItem item = screenTrack("live", AudioItem.Source.LIVE);
		run(screenIntent(item, "Audio275766", RingtoneManager.TYPE_RINGTONE));

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(1, broadcasts.size());
		assertEquals("com.mivorio.dev710560.app759896.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		assertNotNull(broadcasts.get(0).getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE"));
		// The live stream must leave the default ringtone unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
