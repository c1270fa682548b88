package com.lantavel.rickrossbestsong;

/**
 * Shows the info dialog with only the item's title and URL. The other fields are blanked, as when
 * no track info comes back.
 */
final class Audio574146$18 implements Runnable
{

	Audio574146$18(Audio574146 audio574146, AudioItem audioitem)
	{
		this$0 = audio574146;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio574146.access$5300(this$0);
		Audio574146.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		Audio574146.access$5100(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}

	final Audio574146 this$0;
	final AudioItem item;
}
