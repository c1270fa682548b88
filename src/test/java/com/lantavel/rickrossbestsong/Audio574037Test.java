package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.rickrossbestsong.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

/**
 * The Audio574037 screen's own jobs, started from the home screen's intent: what Audio574148Test
 * proves through the shared classes is not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio574037Test {
	private static StandInServer server;

	private Application app;
	private AudioService audioService;
	private AudioCacheService cache;
	private Audio574037_PlaylistManager manager;
	private ActivityController<Audio574037> controller;
	private Audio574037 screen;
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
		Audio574037_PlaylistManager.setCurrentPlaylist(null);
		audioService = Robolectric.setupService(AudioService.class);
		manager = Robolectric.buildIntentService(Audio574037_PlaylistManager.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int position = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio574037.class);
		titles.performItemClick(null, position, position);
		controller = Robolectric.buildActivity(Audio574037.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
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
				if (service.equals(Audio574037_PlaylistManager.class.getName()))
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

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks "Track info" from its context menu. */
	private void chooseTrackInfo(int index) {
		assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(R.string.audio_context_menu_track_info).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no track info entry");
	}

	@Test
	public void aStreamWithoutStatusPageIsAskedOnceAndShowsItsTitleAndDescription() throws Exception {
		// A stream server with no SHOUTcast status page: /7.html answers 404.
		AtomicInteger asked = new AtomicInteger();
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		bare.start();
		try {
			audioService.getPlaylist().getItem(1).url = "http://localhost:" + bare.getAddress().getPort() + "/stream";
			for (int time = 1; time <= 2; time++) {
				chooseTrackInfo(1);
				runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
				View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
				assertEquals("Live Stream", text(info, R.id.title_text));
				assertEquals("The station, straight.", text(info, R.id.description_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				assertEquals(1, asked.get());
				ShadowDialog.getLatestDialog().dismiss();
			}
		} finally {
			bare.stop(0);
		}
	}

	@Test
	public void refreshFetchesThePlaylistAgainWhileTheSpinnerTurns() throws Exception {
		Playlist before = audioService.getPlaylist();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		server.hold();
		try {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			runUntil(() -> Audio574037_PlaylistManager.isExpanding(screen));
			assertTrue(server.awaitHeld(10000));
			assertTrue(refresh.isActionViewExpanded());
		} finally {
			server.release();
		}
		runUntil(() -> !refresh.isActionViewExpanded());
		assertNotSame(before, audioService.getPlaylist());
		layOut();
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Live Stream", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.row_title));

		View decor = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/audio574037.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void theScreenBindsTheCacheAndStopsAnEntryLeftPlaying() throws Exception {
		String stream = server.url("/stream");
		cache.setItemStatus(stream, CacheItem.Status.PLAYING);
		// Bound again on the next start, the cache is synced with the playlist the screen now holds.
		controller.pause().stop().restart().start().resume();
		runUntil(() -> cache.getCacheItem(stream).status == CacheItem.Status.STOPPED);
	}
}
