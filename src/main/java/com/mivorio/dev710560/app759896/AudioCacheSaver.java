package com.mivorio.dev710560.app759896;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in the app's files dir and answers
 * with a SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev710560.app759896.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (fileName != null && cache != null) {
			// AtomicFile keeps the previous file until the new one is complete.
			AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
			FileOutputStream out = null;
			try {
				byte[] bytes = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
				out = file.startWrite();
				out.write(bytes);
				file.finishWrite(out);
				result = "SAVED";
			}
			catch (IOException | JSONException e) {
				e.printStackTrace();
				if (out != null)
					file.failWrite(out);
			}
		}
		Intent i = new Intent("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
