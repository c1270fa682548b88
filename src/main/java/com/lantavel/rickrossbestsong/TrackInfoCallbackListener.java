/*
 * Receives track info for one AudioItem and shows it in the owner's track-info dialog in place of
 * the progress dialog; a null result still opens the dialog, with title and description from the
 * item and empty artist, album and year.
 */
package com.lantavel.rickrossbestsong;

final class TrackInfoCallbackListener implements TrackInfoCallback {

	final Audio574137 owner;
	final AudioItem item;
	
	TrackInfoCallbackListener(Audio574137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: track info loading, dialog 2: track info
		owner.removeDialog(Audio574137.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio574137.DIALOG_TRACK_INFO);
	}

}
