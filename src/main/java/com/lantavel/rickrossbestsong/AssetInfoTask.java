package com.lantavel.rickrossbestsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		finally {
			file.close();
		}
	}
}
