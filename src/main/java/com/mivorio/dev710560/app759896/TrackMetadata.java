package com.mivorio.dev710560.app759896;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a live stream as its server reports it on the stream's /7.html page, whose body
 * reads "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public final class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final int currentListeners;
	/** 1 while a source is sending to the server, 0 otherwise. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String summary;

	private TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String summary) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.summary = summary;
	}

	/** The result when no status could be read; one shared instance, compared with ==. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song title now playing. */
	public String getSummary() {
		return summary;
	}

	/**
	 * Reads a 7.html page. A body without six numbers before the title gives empty(); the title
	 * is the rest of the body, commas included.
	 */
	public static TrackMetadata parse(String html) {
		Matcher matcher = BODY.matcher(html);
		if (!matcher.find()) return EMPTY;
		String[] fields = matcher.group(1).split(",", 7);
		if (fields.length < 7) return EMPTY;
		try {
			return new TrackMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
		} catch (NumberFormatException x) {
			return EMPTY;
		}
	}
}
