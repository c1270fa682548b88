/*
 * Runnable that dismisses the progress dialog and opens the track-info dialog showing only the
 * item's title and URL, with artist, album, year and comment blanked.
 */
package com.lantavel.rickrossbestsong;

final class Audio574151_ShowBasicTrackInfoRunnable implements Runnable
{
    final Audio574151 activity;
    final AudioItem item;

    Audio574151_ShowBasicTrackInfoRunnable(final Audio574151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
        this.activity.clearTrackInfo();
        // Here the dialog is prepared before the info fields are set, whereas the track-info
        // callback prepares it afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }
}
