/*
 * Receives track info for one audio item, copies it into the owning activity's track-info fields,
 * and then shows dialog 2 after removing dialog 3. The title and description always come from the
 * item. Artist, album and year come from the result, or are blanked when the result is null, and
 * the shoutcast field is always cleared.
 */
package com.lantavel.rickrossbestsong;

final class Audio573395_TrackInfoCallback implements TrackInfoCallback
{

    final Audio573395 owner;
    final AudioItem item;

    Audio573395_TrackInfoCallback(Audio573395 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
