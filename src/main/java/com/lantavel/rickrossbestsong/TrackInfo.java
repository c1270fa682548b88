package com.lantavel.rickrossbestsong;

/** The tags of a track's file; a tag the file lacks is null. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;
}
