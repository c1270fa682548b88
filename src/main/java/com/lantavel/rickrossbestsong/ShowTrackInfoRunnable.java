/*
 * Fills the activity's track-info fields from the item alone, with title and description set and
 * artist, album, year and Shoutcast set empty, then replaces the progress dialog with the
 * track-info dialog.
 */
package com.lantavel.rickrossbestsong;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio574148 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio574148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio574148.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio574148.DIALOG_TRACK_INFO);
	}

}
