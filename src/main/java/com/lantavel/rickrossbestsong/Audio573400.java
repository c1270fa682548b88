/*
 * The base class calls the factory methods to get helpers tied to one AudioItem. The load listener
 * stores a failing stream URL in lastFailedUrl, which getLastFailedUrl hands back. The info
 * callback and runnables write the trackInfo fields and set showingTrackInfo. updateTrackInfoViews
 * copies those fields into the dialog, and onTrackInfoClosed ends that. The current Playlist lives
 * in Audio573400_PlaylistManager and is read and written through getManagerPlaylist and
 * setManagerPlaylist.
 */
package com.lantavel.rickrossbestsong;

/**
 * The Audio573400 playlist screen. Its Audio573400_ helpers answer Track info in the
 * fields below, which the info dialog shows.
 */
public class Audio573400 extends AudioListActivity {

	/** The live stream whose status page gave no status. */
	volatile String lastFailedUrl;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from when a helper or setStreamInfo fills the fields until onTrackInfoClosed;
	 * updateTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;

	public Audio573400() {
		super(R.string.Audio573400_activity_title, "Audio573400/playlist_1", Audio573400_PlaylistManager.getPrefix(), Audio573400_PlaylistManager.class,
				R.array.Audio573400_track_files, R.array.Audio573400_track_titles, R.array.Audio573400_track_descriptions, R.array.Audio573400_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio573400_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio573400_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getLastFailedUrl() {
		return lastFailedUrl;
	}

	@Override
	TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
		return new Audio573400_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio573400_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackOnlyInfo(AudioItem item) {
		return new Audio573400_ShowBasicTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio573400_TrackInfoErrorRunnable(this);
	}

	@Override
	void setStreamInfo(AudioItem item, String title, String status) {
		trackInfoTitle = title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// A stream has no artist, album or year, so its status text goes in the shoutcast slot
		// instead.
		trackInfoShoutcast = status;
		trackInfoDescription = item.description;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		if (showingTrackInfo) {
			fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, R.string.heading_year, trackInfoYear, trackInfoShoutcast,
					R.string.heading_description, trackInfoDescription);
		}
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}
}
