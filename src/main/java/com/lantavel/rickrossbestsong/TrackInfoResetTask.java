/*
 * Opens the track-info dialog for one AudioItem with only its title and description, clearing the
 * other fields after closing the progress dialog; it touches dialogs and views, so it must run on
 * the UI thread.
 */
package com.lantavel.rickrossbestsong;

final class TrackInfoResetTask implements Runnable {

	final Audio574137 owner;
	final AudioItem item;
	
	TrackInfoResetTask(Audio574137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: track info loading, dialog 2: track info
		owner.removeDialog(Audio574137.DIALOG_TRACK_INFO_PROGRESS);
		this.owner.clearTrackInfo();
		// Unlike TrackInfoCallbackListener, the dialog is prepared here before the fields are
		// filled in.
		this.owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio574137.DIALOG_TRACK_INFO);
	}

}
