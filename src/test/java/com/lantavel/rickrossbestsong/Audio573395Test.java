/*
 * Robolectric tests that drive the Audio573395 screen through a ScreenHarness, which supplies the
 * application and the AudioService and AudioCacheService the screen binds, and which opens the
 * activity. Each test starts from openScreen, which mounts external storage, builds the harness,
 * opens the screen and keeps its RecyclerView. Each test ends in closeScreen, which takes the
 * activity through pause, stop and destroy. The tests act through rows, context-menu choices and
 * restarts, then poll harness.runUntil for state that the service or the screen changes later. The
 * two URL constants identify the second and third rows in the checks on the service's current
 * item, started intents and cache entries.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lantavel.rickrossbestsong.ScreenHarness.chooseFromContextMenu;
import static com.lantavel.rickrossbestsong.ScreenHarness.layOut;
import static com.lantavel.rickrossbestsong.ScreenHarness.row;
import static com.lantavel.rickrossbestsong.ScreenHarness.screenshot;
import static com.lantavel.rickrossbestsong.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio573395 screen, started from the home screen's intent: its list comes straight from its
 * arrays (no entry is a playlist), and its track info, sounds, sharing and cache sync run through
 * its own code. What the shared classes do is proven in Audio574148Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio573395Test {
	/**
	 * Expected URLs of rows 1 and 2: the play and share tests use the first, the
	 * notification-sound test uses the second, and the cache test uses both.
	 */
	private static final String CLASSIC_1 = "http://localhost:8089/audio/classic-1.wav";
	private static final String CLASSIC_2 = "http://localhost:8089/audio/classic-2.wav";

	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private ActivityController<Audio573395> controller;
	private Audio573395 screen;
	private RecyclerView list;
	private ScreenHarness harness;

	@Before
	public void openScreen() throws Exception {
		// Storage is marked mounted before the harness and screen exist, so it already holds while
		// the screen starts up and when the cache test creates a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		harness = new ScreenHarness(Audio573395_PlaylistManager.class);
		app = harness.app;
		audioService = harness.audioService;
		cache = harness.cacheService;

		controller = harness.open(Audio573395.class, 3);
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	@Test
	public void listFromTheArraysPlaysATappedTrack() throws Exception {
		assertEquals("Intro", text(row(screen, 0), R.id.row_title));
		assertEquals("The second classic.", text(row(screen, 2), R.id.row_description));

		row(screen, 1).performClick();
		// Playback starts asynchronously, so the test polls until the service reports playing and
		// the screen has swapped its play control for pause.
		harness.runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(CLASSIC_1, audioService.getCurrentItem().url);
		assertEquals("Classic One", text(screen.getWindow().getDecorView(), R.id.track_title));

		// The window is laid out before the screenshot so the captured image shows measured rows.
		layOut(screen);
		screenshot(screen.getWindow(), "target/audio573395.png");
	}

	@Test
	public void trackInfoOfAFileDropsAnEarlierStreamStatusAndAnUnreadableAssetStillShowsItsInfo() throws Exception {
		// Every file descriptor given to the retriever maps to the data source "bundled", so the
		// album tag registered on the next line is what the first row's bundled track reports.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gold");
		// As left by the info of a live stream.
		screen.trackInfoShoutcast = screen.getString(R.string.metadata_status_online);

		// The first dialog must hide the status text that the assignment above left set, so the
		// info of a file drops an earlier stream status.
		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		View info = harness.trackInfo(screen);
		assertEquals("Gold", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		((PlaylistAdapter) list.getAdapter()).getItem(0).url = "missing.wav";
		// The first entry now points at a file that cannot be read, yet the dialog still opens and
		// shows the title and description that the list holds.
		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		info = harness.trackInfo(screen);
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("A short bundled tune.", text(info, R.id.description_text));
	}

	@Test
	public void setAsNotificationSoundStartsTheRingtoneServiceWithTheTrack() throws Exception {
		// Both the storage permission and the write-settings app op are granted up front, so the
		// menu choice reaches the ringtone service without any prompt.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		chooseFromContextMenu(screen, 2, R.string.audio_context_menu_notification_sound);
		Intent set;
		// Started-service intents are taken in order until the one for SetRingtoneService turns
		// up. If none does, getNextStartedService returns null and the loop ends with an exception
		// instead of spinning.
		do {
			set = shadowOf(app).getNextStartedService();
		} while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		// The extras are read under the service's fully qualified keys: the item must be the third
		// row's track, and the type must be the notification sound.
		assertEquals(CLASSIC_2, ((AudioItem) set.getParcelableExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM")).url);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void shareSendsTheTrackWithItsUrl() {
		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The shared text is listening_to filled with the row's title and URL, joined by one
		// space.
		assertEquals(screen.getString(R.string.listening_to, "Classic One " + CLASSIC_1), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheSyncKeepsADownloadedFileAndClearsOneWhoseFileIsGone() throws Exception {
		// Both entries go into the cache map stored under that file name and are marked
		// downloaded, but only the first gets a real file on disk.
		AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
		map.setFileName(CLASSIC_1, "classic-1.wav");
		map.setDownloaded(CLASSIC_1, true);
		map.setFileName(CLASSIC_2, "classic-2.wav");
		map.setDownloaded(CLASSIC_2, true);
		File kept = new File(map.getDirectory(), "classic-1.wav");
		kept.getParentFile().mkdirs();
		assertTrue(kept.createNewFile());

		// The screen syncs each time it binds the cache service.
		controller.pause().stop().restart().start().resume();
		// The sync checks each downloaded entry against its file. So the test waits until the
		// second entry, whose file is absent, loses its flag, and then checks that the first entry
		// kept its flag.
		harness.runUntil(() -> !cache.getCacheItem(CLASSIC_2).downloaded);
		assertTrue(cache.getCacheItem(CLASSIC_1).downloaded);
		assertFalse(cache.isCached(CLASSIC_2));
	}
}
