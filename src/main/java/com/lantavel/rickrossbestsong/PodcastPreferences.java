package com.lantavel.rickrossbestsong;

import android.content.Context;
import android.preference.PreferenceManager;

/** The playback settings, kept in the app's default shared preferences. */
public class PodcastPreferences {

	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYBACK_TYPE", PlaybackType.STREAM.name()));
	}
}
