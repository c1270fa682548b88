/*
 * Made by Audio574140.newTrackInfoFailure, run() drops the DIALOG_PROGRESS dialog and then shows a
 * long toast saying track info could not be fetched.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class Audio574140_TrackInfoErrorRunnable
implements Runnable
{
  final Audio574140 activity;

  Audio574140_TrackInfoErrorRunnable(Audio574140 activity)
  {
    this.activity = activity; 
  }

  @Override
public final void run()
  {
    this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
