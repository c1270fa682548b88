/*
 * Drives the Audio574148 screen under Robolectric with native graphics, checking list playback, Up
 * navigation, shuffle and repeat with their saved preferences and playlist file, track info for a
 * bundled file and a live stream, ringtone and alarm settings, and sharing. Setup matches the
 * other screen test: the static current playlist is cleared, a ScreenHarness is built, and the
 * screen is opened from the home intent. Small helpers read back what the screen wrote:
 * sharedIntent takes the next started activity, pref reads the AudioActivity preferences, and
 * savedUrls parses the saved playlist file. MediaStoreProvider, also used by Audio574137Test,
 * answers RingtoneManager's inserts so a chosen sound can be stored.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lantavel.rickrossbestsong.ScreenHarness.assertLiveStreamInfo;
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
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio574148 screen's jobs, started from the home screen's intent, with its services run as
 * Android runs them and the remote tracks on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574148Test {
	private Application app;
	private AudioService audioService;
	private ActivityController<Audio574148> controller;
	private Audio574148 screen;
	private ScreenHarness harness;

	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		// Reset before the harness is built, since the current playlist is static and would
		// otherwise survive from an earlier test.
		Audio574148_PlaylistManager.setCurrentPlaylist(null);
		harness = new ScreenHarness(Audio574148_PlaylistManager.class);
		app = harness.app;
		audioService = harness.audioService;

		controller = harness.open(Audio574148.class, 5);
		screen = controller.get();
	}

	/** The shared LocalBroadcastManager outlives the test: the screen stops listening to it, as when it closes. */
	@After
	public void closeScreen() {
		// Skipped when a test has already destroyed the screen itself, as
		// listPlaysThroughTheServiceAndTheControlsFollow does.
		if (!screen.isDestroyed())
			controller.pause().stop().destroy();
	}

	/**
	 * Each call consumes one started activity, so successive shares in a test are read in the
	 * order they were sent.
	 */
	private Intent sharedIntent() {
		Intent chosen = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen;
	}

	@Test
	public void listPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
		assertEquals("Intro", text(row(screen, 0), R.id.row_title));
		assertEquals("Best One", text(row(screen, 1), R.id.row_title));
		// The service's playlist has at least five items, the last at index 4 being best-2 on the
		// server.
		assertEquals(server.url("/audio/best-2.wav"), audioService.getPlaylist().getItem(4).url);
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

		row(screen, 1).performClick();
		harness.runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(server.url("/audio/best-1.wav"), audioService.getCurrentItem().url);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Best One", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("2:00", text(screen.getWindow().getDecorView(), R.id.time_total));
		layOut(screen);
		// Only the playing row shows its mark; row 0 keeps the mark's space but hides it.
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_playing).getVisibility());

		screen.findViewById(R.id.next).performClick();
		// Next from Best One reaches the live stream, which sits at row 2.
		harness.runUntil(() -> "Live Stream".equals(text(screen.getWindow().getDecorView(), R.id.track_title)) && audioService.isPlaying());

		screen.findViewById(R.id.pause).performClick();
		harness.runUntil(() -> audioService.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		screenshot(screen.getWindow(), "target/audio574148.png");

		// Closed while paused, the screen stops blinking the time.
		View time = screen.findViewById(R.id.time_current);
		// The time view is kept from before destroy; its visibility is sampled right after, and
		// once 600 ms of looper time pass it must be unchanged, so no blink is still posted.
		controller.pause().stop().destroy();
		int visibility = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(visibility, time.getVisibility());
	}

	@Test
	public void upReturnsHome() {
		// Up starts MainActivity and finishes this screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Shuffle keeps the list as it shows and saves it: Next plays every other track once, in a
	 * shuffled order, then stops; a row still plays its own track; shuffle off, Next follows the list.
	 */
	@Test
	public void shuffleAndRepeatAreKeptAndReachTheService() throws Exception {
		Playlist playlist = audioService.getPlaylist();
		// A copy of the list is taken before shuffling, so the end can check that playlist.tracks
		// keeps its order; its items are the same objects, later compared with ==.
		List<AudioItem> tracks = new ArrayList<AudioItem>(playlist.tracks);
		row(screen, 0).performClick();
		harness.runUntil(() -> audioService.isPlaying());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		Set<Integer> played = new HashSet<Integer>();
		// With five tracks and row 0 playing, the loop clicks Next four times, for i from 1 to 4;
		// each wait needs a different item object, and the row at the playlist's current index
		// must show the mark and that item's title, so list rows and playlist indices agree.
		for (int i = 1; i < tracks.size(); i++) {
			AudioItem before = audioService.getCurrentItem();
			screen.findViewById(R.id.next).performClick();
			harness.runUntil(() -> audioService.isPlaying() && audioService.getCurrentItem() != before);
			int playing = playlist.getCurrentIndex();
			played.add(playing);
			layOut(screen);
			assertEquals(View.VISIBLE, row(screen, playing).findViewById(R.id.row_playing).getVisibility());
			assertEquals(audioService.getCurrentItem().title, text(row(screen, playing), R.id.row_title));
		}
		// Each of the other four indices was played exactly once, since a repeat would leave the
		// set with fewer than four.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4)), played);
		// After every track has played, one more Next stops the service rather than starting over.
		screen.findViewById(R.id.next).performClick();
		harness.runUntil(() -> audioService.isStopped());
		assertEquals(tracks, playlist.tracks);

		row(screen, 1).performClick();
		// With shuffle still on, row 1 plays its own item, tracks.get(1).
		harness.runUntil(() -> audioService.isPlaying() && audioService.getCurrentItem() == tracks.get(1));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// A second tap turns shuffle off and saves SEQUENTIAL; Next then goes to the following
		// item in list order.
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		screen.findViewById(R.id.next).performClick();
		harness.runUntil(() -> audioService.isPlaying() && audioService.getCurrentItem() == tracks.get(2));

		// Leaving the screen saves its playlist, in the list's order.
		app.deleteFile("Audio574148_playlist.json");
		// The file is deleted first so the wait can only pass on a file written by this stop;
		// savedUrls gives null while none exists, and the order must match the list's.
		controller.pause().stop();
		harness.runUntil(() -> urls(tracks).equals(savedUrls()));
		controller.start().resume();

		String[] toasts = { screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off) };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		// The arrays are index-aligned: three taps cycle ONE_TRACK, ALL_TRACKS, OFF, each with its
		// toast and its name saved under REPEAT_MODE.
		for (int i = 0; i < modes.length; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audioService.getRepeatMode());
			assertEquals(modes[i].name(), pref("REPEAT_MODE"));
		}

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
	}

	/**
	 * Keeps the tracks' order, so comparing two results also compares order.
	 */
	private static List<String> urls(List<AudioItem> tracks) {
		List<String> urls = new ArrayList<String>();
		for (AudioItem item : tracks)
			urls.add(item.url);
		return urls;
	}

	/** The tracks' urls in the saved playlist file; null while there is none to read. */
	private List<String> savedUrls() {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.readFile(app, "Audio574148_playlist.json");
		} catch (IOException e) {
			return null;
		}
		// A file that fails to parse also gives null instead of throwing, so the runUntil
		// condition stays false and is tried again.
		return loader.hasFailed() ? null : urls(loader.getPlaylist(app).tracks);
	}

	private String pref(String key) {
		// The same preferences file the other screen test reads, keyed by PLAYLIST_MODE and
		// REPEAT_MODE.
		return screen.getSharedPreferences("com.lantavel.rickrossbestsong.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
		// The bundled track is opened by file descriptor, so the transform maps every descriptor
		// source to the key "bundled", and the tags registered under it are returned for that
		// asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		View info = harness.trackInfo(screen);
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		// No album tag was registered, so the album field is hidden; not being a stream, the
		// shoutcast field is hidden too.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short bundled tune.", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
		chooseFromContextMenu(screen, 2, R.string.audio_context_menu_track_info);
		View info = harness.trackInfo(screen);
		assertLiveStreamInfo(screen, info, "Live Stream");
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoWithNothingToLookUpEndsInTheToast() throws Exception {
		// The progress dialog shown again with no pending track, as after a lookup that has ended.
		screen.showDialog(3);
		harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// With no track pending, the progress dialog ends in the failure toast and is removed, so
		// getDialogById returns null.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/** The platform's media store, as far as RingtoneManager asks it: a row id and the type of what was added. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert returns row id 1 appended to the given URI, which is why the sound
			// tests expect "1" as the last path segment.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(Uri uri) {
			// Every row is reported as WAV audio, matching the bundled and served files.
			return "audio/x-wav";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes the screen
	 * ask for the settings page, and MODE_ALLOWED lets it write.
	 */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsThenSetsTheTrack() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is already granted and only the settings op is refused, so the settings prompt
		// is the only one left.
		writeSettings(AppOpsManager.MODE_ERRORED);

		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is clicked, then the main looper idles so the posted handling starts
		// the settings activity for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result is delivered, as when the user has enabled it on the
		// settings page.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "best-1.wav");
		harness.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(ringtone.length() > 44);
		// The ringtone URI ends in the id the provider returned.
		assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment(), "1");

		// Row 2 is the live stream, which cannot be used as a sound, so a toast names the alarm
		// sound instead.
		chooseFromContextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheTrackOrTheAppName() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Best One " + server.url("/audio/best-1.wav")),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 2).performClick();
		harness.runUntil(() -> audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.share);
		// While the live stream plays, the menu share puts the stream URL outside listening_to,
		// after a space, unlike the row share above.
		assertEquals(screen.getString(R.string.listening_to, "Live Stream") + " " + server.url("/stream"),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
		// Each share started exactly one activity, so the queue is now empty.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
