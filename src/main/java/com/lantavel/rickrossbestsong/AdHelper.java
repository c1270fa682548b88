package com.lantavel.rickrossbestsong;

/**
 * What the screens hold of the audio cache service. Its StatusListener hears every change of an
 * entry's status in an AudioCacheMap.
 */
public interface AdHelper {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
