/*
 * The Audio574146_ helpers from the factory methods write the info fields and infoLoaded, and the
 * load listener sets lastFailedUrl, which getLastFailedUrl returns. Unlike the year-based screens,
 * the detail rows show a genre, and the last row shows the item's URL under heading_url rather
 * than a description. Its Playlist is read and written through getSharedPlaylist and
 * setSharedPlaylist on Audio574146_PlaylistManager.
 */
package com.lantavel.rickrossbestsong;

/**
 * The Audio574146 playlist screen. Its Audio574146_ helpers answer Track info in the
 * fields below, which the info dialog shows.
 */
public class Audio574146 extends AudioListActivity {

	/** The live stream whose status page gave no status. */
	volatile String lastFailedUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	/**
	 * updateTrackInfoViews fills the dialog only while this is true, and onTrackInfoClosed clears
	 * it.
	 */
	boolean infoLoaded;

	public Audio574146() {
		super(R.string.Audio574146_activity_title, "Audio574146/playlist_6", Audio574146_PlaylistManager.getPrefix(), Audio574146_PlaylistManager.class,
				R.array.Audio574146_track_files, R.array.Audio574146_track_titles, R.array.Audio574146_track_descriptions, R.array.Audio574146_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio574146_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio574146_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	String getLastFailedUrl() {
		return lastFailedUrl;
	}

	@Override
	TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
		return new Audio574146_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio574146_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackOnlyInfo(AudioItem item) {
		return new Audio574146_ShowBasicTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio574146_TrackInfoErrorRunnable(this);
	}

	@Override
	void setStreamInfo(AudioItem item, String title, String status) {
		infoTitle = title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = status;
		// For a stream, the status text goes in infoComment and the last row keeps the item's url.
		infoUrl = item.url;
		infoLoaded = true;
	}

	@Override
	void updateTrackInfoViews() {
		if (infoLoaded) {
			fillTrackInfoViews(infoTitle, infoArtist, infoAlbum, R.string.heading_genre, infoGenre, infoComment,
					R.string.heading_url, infoUrl);
		}
	}

	@Override
	void onTrackInfoClosed() {
		infoLoaded = false;
	}
}
