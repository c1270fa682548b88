package com.lantavel.rickrossbestsong;

/**
 * Passes the lookup results for one item back to the activity.
 */
final class Audio574146_TrackLoadListener implements TrackLoader.TrackLoadListener
{

	Audio574146_TrackLoadListener(Audio574146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackLoadError(String url, int errorCode)
	{
		// Only these two codes store the url, and a later one overwrites an earlier one.
		if(errorCode == TrackLoader.ERROR_NO_STATUS_PAGE || errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE)
			activity.lastFailedUrl = url;
	}

	final Audio574146 activity;
	final AudioItem item;
}
