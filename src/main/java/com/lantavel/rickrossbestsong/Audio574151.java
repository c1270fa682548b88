/*
 * The factory methods hand the base class Audio574151_ helpers bound to this screen and one
 * AudioItem, and setStreamInfo fills the same fields for a live stream. updateTrackInfoViews
 * passes those fields to fillTrackInfoViews with a year row under heading_year and the item's URL
 * under heading_url. lastFailedUrl is what getLastFailedUrl reports. The current Playlist is held
 * by Audio574151_PlaylistManager and passed through getCurrentPlaylist and setCurrentPlaylist.
 */
package com.lantavel.rickrossbestsong;

/**
 * The Audio574151 playlist screen. Its Audio574151_ helpers answer Track info in the
 * fields below, which the info dialog shows.
 */
public class Audio574151 extends AudioListActivity {

	/** The live stream whose status page gave no status. */
	volatile String lastFailedUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	/**
	 * While this is false, updateTrackInfoViews leaves the dialog's views untouched;
	 * onTrackInfoClosed sets it to false.
	 */
	boolean showingTrackInfo;

	public Audio574151() {
		super(R.string.Audio574151_activity_title, "Audio574151/playlist_8", Audio574151_PlaylistManager.getPrefix(), Audio574151_PlaylistManager.class,
				R.array.Audio574151_track_files, R.array.Audio574151_track_titles, R.array.Audio574151_track_descriptions, R.array.Audio574151_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio574151_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio574151_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getLastFailedUrl() {
		return lastFailedUrl;
	}

	@Override
	TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
		return new Audio574151_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio574151_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackOnlyInfo(AudioItem item) {
		return new Audio574151_ShowBasicTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio574151_TrackInfoErrorRunnable(this);
	}

	@Override
	void setStreamInfo(AudioItem item, String title, String status) {
		infoTitle = title;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		// A stream has no artist, album or year, so those are blanked and its status text fills
		// infoComment.
		infoComment = status;
		infoUrl = item.url;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		if (showingTrackInfo) {
			fillTrackInfoViews(infoTitle, infoArtist, infoAlbum, R.string.heading_year, infoYear, infoComment,
					R.string.heading_url, infoUrl);
		}
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}
}
