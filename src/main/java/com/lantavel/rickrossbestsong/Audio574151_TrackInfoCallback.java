/*
 * Callback that fills the track-info dialog from fetched TrackInfo and shows it, replacing the
 * progress dialog and always using the item's own title and URL.
 */
package com.lantavel.rickrossbestsong;

final class Audio574151_TrackInfoCallback implements TrackInfoCallback
{
    final Audio574151 activity;
    final AudioItem item;

    Audio574151_TrackInfoCallback(final Audio574151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
        this.activity.clearTrackInfo();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo falls back to empty strings, so the dialog still opens with the title
        // and URL.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Prepared after showingTrackInfo is set and the views are updated, just before the dialog
        // is shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }
}
