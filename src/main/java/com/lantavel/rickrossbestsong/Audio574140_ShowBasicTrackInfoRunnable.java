/*
 * Fills the activity's track-info dialog fields from the item alone, using its title and
 * description and leaving artist, album, genre and note empty, then shows that dialog in place of
 * the progress dialog.
 */
package com.lantavel.rickrossbestsong;

final class Audio574140_ShowBasicTrackInfoRunnable
implements Runnable
{
  final AudioItem item;
  final Audio574140 activity;

  Audio574140_ShowBasicTrackInfoRunnable(Audio574140 activity, AudioItem item)
  {
    this.activity = activity; this.item = item;
  }

  @Override
public final void run()
  {
    this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.dialogTitle = this.item.title;
    this.activity.dialogArtist = "";
    this.activity.dialogAlbum = "";
    this.activity.dialogGenre = "";
    this.activity.dialogNote = "";
    this.activity.dialogDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
  }
}
