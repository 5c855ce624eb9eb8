package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map AudioCacheSaver wrote to the file FILENAME in the app's files dir and answers
 * with LOADED (FILENAME, AUDIO_CACHE) or ERROR (FILENAME). A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
		AudioCacheMap cache = null;
		if (fileName != null) {
			try {
				byte[] bytes = new AtomicFile(new File(getFilesDir(), fileName)).readFully();
				cache = AudioCacheMap.fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
			}
			catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			}
			catch (IOException | JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: a state name this version does not know.
				e.printStackTrace();
			}
		}
		Intent i = new Intent("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
		if (cache != null)
			i.putExtra("com.mivorio.dev710560.app759896.extra.AUDIO_CACHE", cache);
		sendBroadcast(i);
	}
}
