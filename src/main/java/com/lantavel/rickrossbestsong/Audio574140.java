/*
 * The Audio574140_ helpers made by the factory methods write the dialog fields and set
 * showingTrackInfo, and the load listener fills lastFailedUrl for getLastFailedUrl. Here the
 * fourth detail row is a genre under heading_genre, and the last row is the item's description.
 * The current Playlist is kept by Audio574140_PlaylistManager through getCurrentPlaylist and
 * setCurrentPlaylist.
 */
package com.lantavel.rickrossbestsong;

/**
 * The Audio574140 playlist screen. Its Audio574140_ helpers answer Track info in the
 * fields below, which the info dialog shows.
 */
public class Audio574140 extends AudioListActivity {

	/** The live stream whose status page gave no status. */
	volatile String lastFailedUrl;
	String dialogTitle;
	String dialogArtist;
	String dialogAlbum;
	String dialogGenre;
	String dialogNote;
	String dialogDescription;
	/**
	 * Guards updateTrackInfoViews; it is set when the fields are filled and cleared by
	 * onTrackInfoClosed.
	 */
	boolean showingTrackInfo;

	public Audio574140() {
		super(R.string.Audio574140_activity_title, "Audio574140/playlist_5", Audio574140_PlaylistManager.getPrefix(), Audio574140_PlaylistManager.class,
				R.array.Audio574140_track_files, R.array.Audio574140_track_titles, R.array.Audio574140_track_descriptions, R.array.Audio574140_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio574140_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio574140_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getLastFailedUrl() {
		return lastFailedUrl;
	}

	@Override
	TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
		return new Audio574140_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio574140_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackOnlyInfo(AudioItem item) {
		return new Audio574140_ShowBasicTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio574140_TrackInfoErrorRunnable(this);
	}

	@Override
	void setStreamInfo(AudioItem item, String title, String status) {
		dialogTitle = title;
		dialogArtist = "";
		dialogAlbum = "";
		dialogGenre = "";
		// Streams get blank artist, album and genre, and the status text goes in dialogNote, which
		// the track helpers leave empty.
		dialogNote = status;
		dialogDescription = item.description;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		if (showingTrackInfo) {
			fillTrackInfoViews(dialogTitle, dialogArtist, dialogAlbum, R.string.heading_genre, dialogGenre, dialogNote,
					R.string.heading_description, dialogDescription);
		}
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}
}
