/*
 * Holds either file tags or stream statistics in one mutable object. parse builds the stream form,
 * while none() returns one shared instance that every failure path hands back.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * What a track-info lookup found: the ID3 tags of a file, or the Shoutcast statistics of a live
 * stream.
 */
public class TrackMetadata {
	private static final TrackMetadata NONE = new TrackMetadata();

	public String title;
	public String artist;
	public String album;
	public String year;

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private String streamTitle = "";

	/** The sentinel for "nothing found"; callers compare with ==. */
	public static TrackMetadata none() {
		return NONE;
	}

	/**
	 * Reads a Shoutcast 7.html body, "current listeners,status,peak,max,unique,bitrate,song title"
	 * inside html tags. The song title may itself hold commas. Anything else gives none().
	 */
	public static TrackMetadata parse(String html) {
		if (html == null) {
			return NONE;
		}
		// Tags are stripped first, then a limit of 7 keeps later commas in the last field:
		// "12,1,40,100,30,128,A - B, Live" gives the title "A - B, Live".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A body with no commas, such as "Not found", is a single field and gives none().
		if (fields.length < 7) {
			return NONE;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return NONE;
		}
		// The tag fields stay null in a parsed stream result, and a trailing comma gives an empty
		// title.
		metadata.streamTitle = fields[6].trim();
		return metadata;
	}

	/** The song now on the stream; "" when there is none. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
