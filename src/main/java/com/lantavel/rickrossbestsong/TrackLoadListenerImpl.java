package com.lantavel.rickrossbestsong;

/**
 * track load listener implementation (for a specific itemP)
 *
 */
final class TrackLoadListenerImpl implements TrackLoader.TrackLoadListener {
    /**
     * Listener bound to one item, so the result is matched to the item that requested it.
     */
    final Audio574038 This;
    final AudioItem itemP;

    TrackLoadListenerImpl(Audio574038 This, AudioItem itemP) {
        this.This = This;
        this.itemP = itemP;
    }

    /** content */
    @Override
    public final void onTrackLoaded(final TrackResult li) {
        This.showTrackInfo(itemP, li);
    }

    /** keeps the message for the codes -3 and -1 */
    @Override
    public final void onTrackLoadError(final String loadError, final int pC) {
        // Other codes are ignored, and lastBadHtml keeps its previous value.
        if (pC == -3 || pC == -1) {
            This.lastBadHtml = loadError;
        }
    }
}
