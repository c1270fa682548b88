package com.lantavel.rickrossbestsong;

/**
 * Fills the info fields from fetched track info, then shows dialog 2.
 */
final class Audio574146_TrackInfoCallback implements TrackInfoCallback
{

	Audio574146_TrackInfoCallback(Audio574146 activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.infoTitle = item.title;
		// Without track info, artist, album and genre are blanked so values from an earlier item
		// don't show.
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.updateTrackInfoViews();
		this$0.infoLoaded = true;
		this$0.prepareTrackInfoDialog();
		// Every field is set before the dialog is shown.
		this$0.showDialog(2);
	}

	final Audio574146 this$0;
	final AudioItem item;
}
