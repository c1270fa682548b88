package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files. The replies carry the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so it shows a notice while it writes.
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = map != null ? "SAVED" : "ERROR";
		try {
			if (map != null) {
				map.writeTo(getFileStreamPath(fileName));
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
