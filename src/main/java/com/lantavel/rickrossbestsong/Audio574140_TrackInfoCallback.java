/*
 * Receives looked-up track info and shows it in the activity's track-info dialog, taking the title
 * and description from the item and the artist, album and genre from the result.
 */
package com.lantavel.rickrossbestsong;

final class Audio574140_TrackInfoCallback
implements TrackInfoCallback
{
  final AudioItem item;
  final Audio574140 activity;

  Audio574140_TrackInfoCallback(Audio574140 activity, AudioItem item)
  {
    this.activity = activity; this.item = item;
  }

  @Override
public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
    this.activity.clearTrackInfo();
    this.activity.dialogTitle = this.item.title;
    // A null result leaves those three fields empty; prepareTrackInfoDialog runs only after every
    // field is set.
    if (trackInfo != null)
    {
      this.activity.dialogArtist = trackInfo.artist;
      this.activity.dialogAlbum = trackInfo.album;
      this.activity.dialogGenre = trackInfo.genre;
    }
    else
    {
      this.activity.dialogArtist = "";
      this.activity.dialogAlbum = "";
      this.activity.dialogGenre = "";
    }
    this.activity.dialogNote = ""; 
    this.activity.dialogDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
  }
}
