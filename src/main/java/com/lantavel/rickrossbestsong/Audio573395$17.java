package com.lantavel.rickrossbestsong;

final class Audio573395$17 implements TrackInfoCallback
{

    final Audio573395 owner;
    final AudioItem item;

    Audio573395$17(Audio573395 outer, AudioItem audioItem)
    {
        owner = outer;
        item = audioItem;
    }

    /**
     * Closes dialog 3, fills the owner's track info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio573395.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year; title and description always come from
        // the item.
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
        // The shoutcast field is always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio573395.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio573395.access$5500(owner);
        owner.showDialog(2);
    }
}
