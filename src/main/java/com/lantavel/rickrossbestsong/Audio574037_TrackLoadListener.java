/*
 * Listener that routes track-load results back to the Audio574037 activity. A loaded result goes
 * to showTrackInfo along with the item captured at construction.
 */
package com.lantavel.rickrossbestsong;

final class Audio574037_TrackLoadListener implements TrackLoader.TrackLoadListener {
    
    final Audio574037 activity;
    
    final AudioItem item;
    
    Audio574037_TrackLoadListener(Audio574037 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoadError(String url, int errorCode) {
        // Only the no-status-page and not-a-status-page codes record the URL in lastUrl; any other
        // error code is ignored.
        if(errorCode == TrackLoader.ERROR_NO_STATUS_PAGE || errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE)
            activity.lastUrl = url;
    }
    
    @Override
    public final void onTrackLoaded(TrackResult result) {
        activity.showTrackInfo(item, result);
    }
}
