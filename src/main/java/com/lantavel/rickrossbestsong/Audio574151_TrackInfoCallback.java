package com.lantavel.rickrossbestsong;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio574151_TrackInfoCallback implements TrackInfoCallback
{
    final Audio574151 this$0;
    final AudioItem item;

    Audio574151_TrackInfoCallback(final Audio574151 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.infoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings rather than staying at
        // earlier values. Title and URL always come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        // Shown only after every info field is set.
        this.this$0.showDialog(2);
    }
}
