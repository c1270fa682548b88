package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.lantavel.rickrossbestsong.ScreenHarness.chooseFromContextMenu;
import static com.lantavel.rickrossbestsong.ScreenHarness.layOut;
import static com.lantavel.rickrossbestsong.ScreenHarness.row;
import static com.lantavel.rickrossbestsong.ScreenHarness.screenshot;
import static com.lantavel.rickrossbestsong.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
	private AudioService audioService;
	private AudioCacheService cache;
	private ActivityController<Audio574037> controller;
	private Audio574037 screen;
	private RecyclerView list;
	private ScreenHarness harness;

	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Opens the screen from the home screen's intent, and waits until the list shows the expanded playlist. */
	@Before
	public void openScreen() throws Exception {
		Audio574037_PlaylistManager.setCurrentPlaylist(null);
		harness = new ScreenHarness(Audio574037_PlaylistManager.class);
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
				chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
				View info = harness.trackInfo(screen);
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
		server.standIn().hold();
		try {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			harness.runUntil(() -> Audio574037_PlaylistManager.isExpanding(screen));
			assertTrue(server.standIn().awaitHeld(10000));
			assertTrue(refresh.isActionViewExpanded());
		} finally {
			server.standIn().release();
		}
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
		cache.setItemStatus(stream, CacheItem.Status.PLAYING);
		// Bound again on the next start, the cache is synced with the playlist the screen now holds.
		controller.pause().stop().restart().start().resume();
		harness.runUntil(() -> cache.getCacheItem(stream).status == CacheItem.Status.STOPPED);
	}
}
