package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio574148 activity;
	TrackInfoFailedRunnable(Audio574148 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dismisses the progress dialog and shows a long toast in its place.
		activity.removeDialog(Audio574148.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
