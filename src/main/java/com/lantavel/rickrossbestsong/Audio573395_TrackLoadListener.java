package com.lantavel.rickrossbestsong;

/**
 * Track loader listener bound to one audio item; the loaded result is handed to the owner together
 * with that item.
 */
final class Audio573395_TrackLoadListener implements TrackLoader.TrackLoadListener
{

    final Audio573395 owner;
    final AudioItem item;

    Audio573395_TrackLoadListener(Audio573395 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackLoadError(String page, int errorCode)
    {
        // Only error codes -3 and -1 record the failing page on the owner; every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastErrorPage = page;
            return;
        } else
        {
            return;
        }
    }
}
