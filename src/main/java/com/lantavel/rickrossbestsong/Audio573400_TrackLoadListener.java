package com.lantavel.rickrossbestsong;

/**
 * Load listener bound to one item. Errors may record the failing URL on the activity, and
 * successful loads are handed to showTrackInfo.
 */
final class Audio573400_TrackLoadListener implements com.lantavel.rickrossbestsong.TrackLoader.TrackLoadListener {
    
    final Audio573400 activity;
    
    final com.lantavel.rickrossbestsong.AudioItem item;
    
    Audio573400_TrackLoadListener(Audio573400 activity, com.lantavel.rickrossbestsong.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoadError(java.lang.String url, int result) {
        // Only result codes -3 and -1 store the URL in lastUrl. Any other error code is dropped
        // here.
        if(result == -3 || result == -1)
            activity.lastUrl = url;
    }
    
    @Override
    public final void onTrackLoaded(com.lantavel.rickrossbestsong.TrackResult result) {
        activity.showTrackInfo(item, result);
    }
}
