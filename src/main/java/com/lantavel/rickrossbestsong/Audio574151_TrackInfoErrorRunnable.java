/*
 * Runnable that dismisses the progress dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class Audio574151_TrackInfoErrorRunnable implements Runnable
{
    final Audio574151 activity;

    Audio574151_TrackInfoErrorRunnable(final Audio574151 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
