/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info message as a long
 * toast; must run on the UI thread.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {

	final Audio574137 owner;
	
	TrackInfoUnavailableTask(Audio574137 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3: track info loading
		owner.removeDialog(Audio574137.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
