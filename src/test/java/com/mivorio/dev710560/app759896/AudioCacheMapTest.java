/*
 * Tests AudioCacheMap on its own. A sample map, holding a path, a flag, a position and a state for
 * one URL and a state for another, survives a save and load through the saver and loader services,
 * and also a parcel round trip. Loading a file never saved still broadcasts, with an empty map.
 * putItem reports the change to the callback. File paths fall in the cache directory and keep the
 * URL's extension.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Prefix of the intent extra keys; AUDIO_CACHE and FILENAME are appended to it.
	 */
	private static final String EXTRA = "com.mivorio.dev710560.app759896.extra.";
	private static final String SONG = "http://localhost:8765/song.ogg";
	private static final String OTHER = "http://localhost:8765/other.mp3";

	/**
	 * Gives each field a distinct value (SONG's path, true flag, position 1234 and DOWNLOADED;
	 * OTHER only QUEUED), so assertSample can tell each apart after a round trip.
	 */
	private static AudioCacheMap sampleMap() {
		AudioCacheMap map = new AudioCacheMap();
		map.putString(SONG, "/cache/song.ogg");
		map.putBoolean(SONG, true);
		map.putInt(SONG, 1234);
		map.putItem(SONG, CacheItem.CacheState.DOWNLOADED);
		map.putItem(OTHER, CacheItem.CacheState.QUEUED);
		return map;
	}

	private static void assertSample(AudioCacheMap map) {
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItemType(SONG));
		assertTrue(map.isDownloaded(SONG));
		assertEquals(1234, map.getItem(SONG).position);
		assertEquals("/cache/song.ogg", map.getStringValue(SONG));
		assertEquals(CacheItem.CacheState.QUEUED, map.getItemType(OTHER));
		assertFalse(map.isDownloaded(OTHER));
		// A key never put is not cached.
		assertFalse(map.isCached("http://localhost:8765/none.ogg"));
	}

	@Test
	public void mapSurvivesSaveAndLoad() {
		Application app = RuntimeEnvironment.getApplication();
		Intent save = new Intent(app, AudioCacheSaver.class);
		save.putExtra(EXTRA + "AUDIO_CACHE", sampleMap());
		save.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		// onHandleIntent is called directly on the test thread, so the save finishes before the
		// load reads the same file.
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Intent load = new Intent(app, AudioCacheLoader.class);
		load.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

		// Broadcasts are recorded in order: SAVED from the save, then LOADED carrying the file
		// name and the map.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.SAVED", sent.get(0).getAction());
		assertEquals("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.LOADED", sent.get(1).getAction());
		assertEquals("test_cache.dat", sent.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertSample((AudioCacheMap) sent.get(1).getParcelableExtra(EXTRA + "AUDIO_CACHE"));
	}

	@Test
	public void fileNotSavedYetLoadsAsEmptyMap() {
		Application app = RuntimeEnvironment.getApplication();
		Intent load = new Intent(app, AudioCacheLoader.class);
		load.putExtra(EXTRA + "FILENAME", "never_saved.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

		Intent loaded = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.LOADED", loaded.getAction());
		// A missing file still yields a LOADED broadcast, with a map that caches nothing.
		assertFalse(((AudioCacheMap) loaded.getParcelableExtra(EXTRA + "AUDIO_CACHE")).isCached(SONG));
	}

	@Test
	public void mapSurvivesParcel() {
		Parcel parcel = Parcel.obtain();
		sampleMap().writeToParcel(parcel, 0);
		// Rewinds to the start, so createFromParcel reads what was written rather than starting
		// past it.
		parcel.setDataPosition(0);
		assertSample(AudioCacheMap.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void putItemFiresCallback() {
		final List<String> changes = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap();
		map.setCallback(new CacheStore.Callback() {
			@Override
			public void onItemChanged(String key, CacheItem.CacheState nextState) {
				changes.add(key + " " + nextState);
			}
		});
		map.putItem(SONG, CacheItem.CacheState.DOWNLOADING);
		assertEquals("[" + SONG + " DOWNLOADING]", changes.toString());
	}

	@Test
	public void filePathIsInCacheDirectoryAndKeepsExtension() {
		// Sets the base directory from the app before any path is asked for.
		AudioCacheMap.setDirectory(RuntimeEnvironment.getApplication());
		AudioCacheMap map = new AudioCacheMap();
		String path = map.getFilePath(SONG);
		// After getFilePath, getLastKey holds the directory, which ends in audio_cache.
		assertTrue(path.startsWith(map.getLastKey() + "/"));
		assertTrue(map.getLastKey().endsWith("/audio_cache"));
		assertTrue(path.endsWith(".ogg"));
		// Two URLs with the same file name map to different paths, so the name alone does not
		// decide the path.
		assertFalse(path.equals(map.getFilePath("http://localhost:8765/a/song.ogg")));
	}
}
