package com.lantavel.rickrossbestsong;

/**
 * Load listener bound to one item. Errors may record the failing URL on the activity, and
 * successful loads are handed to showTrackInfo.
 */
final class Audio573400_TrackLoadListener implements TrackLoader.TrackLoadListener {
    
    final Audio573400 activity;
    
    final AudioItem item;
    
    Audio573400_TrackLoadListener(Audio573400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoadError(String url, int errorCode) {
        // Only these two error codes store the URL in lastFailedUrl. Any other error code is dropped
        // here.
        if(errorCode == TrackLoader.ERROR_NO_STATUS_PAGE || errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE)
            activity.lastFailedUrl = url;
    }
    
    @Override
    public final void onTrackLoaded(TrackResult result) {
        activity.showTrackInfo(item, result);
    }
}
