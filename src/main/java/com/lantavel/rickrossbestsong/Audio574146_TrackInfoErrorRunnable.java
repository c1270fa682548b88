/*
 * Closes the progress dialog and shows a long toast saying that track info could not be obtained.
 */
package com.lantavel.rickrossbestsong;

import android.widget.Toast;

final class Audio574146_TrackInfoErrorRunnable implements Runnable
{

	Audio574146_TrackInfoErrorRunnable(Audio574146 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(AudioListActivity.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio574146 activity;
}
