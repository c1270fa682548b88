/*
 * Receives a TrackInfo lookup result and moves it into the activity's info fields, then replaces
 * the progress dialog with the track-info dialog.
 */
package com.lantavel.rickrossbestsong;

final class Audio574146_TrackInfoCallback implements TrackInfoCallback
{

	Audio574146_TrackInfoCallback(Audio574146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.infoTitle = item.title;
		// A null result leaves artist, album and genre as empty strings, and the title and URL
		// still come from the item.
		if(trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfoViews();
		activity.infoLoaded = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}

	final Audio574146 activity;
	final AudioItem item;
}
