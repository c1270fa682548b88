/*
 * Audio573400.newTrackInfoFailure builds it with only the screen, and the DIALOG_PROGRESS dialog
 * is removed before the toast so it does not stay open over the failure message.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast reporting failure.
 */
final class Audio573400_TrackInfoErrorRunnable implements Runnable {
    
    final Audio573400 activity;
    
    Audio573400_TrackInfoErrorRunnable(Audio573400 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {

        activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
