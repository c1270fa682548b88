package com.lantavel.rickrossbestsong;

import android.os.Environment;

/**
 * Whether the audio cache can be used now. Its folder (AudioCacheMap.getDirectory()) lies on the
 * external storage.
 */
public class CachePolicy {
	/**
	 * Cached files can be read: the external storage is mounted, at least read-only.
	 */
	public static boolean isCacheEnabled() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Files can be downloaded into the cache: the external storage is mounted writable.
	 */
	public static boolean isDownloadEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
