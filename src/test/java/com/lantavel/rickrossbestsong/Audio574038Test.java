package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.rickrossbestsong.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio574038 screen's own jobs, started from the home screen's intent: its expanded playlist,
 * its track-info helpers and its use of the cache service. What Audio574148Test proves through the
 * shared classes is not proved again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574038Test {
	private static StandInServer server;

	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private Audio574038_PlaylistManager manager;
	private ActivityController<Audio574038> controller;
	private Audio574038 screen;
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
		Audio574038_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = Robolectric.setupService(AudioService.class);
		manager = Robolectric.buildIntentService(Audio574038_PlaylistManager.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int index = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio574038.class);
		assertEquals(home.getString(R.string.Audio574038_activity_title), titles.getAdapter().getItem(index));
		titles.performItemClick(null, index, index);
		controller = Robolectric.buildActivity(Audio574038.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		layOut();
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	/** Hands the services the screen started to them, as Android would, and runs the main looper, until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				String service = intent.getComponent().getClassName();
				if (service.equals(Audio574038_PlaylistManager.class.getName()))
					manager.onStartCommand(intent, 0, ++startId);
				else if (service.equals(AudioService.class.getName()))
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

	@Test
	public void itsPlaylistEntryIsExpandedIntoTracksThatPlay() throws Exception {
		assertEquals("Intro", text(row(0), R.id.row_title));
		assertEquals(server.url("/audio/collaborations-2.wav"), audioService.getPlaylist().getItem(2).url);

		row(2).performClick();
		runUntil(() -> audioService.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(server.url("/audio/collaborations-2.wav"), audioService.getCurrentItem().url);

		layOut();
		View decor = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/audio574038.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the track info of the item, as the context menu entry does, and waits for its dialog. */
	private View trackInfo(AudioItem item) throws InterruptedException {
		screen.pendingTrackInfoItem = item;
		screen.showDialog(3);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
		AudioItem item = audioService.getPlaylist().getItem(1);
		DataSource source = DataSource.toDataSource(item.url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Friends");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Together");

		View info = trackInfo(item);
		assertEquals(item.title, text(info, R.id.title_text));
		assertEquals("The Friends", text(info, R.id.artist_text));
		assertEquals("Together", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("Recorded with friends.", text(info, R.id.description_text));
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// A server that has no SHOUTcast status page: it answers 404, and counts the requests.
		AtomicInteger asked = new AtomicInteger();
		HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		silent.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		silent.start();
		try {
			AudioItem stream = new AudioItem("http://localhost:" + silent.getAddress().getPort() + "/live", "Old Radio",
					"Off the air.", AudioItem.TrackType.STREAM);
			View info = trackInfo(stream);
			assertEquals("Old Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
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
	public void backOnTheScreenTheCacheKeepsItsFileAndMarksTheTrackThatPlays() throws Exception {
		// A track whose download is in the cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String saved = audioService.getPlaylist().getItem(1).url;
		cache.setItemComplete(saved, true);
		cache.getCacheItem(saved).fileName = "saved.wav";
		File file = new File(cache.getFilePath(saved));
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

		row(2).performClick();
		runUntil(() -> audioService.isPlaying());
		String url = audioService.getCurrentItem().url;

		controller.pause().stop();
		controller.restart().start().resume();
		// The sync goes through the list in order, so the track before the playing one is done.
		runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.STREAMING);
		assertTrue(cache.getCacheItem(saved).downloaded);
	}
}
