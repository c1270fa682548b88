package com.lantavel.rickrossbestsong;

/** fills in the track info and shows its dialog */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
    /**
     * Fills the info fields, then replaces the loading dialog with the info dialog.
     */
    final Audio574038 This;
    final AudioItem itemP;

    TrackInfoCallbackImpl(Audio574038 This, AudioItem itemP) {
        this.This = This;
        this.itemP = itemP;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // 3: loading dialog
        This.removeDialog(3);
        This.clearTrackInfo();
        This.trackInfoTitle = itemP.title;
        if (trackInfo != null) {
            This.trackInfoArtist = trackInfo.artist;
            This.trackInfoAlbum = trackInfo.album;
            This.trackInfoYear = trackInfo.year;
        } else {
            // Without details the fields become empty strings, not null, so the dialog shows
            // blanks.
            This.trackInfoArtist = "";
            This.trackInfoAlbum = "";
            This.trackInfoYear = "";
        }
        This.trackInfoShoutcast = "";
        This.trackInfoDescription = itemP.description;
        This.updateTrackInfoViews();
        // Set only after every info field is filled, just before the dialog is shown.
        This.showingTrackInfo = true;
        This.prepareTrackInfoDialog();
        // 2: track info dialog
        This.showDialog(2);
    }
}
