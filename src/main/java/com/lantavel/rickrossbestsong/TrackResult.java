package com.lantavel.rickrossbestsong;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is the one result that says
 * nothing was read; the screens compare against it by reference.
 */
public class TrackResult {

	private static final TrackResult EMPTY = new TrackResult();

	/** 0 when the stream's source is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String title = "";

	public static TrackResult empty() {
		return EMPTY;
	}

	/** The song the stream is playing, "" when unknown. */
	public String getTitle() {
		return title;
	}
}
