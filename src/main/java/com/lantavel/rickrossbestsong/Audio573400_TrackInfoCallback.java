/*
 * Callback that, on receiving track info, removes the progress dialog and shows the track-info
 * dialog. The dialog holds the item's title and description plus artist, album and year from the
 * result.
 */
package com.lantavel.rickrossbestsong;

final class Audio573400_TrackInfoCallback implements TrackInfoCallback {
    
    final Audio573400 activity;
    
    final AudioItem item;
    
    Audio573400_TrackInfoCallback(Audio573400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after updateTrackInfoViews, just before showDialog.
        activity.prepareTrackInfoDialog();
        activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }
}
