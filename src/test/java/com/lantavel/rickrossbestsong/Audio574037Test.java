/*
 * Robolectric tests for the Audio574037 screen, whose list holds the radio's playlist entry and a
 * live stream, both served by a class-wide ScreenHarness.Server. Before each test, openScreen
 * clears Audio574037_PlaylistManager's current playlist, opens the screen through the harness and
 * keeps its RecyclerView. After each test, the screen goes through pause, stop and destroy. Tests
 * act on rows, context menus and options-menu items, then poll harness.runUntil for what the audio
 * service, the cache service or the playlist fetch change later. One test starts its own local
 * HTTP server that answers 404 to everything, so it can count how often track info asks a stream
 * for its status page.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.lantavel.rickrossbestsong.ScreenHarness.assertLiveStreamInfo;
import static com.lantavel.rickrossbestsong.ScreenHarness.chooseFromContextMenu;
import static com.lantavel.rickrossbestsong.ScreenHarness.layOut;
import static com.lantavel.rickrossbestsong.ScreenHarness.row;
import static com.lantavel.rickrossbestsong.ScreenHarness.screenshot;
import static com.lantavel.rickrossbestsong.ScreenHarness.text;
import static com.lantavel.rickrossbestsong.ScreenHarness.trackTitle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio574037 screen's own jobs, started from the home screen's intent: both of its tracks are
 * the stand-in's live stream, one of them from the radio's playlist. What Audio574148Test proves
 * through the shared classes is not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574037Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private ActivityController<Audio574037> controller;
	private Audio574037 screen;
	private RecyclerView list;
	private ScreenHarness harness;

	/**
	 * As a ClassRule, the server runs around the whole class rather than around each test, so
	 * every server.url in these tests points at the same running instance.
	 */
	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		// The playlist manager's current playlist is set through a static method, so it outlives a
		// single test. Clearing it makes this screen expand the playlist again instead of reusing
		// one from an earlier test.
		Audio574037_PlaylistManager.setCurrentPlaylist(null);
		harness = new ScreenHarness(Audio574037_PlaylistManager.class);
		app = harness.app;
		audioService = harness.audioService;
		cache = harness.cacheService;

		controller = harness.open(Audio574037.class, 2);
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	@Test
	public void listFromTheExpandedRadioPlaysATappedStreamAndTheControlsFollow() throws Exception {
		assertEquals("radio 1", text(row(screen, 0), R.id.row_title));
		assertEquals("The station, from its playlist.", text(row(screen, 0), R.id.row_description));
		assertEquals("Live Stream", text(row(screen, 1), R.id.row_title));
		// No track is current until a row is tapped, so the title shows the no_track string.
		assertEquals(screen.getString(R.string.no_track), trackTitle(screen));

		row(screen, 1).performClick();
		harness.runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		// The tapped second row is the plain live stream, and the service's current item carries
		// its URL on the shared server.
		assertEquals(server.url("/stream"), audioService.getCurrentItem().url);
		assertEquals("Live Stream", trackTitle(screen));

		// Prev moves from the second entry to the first. Only the playing row's marker is then
		// visible, and the other row's marker is invisible, not gone.
		screen.findViewById(R.id.prev).performClick();
		harness.runUntil(() -> "radio 1".equals(trackTitle(screen)) && audioService.isPlaying());
		// Layout runs before the row views are read, so the rows are bound with the new playing
		// state.
		layOut(screen);
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_playing).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		// After pause, the test waits until the service reports paused and the play control is
		// shown again.
		harness.runUntil(() -> audioService.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void trackInfoShowsTheStatusPageOfTheLiveStream() throws Exception {
		// The radio entry is a live stream, so its dialog shows the status read from the server
		// and hides the album field.
		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		View info = harness.trackInfo(screen);
		assertLiveStreamInfo(screen, info, "radio 1");
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void setAsRingtoneAsksForStorageThenSetsAFileAndRefusesTheLiveStream() throws Exception {
		// The media store provider from Audio574148Test is registered under the "media" authority,
		// so the ringtone insert lands there, and the "1" checked below is the last segment of the
		// URI it returns.
		Robolectric.setupContentProvider(Audio574148Test.MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the write-settings app op allowed up front, the storage permission is the only
		// thing the screen asks for.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Both tracks are live, which no sound takes: the radio's entry is made a remote file to reach the service.
		AudioItem file = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		// Making the entry a FILE at a served WAV path sends the ringtone choice down the download
		// path instead of the refusal given to streams.
		file.trackType = AudioItem.TrackType.FILE;
		file.url = server.url("/audio/radio-1.wav");

		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
		// Robolectric records the permission request but never answers it, so the test grants
		// storage and calls onRequestPermissionsResult itself.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The download and the setting happen in the background, so the test waits for the system
		// ringtone setting, then checks that the public ringtones folder holds a file of more than
		// 44 bytes.
		harness.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "radio-1.wav").length() > 44);
		assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

		// The second row is still a live stream, so asking for a notification sound ends in a
		// toast that names that sound type.
		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackOrWhatIsPlaying() throws Exception {
		// Shared from the context menu, the URL sits inside the filled listening_to string after
		// the title. Shared from the options menu while playing, the URL is appended after the
		// filled string instead.
		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Live Stream " + server.url("/stream")),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 0).performClick();
		harness.runUntil(() -> audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "radio 1") + " " + server.url("/stream"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aStreamWithoutStatusPageIsAskedOnceAndShowsItsTitleAndDescription() throws Exception {
		// A stream server with no SHOUTcast status page: /7.html answers 404.
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port, which is read back from getAddress
		// to build the stream URL.
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		bare.start();
		try {
			// The service's item at index 1 is changed in place, and the second row's track info
			// then asks the 404 server.
			audioService.getPlaylist().getItem(1).url = "http://localhost:" + bare.getAddress().getPort() + "/stream";
			// Two passes show that the 404 answer is remembered: the request count stays at 1
			// after the second dialog, and both dialogs fall back to title and description with
			// the status text hidden.
			for (int time = 1; time <= 2; time++) {
				chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
				View info = harness.trackInfo(screen);
				assertEquals("Live Stream", text(info, R.id.title_text));
				assertEquals("The station, straight.", text(info, R.id.description_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				assertEquals(1, asked.get());
				// Dismissing the dialog makes the next pass wait for a new dialog instead of
				// finding this one again.
				ShadowDialog.getLatestDialog().dismiss();
			}
		} finally {
			// stop(0) shuts the extra server down at once, and the finally block does this even
			// when an assertion fails.
			bare.stop(0);
		}
	}

	@Test
	public void refreshFetchesThePlaylistAgainWhileTheSpinnerTurns() throws Exception {
		Playlist before = audioService.getPlaylist();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Holding the server's answers keeps the refresh in flight, so the test can see the
		// expanding state and the refresh item's action view while the fetch waits.
		server.standIn().hold();
		try {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			harness.runUntil(() -> Audio574037_PlaylistManager.isExpanding(screen));
			// awaitHeld must report that a request reached the held server within its timeout,
			// which shows the refresh did ask for the playlist again.
			assertTrue(server.standIn().awaitHeld(10000));
			assertTrue(refresh.isActionViewExpanded());
		} finally {
			// Release sits in finally, so a failed check does not leave the class-wide server
			// holding requests for the tests that follow.
			server.standIn().release();
		}
		// When the fetch ends, the action view collapses and the service holds a new Playlist
		// object that has the same two rows.
		harness.runUntil(() -> !refresh.isActionViewExpanded());
		assertNotSame(before, audioService.getPlaylist());
		layOut(screen);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Live Stream", text(row(screen, 1), R.id.row_title));

		screenshot(screen.getWindow(), "target/audio574037.png");
	}

	@Test
	public void theScreenBindsTheCacheAndStopsAnEntryLeftPlaying() throws Exception {
		String stream = server.url("/stream");
		// An entry left marked PLAYING while nothing plays must come back as STOPPED once the
		// restarted screen rebinds and syncs the cache.
		cache.setItemStatus(stream, CacheItem.Status.PLAYING);
		// Bound again on the next start, the cache is synced with the playlist the screen now holds.
		controller.pause().stop().restart().start().resume();
		harness.runUntil(() -> cache.getCacheItem(stream).status == CacheItem.Status.STOPPED);
	}
}
