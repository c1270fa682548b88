package com.lantavel.rickrossbestsong;

/**
 * Listener bound to one AudioItem. Results are forwarded with that item to the enclosing instance.
 */
final class Audio574151_TrackLoadListener implements TrackLoader.TrackLoadListener
{
    final Audio574151 this$0;
    final AudioItem item;

    Audio574151_TrackLoadListener(final Audio574151 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult loadResult) {
        this.this$0.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onTrackLoadError(final String message, final int code) {
        // Only codes -3 and -1 store the message as errorMessage. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
