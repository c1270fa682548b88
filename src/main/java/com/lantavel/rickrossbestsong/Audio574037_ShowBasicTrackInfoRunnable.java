/*
 * Runnable that removes the get-track-info dialog and shows the track-info dialog with only the
 * item's title and description, leaving the other fields as empty strings. prepareTrackInfoDialog
 * runs before the fields are filled. updateTrackInfoViews, the showingTrackInfo flag and
 * showDialog come after.
 */
package com.lantavel.rickrossbestsong;

final class Audio574037_ShowBasicTrackInfoRunnable implements Runnable {
    
    final Audio574037 activity;
    
    final AudioItem item;
    
    Audio574037_ShowBasicTrackInfoRunnable(Audio574037 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {

        activity.removeDialog(Audio574037.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio574037.DIALOG_TRACK_INFO);
    }
}
