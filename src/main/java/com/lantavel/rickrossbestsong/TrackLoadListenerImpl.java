package com.lantavel.rickrossbestsong;

/**
 * track load listener implementation (for a specific item)
 *
 */
final class TrackLoadListenerImpl implements TrackLoader.TrackLoadListener {
    /**
     * Listener bound to one item, so the result is matched to the item that requested it.
     */
    final Audio574038 owner;
    final AudioItem item;

    TrackLoadListenerImpl(Audio574038 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** content */
    @Override
    public final void onTrackLoaded(final TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    /** keeps the URL for the codes -3 and -1 */
    @Override
    public final void onTrackLoadError(final String url, final int errorCode) {
        // Other codes are ignored, and lastBadUrl keeps its previous value.
        if (errorCode == TrackLoader.ERROR_NO_STATUS_PAGE || errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE) {
            owner.lastBadUrl = url;
        }
    }
}
