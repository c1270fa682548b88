package com.lantavel.rickrossbestsong;

/**
 * Shows dialog 2 for the item with only its title and URL, and every other info field cleared.
 */
final class Audio574151_ShowBasicTrackInfoRunnable implements Runnable
{
    final Audio574151 this$0;
    final AudioItem item;

    Audio574151_ShowBasicTrackInfoRunnable(final Audio574151 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Called here before the fields are set, unlike the listener path.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
