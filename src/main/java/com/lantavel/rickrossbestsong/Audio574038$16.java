package com.lantavel.rickrossbestsong;

/**
 * track load listener implementation (for a specific itemP)
 *
 */
final class TrackLoadListenerImpl implements TrackLoader.Listener {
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
    public final void onLoaded(final LoadedTrack li) {
        Audio574038.access$3300(This, itemP, li);
    }

    /** keeps the message for the codes -3 and -1 */
    @Override
    public final void onStatus(final String loadError, final int pC) {
        // Other codes are ignored, and loadMessage keeps its previous value.
        if (pC == -3 || pC == -1) {
            This.loadMessage = loadError;
        }
    }
}
