/*
 * Closes the owner's track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

/** track info error Runnable */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio574038 owner;

    TrackInfoErrorRunnable(Audio574038 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        owner.removeDialog(Audio574038.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
