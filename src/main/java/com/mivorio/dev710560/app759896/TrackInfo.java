/*
 * Holds the six tag strings of one track. The Builder collects them through chained setters, and
 * build copies them into final fields, so a built TrackInfo does not change when the same Builder
 * is reused.
 */
package com.mivorio.dev710560.app759896;

/**
 * Tags of one track file (a tag the file lacks is null), made with the Builder.
 */
public final class TrackInfo {

	/**
	 * Every field is set to the empty string, not null, so readers of the empty result need no
	 * null checks.
	 */
	private static final TrackInfo EMPTY = new Builder().title("").artist("").album("").year("")
			.duration("").genre("").build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	private TrackInfo(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/** The result when no tags could be read; one shared instance. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder artist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder album(String album) {
			this.album = album;
			return this;
		}

		public Builder year(String year) {
			this.year = year;
			return this;
		}

		public Builder duration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder genre(String genre) {
			this.genre = genre;
			return this;
		}

		/**
		 * Each call makes a new instance from the Builder's current values.
		 */
		public TrackInfo build() {
			return new TrackInfo(this);
		}
	}
}
