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
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
