package com.mivorio.dev710560.app759896;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with a cursor. Rows keep the order of the resource arrays; the play
 * order is a permutation of the rows, shuffled in SHUFFLE mode.
 */
public final class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track; COMPLETION: the current track ended. */
	public enum PlaylistTrigger { MANUAL, COMPLETION }

	public enum PlaylistSource { AUTOMATIC }

	/** Track types of the `_track_types` arrays. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_REMOTE = "remote";
	static final String TYPE_LIVE = "live";
	static final String TYPE_FEED = "feed";

	private static Random random;

	/** The playlist's key, e.g. "Audio275766/playlist_759896_710560_275766". */
	public String id;
	public String title;
	public String description;
	public String author;
	public String link;
	public String artwork;
	/** Asset folder of the bundled tracks: the part of the id before its '/'. */
	public String folder;
	public String owner;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	/** Makes the random source that shuffle uses. */
	public static void initialize() {
		if (random == null)
			random = new Random();
	}

	/** Whether a screen's tracks name a feed, which the playlist manager has to expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FEED.equals(types[i]))
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The item at the cursor, or null when there is none. */
	public AudioItem getItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Whether the row is the one at the cursor. */
	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** A row that has something to play. */
	public boolean canPlay(int index) {
		return isValidIndex(index) && items.get(index).uri.length() > 0;
	}

	/** The key under which the cache keeps a row's file and position. */
	public String getKey(int index) {
		return items.get(index).uri;
	}

	/** The same logical playlist: the same key. */
	public boolean sameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same play order. */
	public boolean matches(Playlist other) {
		return isEqualTo(other) && order.equals(other.order);
	}

	/** The same playlist with the same tracks. */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !sameAs((Playlist) other))
			return false;
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i)))
				return false;
		}
		return true;
	}

	/** A new random play order that starts with the current row. */
	public void shuffle() {
		initialize();
		Collections.shuffle(order, random);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** Moves the cursor back in play order; from the first track to the last. */
	public void previous() {
		if (items.isEmpty())
			return;
		int position = order.indexOf(currentIndex);
		currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
	}

	/**
	 * Moves the cursor on in play order. At the end a manual move starts over; a completed track
	 * starts over only with repeat ALL_TRACKS. With ONE_TRACK a completed track plays again.
	 * Returns false when there is nothing more to play.
	 */
	public boolean advance(PlaylistTrigger trigger) {
		if (items.isEmpty())
			return false;
		if (currentIndex == -1) {
			currentIndex = order.get(0);
			return true;
		}
		if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position = order.indexOf(currentIndex) + 1;
		if (position == order.size()) {
			if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Builds a playlist from a screen's resource arrays, expanding feeds into their episodes. */
	public static final class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String key;
		public String title;
		public String description;
		public String author;
		public String link;
		public String artwork;
		public String owner;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		/** A definition for a screen; its title is the screen's. */
		public PlaylistExpander(Context context) {
			this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds one item per entry, and each episode of a feed entry; stops between entries when cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state != State.CANCELLED)
				state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				String type = types[i];
				if (TYPE_FEED.equals(type)) {
					try {
						readFeed(files[i]);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE
							: TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
				}
			}
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		/** Reads an RSS feed: the channel's details and one remote item per episode with an enclosure. */
		private void readFeed(String uri) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			InputStream in = null;
			try {
				in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String itemTitle = "", itemDescription = "", enclosure = null;
				boolean inItem = false, inImage = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							itemTitle = itemDescription = "";
							enclosure = null;
						} else if ("image".equals(name)) {
							inImage = true;
						} else if ("enclosure".equals(name) && inItem) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && !inImage) {
							if (inItem) itemTitle = parser.nextText(); else if (title == null || title.length() == 0) title = parser.nextText();
						} else if ("description".equals(name)) {
							if (inItem) itemDescription = parser.nextText(); else description = parser.nextText();
						} else if ("link".equals(name) && !inItem && !inImage) {
							link = parser.nextText();
						} else if (("author".equals(name) || "itunes:author".equals(name)) && !inItem) {
							author = parser.nextText();
						} else if ("url".equals(name) && inImage) {
							artwork = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("item".equals(name)) {
							inItem = false;
							if (enclosure != null)
								items.add(new AudioItem(itemTitle, itemDescription, enclosure, AudioItem.Source.REMOTE));
						} else if ("image".equals(name)) {
							inImage = false;
						}
					}
				}
			} finally {
				if (in != null)
					in.close();
				connection.disconnect();
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.artwork = artwork;
			playlist.owner = owner;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/** Saves a playlist as JSON in the app's files directory, with the time it was saved, and reads it back. */
	public static final class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), "UTF-8");
			try {
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) != -1 && state != LoadState.CANCELLED; )
					text.append(buffer, 0, n);
				if (state == LoadState.CANCELLED)
					return;
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} finally {
				reader.close();
			}
		}

		/** The playlist read by load. */
		public Playlist createPlaylist(Context context) {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("title"), o.getString("description"), o.getString("uri"),
							AudioItem.Source.valueOf(o.getString("source")));
					item.artist = o.getString("artist");
					item.album = o.getString("album");
					item.year = o.getString("year");
					items.add(item);
				}
				Playlist result = new Playlist(json.getString("id"), items);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.link = json.optString("link", null);
				result.artwork = json.optString("artwork", null);
				result.owner = json.optString("owner", null);
				result.folder = json.getString("folder");
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				return result;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8");
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("author", playlist.author);
				o.put("link", playlist.link);
				o.put("artwork", playlist.artwork);
				o.put("owner", playlist.owner);
				o.put("folder", playlist.folder);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("source", item.source.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				o.put("items", array);
				writer.write(o.toString());
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} finally {
				writer.close();
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}
	}
}
