package com.lantavel.rickrossbestsong;

/**
 * Shows the info dialog with only the item's title and URL. The other fields are blanked, as when
 * no track info comes back.
 */
final class Audio574146_ShowBasicTrackInfoRunnable implements Runnable
{

	Audio574146_ShowBasicTrackInfoRunnable(Audio574146 activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.updateTrackInfoViews();
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}

	final Audio574146 this$0;
	final AudioItem item;
}
