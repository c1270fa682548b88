/*
 * Keeps the download state of audio URLs in an in-memory AudioCacheMap, persists it to named cache
 * files and runs the downloads, all by starting helper services and listening for their replies
 * over local broadcasts. Requests arrive as bound calls or as onStartCommand actions. They start
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, whose replies reach the
 * four receivers registered in onCreate; the receivers update currentCache and rebroadcast
 * AudioCache events. The shared state is currentCache and currentFileName, a static registry of
 * maps keyed by cache file name, and the pending URL set with its activeDownloads counter, which
 * keeps the service in the foreground while it is above zero. loadingFileName and savingFileName
 * drop duplicate loads and saves, and their names gate which loader and saver replies are acted
 * on.
 */
package com.lantavel.rickrossbestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdHelper {
	private String currentFileName = ""; // File name of the cache currently in use.
	private String queuedFileName = ""; // File to load once the pending save has finished.
	/**
	 * Static registry shared by every instance. It is created lazily by registerCache and stays
	 * null until the first registration, so each reader checks it for null first.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	//Cache//////////////////////////////////////////
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Turns a map's delete result into a DELETED or an ERROR broadcast. selectCache and
	 * mergeAndRemove attach it to each map they make current, so deletions are reported through
	 * this service.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built together with the instance; onCreate replaces it when it is null or the EMPTY map, and
	 * onDestroy sets it to null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
	/**
	 * Each status change stamps lastChangeTime, which is the value hasChangedSinceSave compares
	 * with lastSavedTime. It then broadcasts STATUS_CHANGE carrying the status name and the key,
	 * and forwards the change to externalListener when one is set.
	 */
	private AdHelper.StatusListener statusCallback = new AdHelper.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.lantavel.rickrossbestsong.extra.STATUS", status.name());
			i.putExtra("com.lantavel.rickrossbestsong.extra.FILE", key);
			broadcastManager.sendBroadcast(i);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Each call adds one to activeDownloads. Every call uses the same notification id, so repeated
	 * downloads update one foreground notification rather than adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Hands a finished download that belongs to another cache file to the updater. Here key is
	 * that cache file name and goes under AUDIO_CACHE_FILENAME, while the URL goes under KEY. It
	 * returns silently if any of the three strings is null or empty.
	 */
	private void sendSetDownloaded(String key, String fromUri, String toPath, Intent i) {
		if ((key == null || key.isEmpty()) || (fromUri == null || fromUri.isEmpty()) || (toPath == null || toPath.isEmpty()))
			return;
		Context context = getApplicationContext();
		Intent iUpdate = new Intent("com.lantavel.rickrossbestsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class);
		// Copies every extra of the downloader reply, AUTOPLAY and AUTOPLAY_INTENT included, so
		// the updater's SAVED reply can trigger autoplay; the three extras set below then override
		// the copied values.
		if(i != null) {
			iUpdate.putExtras(i.getExtras());
		}
		iUpdate.putExtra("com.lantavel.rickrossbestsong.extra.AUDIO_CACHE_FILENAME", key);
		iUpdate.putExtra("com.lantavel.rickrossbestsong.extra.KEY", fromUri);
		iUpdate.putExtra("com.lantavel.rickrossbestsong.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, iUpdate);
	}

	/**
	 * An empty or null name is ignored. A null cache removes the entry, so registerCache(name,
	 * null) unregisters that name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null)
			return;
		if (cache != null) {
			cacheMaps.put(fileName, cache);
		} else {
			cacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns null for an empty name, for an unregistered name, or while the registry has not been
	 * created.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Prefix of the per-file flag kept in the private "AudioCacheService" preferences.
	 */
	private static String kPrefNotFound = "notfound_";
	/**
	 * Stores notfound_<fileName> = true; apply writes it asynchronously. Nothing in this class
	 * clears the flag, so once marked, mergeAndDelete never requests that file again.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean(kPrefNotFound + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Runs on a MERGE_AND_DELETE LOADED reply and returns false unless a map is registered under
	 * fileName and fileName is not the current file. Example: with current file "a" holding map A,
	 * merging "b" with map B runs B.mergeFrom(A) and makes B current. It then sets registry entry
	 * "a" to B, deletes file b from disk, marks b as not found and drops registry entry "b".
	 * currentFileName stays "a".
	 */
	private boolean mergeAndRemove(String fileName) {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
			return false;
		AudioCacheMap cache = getCache(fileName);
		if (cache == null)
			return false;
		// Merge
		if (cache != null) {
			// The loaded map gets this service's listeners before it becomes current, so its later
			// changes broadcast and stamp lastChangeTime.
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusCallback;
			if (cache != currentCache && currentCache != null) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
			registerCache(currentFileName, currentCache);
		}
		// Remove
		File cacheFile = getFileStreamPath(fileName);
		String cacheFilePath = cacheFile.getAbsolutePath();
		if (cacheFile.exists()) {
			// Deletion runs in the background and its result is ignored; the registry and
			// preference updates below happen at once.
			new DeleteFilesTask(new DeleteFilesTask.Callback() {
				@Override
				public void onFinished(boolean success) {
				}
			})
					.execute(new String[]{cacheFilePath});
		}
		// Marked even when the file was already gone, so this name is not offered for merging
		// again.
		markNotFound(this, fileName);
		removeCache(fileName);
		return true;
	}

	private static void removeCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns false for an empty name or when the flag was never written.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		return (prefs != null) && prefs.getBoolean(kPrefNotFound + fileName, false);
	}

	/**
	 * When no map is registered under fileName, a new one is registered and becomes current
	 * right away, and loading from disk is started. The loader's LOADED reply then fills it.
	 * With save set, the current map's entries are merged into the selected one.
	 */
	private void selectCache(String fileName, boolean save) {
		AudioCacheMap cache = getCache(fileName);
		boolean create = false;
		// A new map is registered before loading starts, so the registry already holds an entry
		// under this name when the loader reply arrives.
		if (cache == null) {
			cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
			create = true;
			cache.statusListener = statusCallback;
			registerCache(fileName, cache);
		} else {
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusCallback;
		}
		if (save && currentCache != null && cache != currentCache) {
			cache.mergeFrom(currentCache);
		}
		currentCache = cache;
		currentFileName = fileName;
		// Only a newly created map triggers a load. startLoading also ignores the call if that
		// same file is already loading.
		if (create) {
			startLoading(currentFileName);
		}
	}

	/**
	 * Set from the TIMESTAMP of a confirmed save. It starts at 0, so any change made after
	 * creation counts as unsaved.
	 */
	private long lastSavedTime;

	private long lastChangeTime;
	/**
	 * The comparison is strict: with lastChangeTime 1000 and lastSavedTime 1000 nothing counts as
	 * changed, and a change at 1001 does.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * Saves only when something changed. startSaving also skips the request while a save of the
	 * same file is still running.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * Saves without checking for changes. The map written is always currentCache, even when
	 * fileName names another file, and startSaving registers it under that name.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}

	/**
	 * Called by openCache before it switches files, so the outgoing map stays registered under its
	 * own name and is written out.
	 */
	private void registerAndSave(){
		registerCache(currentFileName,currentCache);
		saveCache(currentFileName);
	}

	/**
	 * Strips everything up to the last '/', or up to the last '\' when there is no '/'. Example:
	 * "/data/a/song.mp3" gives "song.mp3", and "x\y/z" gives "z". Null gives "". The result is the
	 * notification text.
	 */
	private static String baseNameOf(String fileName) {
		if (fileName == null)
			return "";
		int index;
		index = fileName.lastIndexOf('/');
		if (index < 0) {
			index = fileName.lastIndexOf('\\');
		}
		if (index >= 0) {
			fileName = fileName.substring(index + 1);
		}
		return fileName;
	}
	///////////////////////////////////////////////////////////

	//Download////////////////////////////////////////////////
	private Set<String> pendingUrls;
	/**
	 * One is added per foreground start and one is subtracted per counted final reply; each
	 * decrement clamps it at 0.
	 */
	private int activeDownloads;

	/**
	 * The set ignores duplicates, so adding a URL that is already pending changes nothing.
	 */
	private void addPendingUrl(String url) {
		if(pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Sent in place of a download when the file is already on disk.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", key);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", key);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", key);
		intent.putExtra("com.lantavel.rickrossbestsong.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false for a null URL or an empty set.
	 */
	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * A single builder is built on first use and then reused. Content text and progress set by one
	 * caller remain on it for the next build. The "audio_cache" channel it posts to is created in
	 * onCreate on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	///////////////////////////////////////////////////////////////
	
	//CRUD/////////////////////////////////////////////////////////
	public final boolean downloadFile(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Sends a CANCEL only while the item is QUEUED or DOWNLOADING and changes nothing locally.
	 * Status and counters change when the downloader's CANCELLED reply arrives.
	 */
	public final void cancelDownload(String url) {
		if (currentCache == null)
			return;
		if (url == null || url.length() <= 0)
			return;
		CacheItem.Status status = currentCache.getStatus(url);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			final Intent i = new Intent("com.lantavel.rickrossbestsong.FileDownloader.action.CANCEL", null,
					getApplicationContext(),
					FileDownloader.class);
			i.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", url);
			long timestamp = System.currentTimeMillis();
			i.putExtra("com.lantavel.rickrossbestsong.extra.TIMESTAMP", timestamp);
			i.putExtra("com.lantavel.rickrossbestsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(i);
		}
	}

	/**
	 * Returns true as soon as caching is enabled and the URL is cached, before the asynchronous
	 * delete finishes. With an empty path it returns true without changing anything. If the file
	 * is already missing, the item is reset to not downloaded and READY with no DELETED broadcast.
	 * Otherwise that reset and the broadcast happen in the callback only when deletion succeeds.
	 */
	public final boolean deleteCachedFile(final String url) {
		if (currentCache == null)
			return false;
		if (url == null || url.length() <= 0 || !CachePolicy.isCacheEnabled()) {
			return false;
		}
		boolean cached = currentCache.isCached(url);
		if (!cached) {
			return false;
		}
		final String path = currentCache.getFilePath(url);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				new DeleteFilesTask(new DeleteFilesTask.Callback() {
					@Override
					public void onFinished(boolean success) {
						if (success) {
							currentCache.setDownloaded(url, false);
							currentCache.setStatus(url, CacheItem.Status.READY);
							broadcastDeleted(url, path);
						} else {
							broadcastErrorWithMessage(url, getString
									(R.string.unable_to_delete_file, path));
						}
					}
				})
						.execute(new String[]{path});
			} else {
				currentCache.setDownloaded(url, false);
				currentCache.setStatus(url, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Like the accessors below, it falls back to a neutral value when currentCache is null, which
	 * is the case after onDestroy.
	 */
	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String url) {
		if (currentCache != null) {
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String url) {
		if (currentCache != null) {
			return currentCache.hasItem(url);
		}
		return false;
	}

	public final boolean isCached(String url) {
		if (currentCache != null) {
			return currentCache.isCached(url);
		}
		return false;
	}

	public final String getFilePath(String url) {
		if (currentCache != null) {
			return currentCache.getFilePath(url);
		}
		return "";
	}

	public final String getDownloadPath(String url) {
		if (currentCache != null) {
			return currentCache.getDownloadPath(url);
		}
		return "";
	}

	public final void updateProgress(String url, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(url, progress);
		}
	}

	public final void updateProgressStatus(String url, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(url, progress, status);
		}
	}

	public final void setItemComplete(String url, boolean complete) {
		if (currentCache != null) {
			currentCache.setDownloaded(url, complete);
		}
	}

	public final void setItemStatus(String url, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(url, status);
		}
	}
	///////////////////////////////////////////////////////////////

	//LifeCycle/////////////////////////////////////////////////////
	LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent i) {

		// Each bind returns a new binder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on, and foreground notifications there need one.
		// This channel has low importance, is hidden on the lock screen and has no badge, lights
		// or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel
					("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification
					.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing or EMPTY map with a fresh one, so the accessors have a writable map
		// from the start.
		if (currentCache == null ||
				currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
		}
		currentCache.statusListener = statusCallback;
		// Each receiver is registered once and kept until onDestroy. Registration also resets the
		// matching in-flight file name, so replies left over from before are ignored.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.rickrossbestsong.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lantavel.rickrossbestsong.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lantavel.rickrossbestsong.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this instance never receives the reply
	 * to that save. The listeners are then detached from the outgoing map, which may stay in the
	 * static registry, so later changes to it stop broadcasting through this instance.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action. START and SET_ITEM do nothing. START_NOT_STICKY means the system
	 * does not restart the service with these intents after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.START")) {
		} else if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
			// A missing FILENAME falls back to the current file; if both are empty, startSaving
			// returns without doing anything.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean ifChanged = intent.getBooleanExtra("com.lantavel.rickrossbestsong.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the save runs even when nothing changed since the last
			// confirmed save.
			if (!ifChanged || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
			// Same fallback as for saving; startLoading ignores an empty name and a file that is
			// already loading.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoading(fileName);
		} else if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lantavel.rickrossbestsong.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.lantavel.rickrossbestsong.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent i) {
		// Returning true makes the system call onRebind on later binds instead of onBind.
		return true;
	}

	/**
	 * The pending check comes first, so a URL already downloading returns true without touching
	 * the cache. A cached URL whose file exists gets READY plus ALREADY_IN_CACHE unless overwrite
	 * is set. A cached URL whose file is missing goes on to a new download. With caching disabled
	 * it returns false before anything is queued.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(url)) {
			return true;
		}
		if (currentCache == null)
			return false;
		if (url == null || url.length() <= 0)
			return false;
		if (!overwrite && currentCache.isCached(url)) {
			String path = currentCache.getFilePath(url);
			File file = new File(path);
			if (file.exists()) {
				currentCache.setStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, path);
				return true;
			}
		}
		if (!CachePolicy.isCacheEnabled()) {
			return false;
		}
		// Setting QUEUED fires statusCallback, so listeners see the queued state before the
		// downloader starts.
		currentCache.setStatus(url, CacheItem.Status.QUEUED);
		File cacheDir = new File(currentCache.getDirectory());
		// Makes sure the cache directory exists before the downloader writes into it.
		cacheDir.mkdirs();
		String toPath = currentCache.createFileName(url);
		currentCache.setFileName(url, toPath);
		Intent iFileDownloader = new Intent(this, FileDownloader.class);
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", url);
		// TO_PATH is whatever getFilePath resolves for the file name just stored, not toPath
		// directly.
		String path = currentCache.getFilePath(url);
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.TO_PATH", path);
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.ACCEPT_HEADER", "audio/*");
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", autoplay);
		// Tags the job with the cache file that is current now. On the reply, the receiver
		// compares this tag with currentFileName, and a job whose file is no longer current is
		// forwarded to the updater.
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
		long timestamp = System.currentTimeMillis();
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.TIMESTAMP", timestamp);
		if (autoplayIntent != null) {
			iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
		}

		// overwrite only decides above whether an existing file is reused; the downloader always
		// receives false.
		overwrite = false;
		iFileDownloader.putExtra("com.lantavel.rickrossbestsong.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// A response of type text/html is to be rejected instead of stored as audio.
		unacceptableMimeTypes.add("text/html");
		iFileDownloader.putStringArrayListExtra("com.lantavel.rickrossbestsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Goes foreground and increments activeDownloads only for a download that starts. The
		// counter drops again on a DOWNLOADED, CANCELLED or ERROR reply, and the service leaves
		// the foreground when it reaches zero.
		Notification n = getNotificationBuilder().setContentText("").build();
		startForegroundNotification(n);
		startService(iFileDownloader);
		// The URL becomes pending only after the job is started, so the isPending check at the top
		// blocks repeated requests from then on.
		addPendingUrl(url);
		return true;
	}


	/**
	 * Routes downloader replies. A reply counts for currentCache when its tag matches
	 * currentFileName or when currentCache holds the URL. A final reply decrements activeDownloads
	 * only when the job was tagged with the current file or is pending. At zero the service saves
	 * if changed and stopForeground(true) removes the notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			String fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.AUDIO_CACHE_FILENAME");
			boolean onCurrentCache = fileName != null && fileName.equals(currentFileName);
			if ("com.lantavel.rickrossbestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (onCurrentCache || currentCache.hasItem(key)) {
						String path = i.getStringExtra("com.lantavel.rickrossbestsong.extra.TO_PATH");
						currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Adding the key here lets the later final reply find it pending, even
						// when its tag names another cache file.
						addPendingUrl(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.lantavel.rickrossbestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (onCurrentCache || currentCache.hasItem(url)) {
						String path = i.getStringExtra("com.lantavel.rickrossbestsong.extra.TO_PATH");
						currentCache.setDownloaded(url, true);
						currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
						if (i.getBooleanExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", false)) {
							// The autoplay PendingIntent is fired after the item is marked
							// downloaded; a CanceledException from an intent that was already
							// cancelled is ignored.
							PendingIntent autoplayIntent = i.getParcelableExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Computed before the removal below, since removing first would make
						// isPending false and the job would never be counted down.
						boolean counted = onCurrentCache || isPending(url);
						if(pendingUrls != null) {
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						if(counted) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// A job tagged with another cache file is always forwarded, even when
					// currentCache also held the URL and was updated above.
					if(!onCurrentCache) {
						// The download belongs to another cache file: let the updater record it there.
						String path = i.getStringExtra("com.lantavel.rickrossbestsong.extra.TO_PATH");
						sendSetDownloaded(fileName, url, path, i);
					}
				}
			}
			if ("com.lantavel.rickrossbestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (onCurrentCache || currentCache.hasItem(url)) {
						// Both byte counts default to 0 and are cast to int for the progress bar.
						// Example: total 5,000,000 and downloaded 1,250,000 show the bar a quarter
						// full.
						long downloaded = i.getLongExtra("com.lantavel.rickrossbestsong.extra.PROGRESS_BYTES", 0);
						long total = i.getLongExtra("com.lantavel.rickrossbestsong.extra.TOTAL_BYTES", 0);
						String path = i.getStringExtra("com.lantavel.rickrossbestsong.extra.TO_PATH");
						String baseName = "";
						if(path != null) {
							baseName = baseNameOf(path);
						}
						Notification n = getNotificationBuilder()
								.setContentText(baseName)
								.setProgress((int)total, (int)downloaded, false)
								.build();
						// Same id as the foreground notification, so it updates that notification
						// instead of posting a second one.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}
			if ("com.lantavel.rickrossbestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (onCurrentCache || currentCache.hasItem(url)) {
						// CANCELLED reaches listeners only through the status broadcast; no
						// separate cancel event is sent for downloads.
						currentCache.setStatus(url, CacheItem.Status.CANCELLED);
						boolean counted = (onCurrentCache || isPending(url));
						if(pendingUrls != null) {
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if(counted) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.lantavel.rickrossbestsong.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (onCurrentCache || currentCache.hasItem(url)) {
						currentCache.setStatus(url, CacheItem.Status.ERROR);
						String errorMessage = i.getStringExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE");
						// A message from the downloader is broadcast with the URL; without one, a
						// generic ERROR with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorWithMessage(url, errorMessage);
						} else {
							broadcastError();
						}
						boolean counted = onCurrentCache || isPending(url);
						if(pendingUrls != null) {
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if(counted) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Rebroadcasts the DOWNLOADING reply for the URL together with its target path.
	 */
	final void broadcastDownloading(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", key);
		i.putExtra("com.lantavel.rickrossbestsong.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	///////////////////////////////////////////////////



	//Loader/////////////////////////////
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if ("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
					return;
				boolean mergeAndDelete = i.getBooleanExtra("com.lantavel.rickrossbestsong.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// On success the merge stamps lastChangeTime, so the merged entries count as
					// unsaved and go out with the next saveCurrentCache.
					if (mergeAndRemove(fileName)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					return;
				}
				// When the registry holds a different map under this name than currentCache, that
				// map absorbs currentCache's entries and becomes current; when it is the same
				// object, nothing is merged. A LOADED reply for a file that is no longer current
				// only clears loadingFileName and sends no broadcast.
				if (fileName.equals(currentFileName)) {
					selectCache(fileName, true);
					if (fileName.equals(queuedFileName)) {
						queuedFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
				}
				if (fileName.equals(loadingFileName)) {
					loadingFileName = "";
				}
				return;
			}
			if("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				boolean mergeAndDelete = i.getBooleanExtra("com.lantavel.rickrossbestsong.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Marking the file stops mergeAndDelete from requesting it again.
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				// Reported only for the load in flight. The empty map that selectCache created
				// stays current.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if("com.lantavel.rickrossbestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				boolean mergeAndDelete = i.getBooleanExtra("com.lantavel.rickrossbestsong.extra.MERGE_AND_DELETE", false);
				// A failed merge load is not marked, so a later mergeAndDelete call requests the
				// file again.
				if (mergeAndDelete) {
					return;
				}
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or "" when there is none. startLoading drops a second request
	 * for the same name while it is set.
	 */
	private String loadingFileName;

	final void broadcastLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * FILE is set to "", so a receiver reading it gets an empty string rather than null.
	 */
	final void broadcastError(){
		Intent i = new Intent();
		i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lantavel.rickrossbestsong.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorWithMessage(String key, String message) {
		Intent i = new Intent();
		i.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE", message);
		i.putExtra("com.lantavel.rickrossbestsong.extra.FILE", key);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns for an empty name or a duplicate; otherwise it records the name before starting the
	 * loader, so replies can be matched to it.
	 */
	final void startLoading(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (fileName.equals(loadingFileName))
			return;
		Intent iLoad = new Intent(this, AudioCacheLoader.class);
		iLoad.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(iLoad);
		if (fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	// Loads another cache file so that it gets merged into the current one and then deleted.
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
			Intent iLoad = new Intent(this, AudioCacheLoader.class);
			iLoad.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
			iLoad.putExtra("com.lantavel.rickrossbestsong.extra.MERGE_AND_DELETE", true);
			startService(iLoad);
		}
	}

	/**
	 * fileName must not be null, and an empty name is ignored; reopening the current file does
	 * nothing. With no file name yet, the opened map absorbs the entries gathered so far.
	 * Otherwise the outgoing map is registered and saved under its old name, and then the switch
	 * happens without merging. Example: from "a", openCache("b") sets registry entry "a", starts
	 * saving a and selects a new map for b, which starts loading.
	 */
	public final void openCache(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}
				registerAndSave();
			}
			selectCache(fileName, false);
		}
	}

	/////////////////////////////////////

	//Saver/////////////////////////////////////////////
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			String url, path;
			if ("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.KEY");
				if (url == null || url.length() <= 0)
					return;
				path = i.getStringExtra("com.lantavel.rickrossbestsong.extra.PATH");

				if (i.getBooleanExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = i.getParcelableExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ex) {
						}
					}
				}
				boolean existedInPending = isPending(url);
				if(existedInPending) {
					if(pendingUrls != null) {
						pendingUrls.remove(url);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(url, path);
					--activeDownloads;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
					return;
				}
				broadcastDownloaded(url, path);
				return;
			}
			if ("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.KEY");
				if (url == null || url.length() <= 0)
					return;
				// Cancelled and failed updates only release the download count of a pending URL;
				// they send no broadcast of their own.
				if(!isPending(url)) {
					return;
				}
				if(pendingUrls != null) {
					pendingUrls.remove(url);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}
				--activeDownloads;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrentCache();
					stopForeground(true);
				}
				return;
			}
			if ("com.lantavel.rickrossbestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				url = i.getStringExtra("com.lantavel.rickrossbestsong.extra.KEY");
				if (url == null || url.length() <= 0)
					return;
				if(!isPending(url)) {
					return;
				}
				if(pendingUrls != null) {
					pendingUrls.remove(url);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}
				--activeDownloads;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrentCache();
					stopForeground(true);
				}
				return;
			}
		}
	}
	/**
	 * Acts only on replies for savingFileName, so replies for an earlier save, or from before this
	 * receiver was registered, are dropped. Each final reply clears savingFileName, so the next
	 * save of that file can run, and then loads any queued file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			String fileName;
			if ("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				// Marks the time the confirmed save started, so changes made while it ran still
				// count for hasChangedSinceSave().
				lastSavedTime = i.getLongExtra("com.lantavel.rickrossbestsong.extra.TIMESTAMP", lastSavedTime);
				Intent intent = new Intent();
				intent.setAction("com.lantavel.rickrossbestsong.AudioCache.broadcast.SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoading(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
			if ("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				broadcastCancelled(fileName);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoading(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
			if ("com.lantavel.rickrossbestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = i.getStringExtra("com.lantavel.rickrossbestsong.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				broadcastError();
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoading(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * At most one save per name runs at a time. A save of another name replaces this value, and
	 * the first save's reply is then dropped.
	 */
	private String savingFileName;

	/**
	 * Registers the map under fileName before the saver starts, then stamps the start time.
	 * Example: the save starts at 1000, a change comes at 1500 and SAVED arrives at 2000.
	 * lastSavedTime becomes 1000, which is below 1500, so hasChangedSinceSave stays true.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0
				|| cache == null
				|| fileName.equals(savingFileName))
			return;
		Intent iSave = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		iSave.putExtra("com.lantavel.rickrossbestsong.extra.FILENAME", fileName);
		iSave.putExtra("com.lantavel.rickrossbestsong.extra.TIMESTAMP", System.currentTimeMillis());
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, iSave);
	}
	//////////////////////////////////////////

	private AdHelper.StatusListener externalListener;
}
