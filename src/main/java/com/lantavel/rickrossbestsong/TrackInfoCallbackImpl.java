/*
 * Receives fetched track info for one item, closes the progress dialog, fills the owner's
 * track-info fields from the item and the result, then refreshes the views and shows the track
 * info dialog.
 */
package com.lantavel.rickrossbestsong;

/** fills in the track info and shows its dialog */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio574038 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio574038 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // 3: loading dialog
        owner.removeDialog(Audio574038.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // 2: track info dialog
        owner.showDialog(Audio574038.TRACK_INFO_DIALOG_ID);
    }
}
