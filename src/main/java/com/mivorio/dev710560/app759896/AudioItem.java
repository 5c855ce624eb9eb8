package com.mivorio.dev710560.app759896;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source tells how it is played: a file bundled in the assets
 * (under the playlist's folder), a remote file that can be downloaded, or a live stream.
 */
public final class AudioItem implements Parcelable {

	public enum Source {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public final String title;
	public final String description;
	public final String uri;
	public final Source source;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String title, String description, String uri, Source source) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source;
	}

	/** The "no current item" sentinel. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Played from a web address rather than from the app's files. */
	public boolean isRemote() {
		return source != Source.ASSET;
	}

	/** A remote file, which can be kept for offline use; a live stream cannot. */
	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	public boolean isSameTrack(AudioItem other) {
		return isSameTrack(this, other);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.source == b.source && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
