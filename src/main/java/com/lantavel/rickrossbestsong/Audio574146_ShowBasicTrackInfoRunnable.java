/*
 * Shows the track-info dialog with only the item's title and URL, after closing the progress
 * dialog. Artist, album, genre and comment are set to empty strings.
 */
package com.lantavel.rickrossbestsong;

final class Audio574146_ShowBasicTrackInfoRunnable implements Runnable
{

	Audio574146_ShowBasicTrackInfoRunnable(Audio574146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfoViews();
		// infoLoaded is set only after the views are updated.
		activity.infoLoaded = true;
		activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}

	final Audio574146 activity;
	final AudioItem item;
}
