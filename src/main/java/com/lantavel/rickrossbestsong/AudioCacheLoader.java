package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache index file FILENAME from the app's files and registers its map with
 * AudioCacheService before it answers LOADED. The replies carry the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
		String result;
		try {
			File file = getFileStreamPath(fileName);
			if (file.isFile()) {
				AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file));
				result = "LOADED";
			} else {
				result = "FILE_NOT_FOUND";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
