package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio573395 screen, started from the home screen's intent: its list comes straight from its
 * arrays (no entry is a playlist), and its track info, sounds, sharing and cache sync run through
 * its own code. What the shared classes do is proven in Audio574148Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio573395Test {
	private static final String CLASSIC_1 = "http://localhost:8089/audio/classic-1.wav";
	private static final String CLASSIC_2 = "http://localhost:8089/audio/classic-2.wav";

	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private ActivityController<Audio573395> controller;
	private Audio573395 screen;
	private RecyclerView list;
	private int startId;

	@Before
	public void openScreen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int index = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio573395.class);
		titles.performItemClick(null, index, index);
		controller = Robolectric.buildActivity(Audio573395.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		shadowOf(screen).getNextStartedActivityForResult();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		layOut();
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	/** Hands the playback service the intents the screen started to it, and runs the main looper, until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
					audioService.onStartCommand(intent, 0, ++startId);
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

	/** Waits for the track info dialog, which takes the progress dialog's place. */
	private View trackInfo() throws InterruptedException {
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void listFromTheArraysPlaysATappedTrack() throws Exception {
		assertEquals("Intro", text(row(0), R.id.row_title));
		assertEquals("The second classic.", text(row(2), R.id.row_description));

		row(1).performClick();
		runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(CLASSIC_1, audioService.getCurrentItem().url);
		assertEquals("Classic One", text(screen.getWindow().getDecorView(), R.id.track_title));

		layOut();
		View decor = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/audio573395.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void trackInfoOfAFileDropsAnEarlierStreamStatusAndAnUnreadableAssetStillShowsItsInfo() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gold");
		// As left by the info of a live stream.
		screen.trackInfoShoutcast = screen.getString(R.string.metadata_status_online);

		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Gold", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		((PlaylistAdapter) list.getAdapter()).getItem(0).url = "missing.wav";
		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		info = trackInfo();
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("A short bundled tune.", text(info, R.id.description_text));
	}

	@Test
	public void setAsNotificationSoundStartsTheRingtoneServiceWithTheTrack() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		chooseFromContextMenu(2, R.string.audio_context_menu_notification_sound);
		Intent set;
		do {
			set = shadowOf(app).getNextStartedService();
		} while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		assertEquals(CLASSIC_2, ((AudioItem) set.getParcelableExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM")).url);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void shareSendsTheTrackWithItsUrl() {
		chooseFromContextMenu(1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Classic One " + CLASSIC_1), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheSyncKeepsADownloadedFileAndClearsOneWhoseFileIsGone() throws Exception {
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
		runUntil(() -> !cache.getCacheItem(CLASSIC_2).downloaded);
		assertTrue(cache.getCacheItem(CLASSIC_1).downloaded);
		assertFalse(cache.isCached(CLASSIC_2));
	}
}
