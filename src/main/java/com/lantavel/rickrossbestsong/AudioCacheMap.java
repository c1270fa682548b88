package com.lantavel.rickrossbestsong;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index, keyed by download URL. Past its capacity the oldest entries are dropped;
 * the files of those that were downloaded are deleted and each result goes to the delete listener.
 * Every change of an entry's status goes to the status listener. The methods may be called from
 * any thread.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	// Stands for "no map yet"; nothing is ever stored in it.
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public AdHelper.StatusListener statusListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// The app's own folder on the external storage, where no permission is needed.
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	// The entry's file in the cache folder, or "" while it has no file name.
	public synchronized String getFilePath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	// Where a download of the entry goes: its file, or a new one when it has none yet.
	public synchronized String getDownloadPath(String key) {
		String fileName = getItem(key).fileName;
		return new File(getDirectory(), fileName.length() > 0 ? fileName : createFileName(key)).getPath();
	}

	// The URL's last path segment, made safe, after a hash of the whole URL that keeps names apart.
	public String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public void setStatus(String key, CacheItem.Status status) {
		CacheItem.Status old;
		synchronized (this) {
			CacheItem item = item(key);
			old = item.status;
			item.status = status;
		}
		AdHelper.StatusListener listener = statusListener;
		if (listener != null && old != status) {
			listener.onStatusChanged(key, status);
		}
	}

	// The other map's entries are taken over, replacing entries of the same URL.
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this)
			return;
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
			trim();
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > capacity && it.hasNext()) {
			final Map.Entry<String, CacheItem> eldest = it.next();
			it.remove();
			if (eldest.getValue().downloaded && eldest.getValue().fileName.length() > 0) {
				final String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
				new DeleteFilesTask(new DeleteFilesTask.Callback() {
					@Override
					public void onFinished(boolean success) {
						if (deleteListener != null) {
							deleteListener.onDeleted(eldest.getKey(), path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	// Written to a temporary file that then replaces the index file, so a failed write leaves
	// the old index.
	synchronized void writeTo(File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("Cannot write " + file);
		}
	}

	static AudioCacheMap readFrom(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}
}
