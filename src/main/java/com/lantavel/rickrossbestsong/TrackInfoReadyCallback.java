/*
 * When track info arrives, replaces the progress dialog with the track-info dialog. It fills title
 * and description from the item and artist, album and year from the info, and sets the Shoutcast
 * field empty.
 */
package com.lantavel.rickrossbestsong;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final Audio574148 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio574148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the info dialog is shown.
		activity.removeDialog(Audio574148.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// A null info leaves artist, album and year as empty strings, so the dialog shows only
		// title and description.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		
		activity.showDialog(Audio574148.DIALOG_TRACK_INFO);
	}

}
