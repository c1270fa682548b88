/*
 * Built with one screen and one item, run() clears the screen's track info and prepares the
 * dialog, then writes the six fields before refreshing the views. Unlike
 * Audio573395_TrackInfoCallback, it calls prepareTrackInfoDialog before the fields are set, and it
 * sets showingTrackInfo only just before showDialog(2).
 */
package com.lantavel.rickrossbestsong;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * all blanked.
 */
final class Audio573395_ShowBasicTrackInfoRunnable
    implements Runnable
{

    final Audio573395 owner;
    final AudioItem item;

    Audio573395_ShowBasicTrackInfoRunnable(Audio573395 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
