package com.lantavel.rickrossbestsong;

/** shows the track info dialog without extra track details */
final class ShowBasicTrackInfoRunnable implements Runnable {
    /**
     * Used when no track details are fetched. Only title and description are filled, and the rest
     * are empty strings.
     */
    final Audio574038 owner;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(Audio574038 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        owner.removeDialog(Audio574038.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set after all fields are filled and before the dialog opens.
        owner.showingTrackInfo = true;
        // 2: track info dialog
        owner.showDialog(Audio574038.TRACK_INFO_DIALOG_ID);
    }
}
