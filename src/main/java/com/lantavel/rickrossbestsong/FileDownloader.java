/*
 * Each download request is counted on the main thread and queued on one worker thread, so
 * downloads run one at a time in arrival order. A CANCEL only records a time for its URL in
 * cancelTimes, which the worker checks before and during each download. A download streams into a
 * ".part" file and renames it to TO_PATH only at the end. The worker posts jobDone back to the
 * main thread after each job, and the service stops itself when the count reaches zero.
 */
package com.lantavel.rickrossbestsong;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other. An intent without an
 * action asks for a download; CANCEL stops the downloads of FROM_URI requested before its
 * TIMESTAMP. Every reply is a local broadcast that carries the request's extras.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.lantavel.rickrossbestsong.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The main thread writes this map and the worker thread reads it, hence a concurrent map; a
	 * later CANCEL for a URL replaces the earlier time.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Counted on the main thread, where the service stops when none is left.
	private int jobs;
	private final Runnable jobDone = new Runnable() {
		@Override
		public void run() {
			// Each queued download posts this once after it returns, so the count reaches zero
			// only after the last queued download is done.
			if (--jobs == 0) {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if (url != null) {
				// Without a TIMESTAMP, the cancel covers every request for the URL made up to now;
				// requests without a TIMESTAMP default to 0 and are always covered.
				cancelTimes.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
			}
			// With nothing queued the service can end at once; otherwise jobDone ends it after the
			// last download.
			if (jobs == 0) {
				stopSelf();
			}
		} else {
			// This is counted before queuing, so a CANCEL that arrives while the job waits sees
			// jobs above zero and does not stop the service.
			jobs++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// Posting to the main handler keeps every change of jobs on the main thread.
					handler.post(jobDone);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// A request is cancelled when its time is not after the cancel's: with a cancel at 1000, a
		// request at 900 or 1000 is cancelled, and one at 1200 is not.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void reply(Intent request, String name, String errorMessage) {
		Intent i = new Intent(BROADCAST + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries every extra of the request, so receivers can tell which download it
		// answers.
		i.putExtras(request);
		if (errorMessage != null) {
			i.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void download(Intent request) {
		String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
		long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		if (url == null || toPath == null) {
			reply(request, "ERROR", "No URL or path");
			return;
		}
		if (isCancelled(url, timestamp)) {
			reply(request, "CANCELLED", null);
			return;
		}
		File file = new File(toPath);
		// An existing file counts as downloaded unless OVERWRITE is set.
		if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && file.exists()) {
			reply(request, "DOWNLOADED", null);
			return;
		}
		// The data goes to a ".part" file first, so TO_PATH only appears once the data is
		// complete.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			reply(request, "DOWNLOADING", null);
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// "Audio/MPEG; charset=x" becomes "audio/mpeg" for the comparison; a missing type
			// becomes "".
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(url, timestamp)) {
						// A break leaves a partial file, which the check after the loop deletes.
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress goes out at most about every half second.
					if (System.currentTimeMillis() - lastReport > 500) {
						lastReport = System.currentTimeMillis();
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.addCategory(Intent.CATEGORY_DEFAULT);
						progress.putExtras(request);
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if (isCancelled(url, timestamp)) {
				part.delete();
				reply(request, "CANCELLED", null);
			} else if (part.renameTo(file)) {
				reply(request, "DOWNLOADED", null);
			} else {
				throw new IOException("Cannot write " + toPath);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure removes the partial file, so no half-written ".part" remains.
			part.delete();
			reply(request, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
