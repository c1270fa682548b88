package com.lantavel.rickrossbestsong;

/** shows the track info dialog without extra track details */
final class ShowBasicTrackInfoRunnable implements Runnable {
    /**
     * Used when no track details are fetched. Only title and description are filled, and the rest
     * are empty strings.
     */
    final Audio574038 This;
    final AudioItem itemP;

    ShowBasicTrackInfoRunnable(Audio574038 This, AudioItem itemP) {
        this.This = This;
        this.itemP = itemP;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        This.removeDialog(3);
        This.clearTrackInfo();
        This.prepareTrackInfoDialog();
        This.trackInfoTitle = itemP.title;
        This.trackInfoArtist = "";
        This.trackInfoAlbum = "";
        This.trackInfoYear = "";
        This.trackInfoShoutcast = "";
        This.trackInfoDescription = itemP.description;
        This.updateTrackInfoViews();
        // Set after all fields are filled and before the dialog opens.
        This.showingTrackInfo = true;
        // 2: track info dialog
        This.showDialog(2);
    }
}
