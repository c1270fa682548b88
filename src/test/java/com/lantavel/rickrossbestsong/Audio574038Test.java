/*
 * Robolectric tests for the Audio574038 screen, whose playlist entry is expanded into tracks
 * served by a class-wide ScreenHarness.Server. Before each test, openScreen clears
 * Audio574038_PlaylistManager's current playlist, opens the screen through the harness and keeps
 * its RecyclerView. After each test, the screen goes through pause, stop and destroy. The private
 * trackInfo helper sets pendingTrackInfoItem before calling showDialog(3), while other tests reach
 * dialogs through the context menu. Tests poll harness.runUntil for the audio service, the cache
 * service, dialogs and system settings. One test adds a local 404 server and another a do-nothing
 * AsyncTask executor, to control what the screen's lookups see.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lantavel.rickrossbestsong.ScreenHarness.chooseFromContextMenu;
import static com.lantavel.rickrossbestsong.ScreenHarness.layOut;
import static com.lantavel.rickrossbestsong.ScreenHarness.row;
import static com.lantavel.rickrossbestsong.ScreenHarness.screenshot;
import static com.lantavel.rickrossbestsong.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio574038 screen's own jobs, started from the home screen's intent: its expanded playlist,
 * its track-info helpers, its sounds, sharing and its use of the cache service. What
 * Audio574148Test proves through the shared classes is not proved again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574038Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private ActivityController<Audio574038> controller;
	private Audio574038 screen;
	private RecyclerView list;
	private ScreenHarness harness;

	/**
	 * As a ClassRule, the server runs around the whole class, so the expanded tracks' URLs from
	 * server.url stay valid for every test.
	 */
	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		// The manager's playlist is static state that would otherwise carry over from an earlier
		// test, so it is cleared before the screen expands the entry again.
		Audio574038_PlaylistManager.setCurrentPlaylist(null);
		harness = new ScreenHarness(Audio574038_PlaylistManager.class);
		app = harness.app;
		audioService = harness.audioService;
		cache = harness.cacheService;

		controller = harness.open(Audio574038.class, 3);
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	@Test
	public void itsPlaylistEntryIsExpandedIntoTracksThatPlay() throws Exception {
		assertEquals("Intro", text(row(screen, 0), R.id.row_title));
		// Index 2 is a track expanded from the playlist entry, with its URL on the shared server.
		assertEquals(server.url("/audio/collaborations-2.wav"), audioService.getPlaylist().getItem(2).url);

		row(screen, 2).performClick();
		harness.runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(server.url("/audio/collaborations-2.wav"), audioService.getCurrentItem().url);

		layOut(screen);
		screenshot(screen.getWindow(), "target/audio574038.png");
	}

	/** Opens the track info of the item, as the context menu entry does, and waits for its dialog. */
	private View trackInfo(AudioItem item) throws InterruptedException {
		// The item is set before showDialog(3), so the lookup that the dialog starts has an item
		// to work on.
		screen.pendingTrackInfoItem = item;
		screen.showDialog(3);
		// Dialog 3 covers the wait. Once the lookup answers, an AlertDialog is showing and dialog
		// 3 is no longer held by the screen, which the next line checks.
		harness.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		// The scroll view is returned so callers can read each info field by its id.
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
		AudioItem item = audioService.getPlaylist().getItem(1);
		// The tags are registered under the item's URL with empty headers. That is the data source
		// the retriever must be given for these tags to appear.
		DataSource source = DataSource.toDataSource(item.url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Friends");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Together");

		View info = trackInfo(item);
		assertEquals(item.title, text(info, R.id.title_text));
		assertEquals("The Friends", text(info, R.id.artist_text));
		assertEquals("Together", text(info, R.id.album_text));
		// No year was registered, so the year field is hidden rather than shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("Recorded with friends.", text(info, R.id.description_text));
	}

	@Test
	public void aRotationWhileTheInfoOfABundledTrackIsAskedForKeepsTheScreen() throws Exception {
		// The lookup waits, so the screen is recreated before its answer.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		screen.pendingTrackInfoItem = audioService.getPlaylist().getItem(0);
		screen.showDialog(3);
		// recreate builds a new activity instance, so screen and list are read again from the
		// controller before they are used.
		controller.recreate();
		screen = controller.get();
		// Android prepares the restored progress dialog again, which Robolectric leaves out.
		screen.showDialog(3);
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The test passes once the new screen shows its three rows and no longer holds dialog 3,
		// so the rotation leaves no wait dialog stuck open.
		harness.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
				&& shadowOf(screen).getDialogById(3) == null);
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// A server that has no SHOUTcast status page: it answers 404, and counts the requests.
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port, which is read back to build the stream
		// URL.
		HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		silent.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		silent.start();
		try {
			// The item is built here of type STREAM and points at the 404 server, so nothing else
			// in the playlist is touched.
			AudioItem stream = new AudioItem("http://localhost:" + silent.getAddress().getPort() + "/live", "Old Radio",
					"Off the air.", AudioItem.TrackType.STREAM);
			View info = trackInfo(stream);
			assertEquals("Old Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			// One request serves the first dialog. The second dialog leaves the count at 1, so the
			// missing status page is not asked for again.
			assertEquals(1, asked.get());
			ShadowDialog.getLatestDialog().dismiss();

			info = trackInfo(stream);
			assertEquals("Off the air.", text(info, R.id.description_text));
			assertEquals(1, asked.get());
		}
		finally {
			silent.stop(0);
		}
	}

	@Test
	public void setAsAlarmAsksForTheSettingsAndStorageThenSetsTheRemoteTrack() throws Exception {
		Robolectric.setupContentProvider(Audio574148Test.MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies write-settings, so choosing the alarm first shows a dialog whose
		// positive button leads to the system's write-settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);

		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, so the settings activity has
		// been started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The app op is allowed before the result is delivered, so the screen finds the grant when
		// it handles the result and moves on to the storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric never answers permission requests, so the test grants storage and delivers
		// the result itself.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The alarm setting is written only after the background download, so the test waits for
		// it before checking the file.
		harness.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);
		String url = server.url("/audio/collaborations-1.wav");
		File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "collaborations-1.wav");
		try (InputStream served = new URL(url).openStream()) {
			// The saved alarm file must be exactly as long as what the server serves at that URL,
			// which shows the whole track was downloaded.
			assertEquals(served.readAllBytes().length, alarm.length());
		}
		assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).getLastPathSegment());
	}

	@Test
	public void shareSendsTheTrackThenWhatIsPlaying() throws Exception {
		// The context-menu share fills listening_to with the row's title and URL. The options-menu
		// share while row 2 plays fills it with the title only and appends the URL after it.
		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		AudioItem track = audioService.getPlaylist().getItem(1);
		assertEquals(screen.getString(R.string.listening_to, track.title + " " + track.url),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 2).performClick();
		harness.runUntil(() -> audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.share);
		AudioItem playing = audioService.getCurrentItem();
		assertEquals(screen.getString(R.string.listening_to, playing.title) + " " + server.url("/audio/collaborations-2.wav"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backOnTheScreenTheCacheKeepsItsFileAndMarksTheTrackThatPlays() throws Exception {
		// A track whose download is in the cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second row's track is marked complete and given a file name, and a real file is
		// created at the path the cache service derives from it, so the sync finds the file.
		String saved = audioService.getPlaylist().getItem(1).url;
		cache.setItemComplete(saved, true);
		cache.getCacheItem(saved).fileName = "saved.wav";
		File file = new File(cache.getFilePath(saved));
		// Both calls must return true. mkdirs returns false when the folder already exists, so
		// this line expects a fresh cache folder.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

		row(screen, 2).performClick();
		harness.runUntil(() -> audioService.isPlaying());
		String url = audioService.getCurrentItem().url;

		// Stopping and then restarting the screen rebinds the cache service, which runs the sync
		// over the playlist.
		controller.pause().stop();
		controller.restart().start().resume();
		// The sync goes through the list in order, so the track before the playing one is done.
		harness.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.STREAMING);
		// The saved track, listed before the playing one, keeps its downloaded flag because its
		// file exists.
		assertTrue(cache.getCacheItem(saved).downloaded);
	}
}
