/*
 * Runnable that removes the progress dialog and shows the track-info dialog with only the item's
 * title and description, setting artist, album, year and shoutcast to empty strings.
 * prepareTrackInfoDialog runs before the fields are filled. updateTrackInfoViews, the
 * showingTrackInfo flag and showDialog follow in that order.
 */
package com.lantavel.rickrossbestsong;

final class Audio573400_ShowBasicTrackInfoRunnable implements Runnable {
    
    final Audio573400 activity;
    
    final AudioItem item;
    
    Audio573400_ShowBasicTrackInfoRunnable(Audio573400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {

        activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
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
        activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }
}
