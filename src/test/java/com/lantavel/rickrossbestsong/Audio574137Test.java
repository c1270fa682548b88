/*
 * Drives the Audio574137 screen under Robolectric with native graphics and checks its list,
 * playback controls, shuffle and repeat, track info, notification sound, sharing and cache index
 * against the AudioService and AudioCacheService that ScreenHarness supplies. Each test starts in
 * openScreen, which clears the playlist manager's current playlist before building a new harness
 * and opening the screen. Each test ends in closeScreen, which finishes the activity and drops the
 * map registered as "audio_cache.dat". Remote tracks live on the class-wide server, so expected
 * URLs are built with server.url. Every wait goes through harness.runUntil with a condition rather
 * than a fixed delay.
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
import static com.lantavel.rickrossbestsong.ScreenHarness.trackTitle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio574137 screen's jobs, started from the home screen's intent, with its services run as
 * Android runs them and the remote tracks on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574137Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ActivityController<Audio574137> controller;
	private Audio574137 screen;
	private ScreenHarness harness;

	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		// Reset before the harness is built, because the current playlist is set through a static
		// call and would otherwise carry over from an earlier test in the same run.
		Audio574137_PlaylistManager.setCurrentPlaylist(null);
		harness = new ScreenHarness(Audio574137_PlaylistManager.class);
		app = harness.app;
		audioService = harness.audioService;
		cacheService = harness.cacheService;

		controller = harness.open(Audio574137.class, 3);
		screen = controller.get();
	}

	@After
	public void closeScreen() {
		// Tests that rebuild or recreate the activity reassign controller, so this finishes
		// whichever instance is current.
		controller.pause().stop().destroy();
		// Registering null under the name the cache test fills removes the map held in memory, so
		// the entries that test writes do not reach later tests.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void listFromTheExpandedMixtapePlaysThroughTheService() throws Exception {
		assertEquals("mixtape 1", text(row(screen, 0), R.id.row_title));
		assertEquals("Side A of the mixtape.", text(row(screen, 1), R.id.row_description));
		assertEquals("Outro", text(row(screen, 2), R.id.row_title));
		assertEquals(screen.getString(R.string.no_track), trackTitle(screen));

		row(screen, 1).performClick();
		// The condition needs both the service playing and the pause button shown, so the asserts
		// that follow see the screen updated, not only the service.
		harness.runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(server.url("/audio/mixtape-2.wav"), audioService.getCurrentItem().url);
		assertEquals("mixtape 2", trackTitle(screen));
		assertEquals("2:00", text(screen.getWindow().getDecorView(), R.id.time_total));

		screen.findViewById(R.id.next).performClick();
		harness.runUntil(() -> "Outro".equals(trackTitle(screen)) && audioService.isPlaying());
		// Laid out again so the rows show the new current track before their playing marks are
		// read.
		layOut(screen);
		assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_playing).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		harness.runUntil(() -> audioService.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		screenshot(screen.getWindow(), "target/audio574137.png");
	}

	@Test
	public void theTrackThatTheIntentStartsIsNotStartedAgainOnRotation() throws Exception {
		// The screen from openScreen is closed first, then a new one is built from the home intent
		// with AutoPlayTrack 0 and set up, which must start mixtape 1 by itself.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio574137.class, ScreenHarness.tapOnHome(Audio574137.class)
				.putExtra("AutoPlayTrack", 0)).setup();
		harness.runUntil(() -> audioService.isPlaying() && "mixtape 1".equals(audioService.getCurrentItem().title));
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.stop));
		harness.runUntil(() -> audioService.isStopped());

		// Recreating the activity is how this test rotates it; the new instance gets the same
		// intent, AutoPlayTrack included.
		controller.recreate();
		screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// peekNextStartedService looks without consuming, so the wait ends only once the list has
		// its three rows and no service start is queued; the service must then still be stopped.
		harness.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
				&& shadowOf(app).peekNextStartedService() == null);
		assertTrue(audioService.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAndReachTheService() throws Exception {
		row(screen, 0).performClick();
		harness.runUntil(() -> audioService.isPlaying());

		// One tap turns shuffle on: a toast, the service mode, and SHUFFLE saved under
		// PLAYLIST_MODE in the preferences file named after AudioActivity.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.lantavel.rickrossbestsong.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());

		// The first tap on the repeat indicator gives ONE_TRACK; the menu item then sets
		// ALL_TRACKS directly.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfARemoteFileOrTellsThereAreNone() throws Exception {
		String url = server.url("/audio/mixtape-1.wav");
		// Only an album tag is registered for this URL, so the dialog shows Side A and hides the
		// artist field.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Side A");

		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		View info = harness.trackInfo(screen);
		assertEquals("mixtape 1", text(info, R.id.title_text));
		assertEquals("Side A", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Side A of the mixtape.", text(info, R.id.description_text));

		// The progress dialog shown again with no pending track, as after a lookup that has ended.
		ShadowToast.reset();
		screen.showDialog(3);
		// The toast was reset just before, so the latest toast now comes from this dialog; it must
		// be the failure text, and dialog 3 must be gone.
		harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void setAsNotificationSoundAsksForStorageThenSetsTheBundledTrack() throws Exception {
		// The provider under "media" answers every insert with row id 1, which the last assert
		// expects at the end of the notification sound URI.
		Robolectric.setupContentProvider(Audio574148Test.MediaStoreProvider.class, "media");
		// Storage is mounted and the write settings op allowed up front, so the storage permission
		// is the only thing asked for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		chooseFromContextMenu(screen, 2, R.string.audio_context_menu_notification_sound);
		// Robolectric records the request without answering it, so the test grants the permission
		// and calls the result method itself with the recorded request code.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		harness.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
		File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "intro.wav");
		// The copy must be exactly as long as the bundled asset, so a partial copy fails.
		assertEquals(app.getAssets().openFd("audio/intro.wav").getLength(), sound.length());
		assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
	}

	@Test
	public void shareSendsTheTrackOrTheAppName() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Sharing row 1 sends its title and URL, joined by a space, inside listening_to.
		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, "mixtape 2 " + server.url("/audio/mixtape-2.wav")),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheIndexFollowsTheFilesAndThePlayerWhenTheScreenStarts() throws Exception {
		// Both URLs are marked downloaded in the index, but only kept.wav is created on disk, so
		// the index should keep one entry and clear the other.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String kept = server.url("/audio/mixtape-1.wav");
		String gone = server.url("/audio/mixtape-2.wav");
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		cache.setFileName(kept, "kept.wav");
		cache.setDownloaded(kept, true);
		cache.setFileName(gone, "gone.wav");
		cache.setDownloaded(gone, true);
		File keptFile = new File(cache.getDirectory(), "kept.wav");
		keptFile.getParentFile().mkdirs();
		keptFile.createNewFile();

		row(screen, 0).performClick();
		harness.runUntil(() -> audioService.isPlaying());
		// Stopping and restarting runs the screen's start steps again, which is when the index is
		// checked against the files.
		controller.pause().stop();
		controller.restart().resume();

		// The missing file's entry is unmarked; the existing one stays downloaded and, as row 0's
		// track is playing, is reported as STREAMING.
		harness.runUntil(() -> !cacheService.getCacheItem(gone).downloaded);
		assertTrue(cacheService.getCacheItem(kept).downloaded);
		assertEquals(CacheItem.Status.STREAMING, cacheService.getCacheItem(kept).status);
	}
}
