package com.lantavel.rickrossbestsong;

/** shows the track info dialog without extra track details */
final class ShowTrackInfoRunnable implements Runnable {
    /**
     * Used when no track details are fetched. Only title and path are filled, and the rest are
     * empty strings.
     */
    final Audio574038 This;
    final AudioItem itemP;

    ShowTrackInfoRunnable(Audio574038 This, AudioItem itemP) {
        this.This = This;
        this.itemP = itemP;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        This.removeDialog(3);
        Audio574038.access$5300(This);
        Audio574038.access$5500(This);
        This.infoTitle = itemP.title;
        This.infoArtist = "";
        This.infoAlbum = "";
        This.infoGenre = "";
        This.infoExtra = "";
        This.infoPath = itemP.path;
        Audio574038.access$5100(This);
        // Set after all fields are filled and before the dialog opens.
        This.trackInfoReady = true;
        // 2: track info dialog
        This.showDialog(2);
    }
}
