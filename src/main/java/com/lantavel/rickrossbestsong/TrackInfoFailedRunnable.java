package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio574148 activity;
	TrackInfoFailedRunnable(Audio574148 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in its place.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
