package com.lantavel.rickrossbestsong;

/**
 * One entry of the audio cache index: the local file name of a remote track, whether that file
 * is completely downloaded, the entry's status and the playback position kept for it.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public boolean downloaded;
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
