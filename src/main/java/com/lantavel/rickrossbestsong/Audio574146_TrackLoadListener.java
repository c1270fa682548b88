package com.lantavel.rickrossbestsong;

/**
 * Passes the lookup results for one item back to the activity.
 */
final class Audio574146_TrackLoadListener implements TrackLoader.TrackLoadListener
{

	Audio574146_TrackLoadListener(Audio574146 audio574146, AudioItem audioitem)
	{
		this$0 = audio574146;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult loadresult)
	{
		this$0.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onTrackLoadError(String s, int i)
	{
		// Only codes -3 and -1 store the message, and a later one overwrites an earlier one.
		if(i == -3 || i == -1)
			this$0.errorMessage = s;
	}

	final Audio574146 this$0;
	final AudioItem item;
}
