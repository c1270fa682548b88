package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.rickrossbestsong.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio574148 screen's jobs, started from the home screen's intent, with its services run as
 * Android runs them and the remote tracks on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574148Test {
	private static StandInServer server;

	private Application app;
	private AudioService audioService;
	private Audio574148_PlaylistManager manager;
	private SetRingtoneService ringtoneService;
	private ActivityController<Audio574148> controller;
	private Audio574148 screen;
	private RecyclerView list;
	private int startId;

	@ClassRule
	public static final ExternalResource SERVER = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			server = StandInServer.start();
		}

		@Override
		protected void after() {
			server.stop();
		}
	};

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Audio574148_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = Robolectric.setupService(AudioService.class);
		manager = Robolectric.buildIntentService(Audio574148_PlaylistManager.class).create().get();
		ringtoneService = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int index = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio574148.class);
		titles.performItemClick(null, index, index);
		controller = Robolectric.buildActivity(Audio574148.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		// The home screen's start is in the same record as those the screen makes.
		shadowOf(screen).getNextStartedActivityForResult();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		layOut();
	}

	/** The shared LocalBroadcastManager outlives the test: the screen stops listening to it, as when it closes. */
	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	/** Hands the services the screen started to them, as Android would, and runs the main looper, until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				String service = intent.getComponent().getClassName();
				if (service.equals(Audio574148_PlaylistManager.class.getName()))
					manager.onStartCommand(intent, 0, ++startId);
				else if (service.equals(AudioService.class.getName()))
					audioService.onStartCommand(intent, 0, ++startId);
				else if (service.equals(SetRingtoneService.class.getName()))
					ringtoneService.onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void layOut() {
		View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	private View row(int index) {
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the entry of its context menu. */
	private void chooseFromContextMenu(int index, int entry) {
		assertTrue(row(index).performLongClick());
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(entry).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no such entry");
	}

	private Intent sharedIntent() {
		Intent chosen = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen;
	}

	@Test
	public void listPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
		assertEquals("Intro", text(row(0), R.id.row_title));
		assertEquals("Best One", text(row(1), R.id.row_title));
		assertEquals(server.url("/audio/best-2.wav"), audioService.getPlaylist().getItem(4).url);
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

		row(1).performClick();
		runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(server.url("/audio/best-1.wav"), audioService.getCurrentItem().url);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Best One", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("2:00", text(screen.getWindow().getDecorView(), R.id.time_total));
		layOut();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());

		screen.findViewById(R.id.next).performClick();
		runUntil(() -> "Live Stream".equals(text(screen.getWindow().getDecorView(), R.id.track_title)) && audioService.isPlaying());

		screen.findViewById(R.id.pause).performClick();
		runUntil(() -> audioService.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		View decor = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/audio574148.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void upReturnsHome() {
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shuffleAndRepeatAreKeptAndReachTheService() throws Exception {
		row(0).performClick();
		runUntil(() -> audioService.isPlaying());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

		String[] toasts = { screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off) };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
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

	private String pref(String key) {
		return screen.getSharedPreferences("com.lantavel.rickrossbestsong.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short bundled tune.", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
		chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertTrue(text(info, R.id.title_text).startsWith("Live Stream" + System.lineSeparator() + System.lineSeparator()));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
		assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** Waits for the track info dialog, which follows the progress dialog. */
	private View trackInfo() throws InterruptedException {
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoWithNothingToLookUpEndsInTheToast() throws Exception {
		// The progress dialog shown again with no pending track, as after a lookup that has ended.
		screen.showDialog(3);
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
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
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(Uri uri) {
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

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsThenSetsTheTrack() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);

		chooseFromContextMenu(1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "best-1.wav");
		runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(ringtone.length() > 44);
		assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment(), "1");

		chooseFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheTrackOrTheAppName() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		chooseFromContextMenu(1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Best One " + server.url("/audio/best-1.wav")),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		row(2).performClick();
		runUntil(() -> audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Live Stream") + " " + server.url("/stream"),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
