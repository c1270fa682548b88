/*
 * Exercises AudioCacheService without a screen: tests start it by intent, and
 * startRequestedService then plays the system's part, pulling each requested start from the shadow
 * application and running it through one ServiceController per class name. A LocalBroadcastManager
 * receiver registered in setUp collects cache and loader broadcasts into a list that await scans
 * and consumes. The cases cover download and a repeat download, a refused HTML answer, delete,
 * saving an index and loading it into a new service, and a download finishing after another index
 * was opened. Files come from a StandInServer started and stopped around each test.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import com.lantavel.rickrossbestsong.standin.StandInServer;

/** The audio cache: AudioCacheService driven by its intents, its downloader, loader and saver started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for every action, broadcast and extra name, built as P plus "AudioCache.action.",
	 * "AudioCache.broadcast." or "extra." and the name.
	 */
	private static final String P = "com.lantavel.rickrossbestsong.";

	private Application app;
	private StandInServer server;
	/**
	 * Keyed by class name, so later starts reach the same created instance, as they would a
	 * running service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Incremented for each start, so every startCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		// Intent categories must all appear in the filter to match, so broadcasts carrying the
		// default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The value may be null, as the START and SAVE_CACHE intents pass it.
	 */
	private static Intent cacheIntent(String action, String extra, String value) {
		Intent i = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		i.putExtra(P + "extra." + extra, value);
		return i;
	}

	/** Starts the next service that has been asked for, as Android would; false when none was. */
	@SuppressWarnings("unchecked")
	private boolean startRequestedService() throws Exception {
		// Consumes one pending start; the class comes from the intent's component name.
		Intent next = shadowOf(app).getNextStartedService();
		if (next == null)
			return false;
		String name = next.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
			services.put(name, controller);
		}
		// Each start, the first included, goes to startCommand with its own intent and id.
		controller.withIntent(next).startCommand(0, ++startId);
		return true;
	}

	/** Runs the main looper and the services asked for until a broadcast of the action arrives. */
	private Intent await(String action) throws Exception {
		// A wall-clock limit of ten seconds, since downloads run outside the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent b : broadcasts) {
				if (b.getAction().equals(action)) {
					// Removing during the loop is followed at once by return, so the iteration
					// never continues after the change.
					broadcasts.remove(b);
					return b;
				}
			}
			// At most one requested service is started per round; the short sleep happens only
			// when none was pending, letting other threads work.
			if (!startRequestedService()) {
				Thread.sleep(10);
			}
		}
		// fail throws, so the return below is never reached.
		fail("no " + action);
		return null;
	}

	/**
	 * Only usable once a start of AudioCacheService has run through startRequestedService; before
	 * that the map has no entry.
	 */
	private AudioCacheService cacheService() {
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	private Intent download(String url) throws Exception {
		app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url));
		return await(P + "AudioCache.broadcast.DOWNLOADED");
	}

	@Test
	public void downloadStoresTheFileOnceAndMarksItsEntry() throws Exception {
		String url = server.url("/audio/song.wav");
		Intent done = download(url);
		String path = done.getStringExtra(P + "extra.TO_PATH");
		try (InputStream served = new URL(url).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
		}
		AudioCacheService service = cacheService();
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		assertEquals(path, service.getFilePath(url));
		// After a finished download the service is out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url));
		assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// A download that does not start leaves the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		String url = server.url("/7.html");
		app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url));
		// The service's own index file, not found on a first start, may be reported first.
		Intent error;
		do {
			error = await(P + "AudioCache.broadcast.ERROR");
		} while ("".equals(error.getStringExtra(P + "extra.FILE")));
		// The error names the URL and mentions text/html; the entry is marked ERROR, not cached,
		// and no file is left at its path.
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		AudioCacheService service = cacheService();
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsItsEntry() throws Exception {
		String url = server.url("/audio/song.wav");
		String path = download(url).getStringExtra(P + "extra.TO_PATH");
		app.startService(cacheIntent("DELETE", "FROM_URI", url));
		// Delete reports the same path, removes the file and resets the entry to READY.
		assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		AudioCacheService service = cacheService();
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
	}

	@Test
	public void savedIndexIsLoadedByANewService() throws Exception {
		String url = server.url("/audio/song.wav");
		String path = download(url).getStringExtra(P + "extra.TO_PATH");
		// A screen connects and opens the shared index: what was cached before stays.
		ServiceBinder<?> binder = (ServiceBinder<?>) cacheService().onBind(new Intent(app, AudioCacheService.class));
		((AudioCacheService) binder.serviceRef.get()).openCache("test_cache.dat");
		await(P + "AudioCache.broadcast.ERROR"); // no index file yet
		// Opening the index keeps what was cached before it was opened.
		assertTrue(cacheService().isCached(url));
		// With no file name, SAVE_CACHE saves the index that is open, reported as test_cache.dat.
		app.startService(cacheIntent("SAVE_CACHE", "FILENAME", null));
		assertEquals("test_cache.dat", await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// A new process: a new service and no map in memory.
		services.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerCache("test_cache.dat", null);
		app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "test_cache.dat"));
		await(P + "AudioCacheLoader.broadcast.LOADED");
		AudioCacheService service = cacheService();
		// Loading alone does not make the index current; only openCache does.
		assertFalse(service.isCached(url));
		service.openCache("test_cache.dat");
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		assertEquals(path, service.getFilePath(url));
	}

	@Test
	public void aDownloadForAnIndexNoLongerCurrentIsRecordedInThatIndex() throws Exception {
		String url = server.url("/audio/other.wav");
		// START with no file name just gets the service created, so cacheService has an instance
		// to use.
		app.startService(cacheIntent("START", "FILENAME", null));
		startRequestedService();
		AudioCacheService service = cacheService();
		service.openCache("first_cache.dat");
		service.downloadFile(url);
		// The second index is opened while the download is still under way, so it finishes with a
		// different index current.
		service.openCache("second_cache.dat");
		String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		// The current index has no entry for the URL, yet the first index read back from its file
		// records it as cached at the downloaded path.
		assertFalse(service.hasItem(url));
		AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first_cache.dat"));
		assertTrue(first.isCached(url));
		assertEquals(path, first.getFilePath(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
