/*
 * Listener that passes a loaded track result to the activity's showTrackInfo together with its
 * item. On a load error it records the failing URL for two status-page error codes only.
 */
package com.lantavel.rickrossbestsong;

final class Audio574151_TrackLoadListener implements TrackLoader.TrackLoadListener
{
    final Audio574151 activity;
    final AudioItem item;

    Audio574151_TrackLoadListener(final Audio574151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult result) {
        // The item captured at construction goes with the result, so the activity knows which
        // track the result belongs to.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackLoadError(final String url, final int errorCode) {
        // Only these two codes store the url as lastFailedUrl. All other codes are ignored.
        if (errorCode == TrackLoader.ERROR_NO_STATUS_PAGE || errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE) {
            this.activity.lastFailedUrl = url;
        }
    }
}
