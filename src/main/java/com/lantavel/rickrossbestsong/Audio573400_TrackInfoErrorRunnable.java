package com.lantavel.rickrossbestsong;

/**
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) reporting failure.
 */
final class Audio573400_TrackInfoErrorRunnable implements Runnable {
    
    final Audio573400 activity;
    
    Audio573400_TrackInfoErrorRunnable(Audio573400 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {

        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
