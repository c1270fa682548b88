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
        Audio574038.access$5300(This);
        This.infoTitle = itemP.title;
        if (trackInfo != null) {
            This.infoArtist = trackInfo.artist;
            This.infoAlbum = trackInfo.album;
            This.infoGenre = trackInfo.genre;
        } else {
            // Without details the fields become empty strings, not null, so the dialog shows
            // blanks.
            This.infoArtist = "";
            This.infoAlbum = "";
            This.infoGenre = "";
        }
        This.infoExtra = "";
        This.infoPath = itemP.path;
        Audio574038.access$5100(This);
        // Set only after every info field is filled, just before the dialog is shown.
        This.trackInfoReady = true;
        Audio574038.access$5500(This);
        // 2: track info dialog
        This.showDialog(2);
    }
}
