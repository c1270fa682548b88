package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY, downloaded to PATH, as downloaded in the cache index file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and writes that file. The replies
 * carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.KEY");
		String path = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.PATH");
		String result;
		try {
			File file = getFileStreamPath(fileName);
			// A map registered under the name holds the newest entries; else the file is read.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				map = file.isFile() ? AudioCacheMap.readFrom(file)
						: new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.writeTo(file);
			result = "SAVED";
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
