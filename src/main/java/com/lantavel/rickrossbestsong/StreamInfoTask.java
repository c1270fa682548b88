package com.lantavel.rickrossbestsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its url. */
public class StreamInfoTask extends TagInfoTask<String> {

	public StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
