package com.mivorio.dev710560.app759896;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per track uri. Writing any value of a uri creates its entry.
 * Downloaded files go to one directory, set once per process by setDirectory.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static String directory = "";

	// Written by the service's receivers on the main thread and by the screens' background tasks.
	private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());
	private Callback callback;

	public AudioCacheMap() {
	}

	/** Puts the cache directory in the app's external files dir, or its files dir without one. */
	public static void setDirectory(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		directory = new File(base, "audio_cache").getPath();
	}

	private CacheItem item(String key) {
		synchronized (items) {
			CacheItem item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
			}
			return item;
		}
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getStringValue(String key) {
		return getItem(key).path;
	}

	@Override
	public CacheItem.CacheState getItemType(String key) {
		return getItem(key).state;
	}

	/** The stored path, or the path a download of the uri would get. */
	@Override
	public String getStringOrDefault(String key) {
		String path = getStringValue(key);
		return path.length() > 0 ? path : getFilePath(key);
	}

	/** A file in the cache directory named after the uri, with the uri's extension. */
	@Override
	public String getFilePath(String key) {
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		if (extension.length() > 0)
			name += "." + extension;
		return new File(getLastKey(), name).getPath();
	}

	@Override
	public boolean isCached(String key) {
		return items.containsKey(key);
	}

	/** The downloaded flag. */
	@Override
	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	/** The cache directory. */
	@Override
	public String getLastKey() {
		return directory;
	}

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void putItem(String key, CacheItem.CacheState state) {
		item(key).state = state;
		if (callback != null)
			callback.onItemChanged(key, state);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		item(key).downloaded = value;
	}

	@Override
	public void putString(String key, String value) {
		item(key).path = value;
	}

	/** The playback position. */
	@Override
	public void putInt(String key, int value) {
		item(key).position = value;
	}

	@Override
	public void putIntWithPolicy(String key, int value, CacheItem.CacheState state) {
		item(key).position = value;
		putItem(key, state);
	}

	/** The file form AudioCacheSaver writes: {uri: {state, downloaded, position, path}, ...}. */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		synchronized (items) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject value = new JSONObject();
				value.put("state", item.state.name());
				value.put("downloaded", item.downloaded);
				value.put("position", item.position);
				value.put("path", item.path);
				json.put(entry.getKey(), value);
			}
		}
		return json;
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = map.item(key);
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.downloaded = value.getBoolean("downloaded");
			item.position = value.getInt("position");
			item.path = value.getString("path");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		synchronized (items) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeString(entry.getKey());
				out.writeString(item.state.name());
				out.writeInt(item.downloaded ? 1 : 0);
				out.writeInt(item.position);
				out.writeString(item.path);
			}
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.position = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
