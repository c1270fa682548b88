/*
 * Removes dialog 3 from the owning activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class Audio573395_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio573395 owner;

    Audio573395_TrackInfoErrorRunnable(Audio573395 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
