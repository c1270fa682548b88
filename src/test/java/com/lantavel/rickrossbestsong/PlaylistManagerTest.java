/*
 * Drives the playlist manager IntentServices by calling onStartCommand directly, so each intent is
 * queued and run on the service's worker thread while the test polls the main looper for the local
 * broadcasts the manager sends. The broadcasts collect in received for the whole test, so send()
 * returns every name so far, each with its status extra appended, and a caller waits for a running
 * total. Each manager's current playlist is static and outlives a test, so setUp clears it, and
 * readStatus reads back the status the manager stored. The server is started once per class and
 * serves the remote files that an expansion fetches.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavel.rickrossbestsong.standin.StandInServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The PlaylistManagers as the screens drive them: intents in, local broadcasts and stored status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use one prefix for every manager, while actions and broadcasts carry the screen's
	 * name in their prefix.
	 */
	private static final String EXTRA = "com.lantavel.rickrossbestsong.PlaylistManager.extra.";
	/**
	 * The file sent with each intent unless an expand or a SAVE sets its own.
	 */
	private static final String FILE = "Audio574148_playlist.json";
	private static StandInServer server;
	/**
	 * Never cleared within a test, so send() counts broadcasts from the start of the test.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Context context;
	private IntentService manager;
	private String prefix;
	/**
	 * Raised before each command so every onStartCommand gets a new id, as Android gives them.
	 */
	private int startId;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The current playlist is static, so one left over from an earlier test would change what
		// SAVE and EXPAND do.
		Audio574148_PlaylistManager.setCurrentPlaylist(null);
		// Created but not started; each intent reaches it only when a test calls onStartCommand.
		manager = Robolectric.buildIntentService(Audio574148_PlaylistManager.class).create().get();
		listen("Audio574148");
	}

	private void listen(String screen) {
		// For "Audio574148" the prefix is
		// "com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.", and actions and broadcasts
		// follow it.
		prefix = "com.lantavel.rickrossbestsong." + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action) {
		// For example intent("SAVE") is the prefix plus "action.SAVE", with FILENAME set to the
		// shared file.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expand(String screen, int files, int titles, int descriptions, int types) {
		// Passes the resource ids of the four arrays, replaces FILENAME with the screen's own
		// playlist file, and asks for a save afterwards, so PLAYLIST_SAVED follows
		// PLAYLIST_EXPANDED.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the intent as Android does and waits until the broadcasts so far number at least count. */
	private List<String> send(Intent intent, int count) throws InterruptedException {
		// Queues the intent for the worker thread; the broadcasts come later, through the main
		// looper.
		manager.onStartCommand(intent, 0, ++startId);
		// Polls for at most 1000 rounds of 10 ms; on timeout it returns what arrived, and the
		// caller's assertion fails on the short list.
		for (int i = 0; i < 1000 && received.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		List<String> names = new ArrayList<>();
		// The name is the action after the prefix and "broadcast.", so a not-loaded broadcast with
		// status STALE reads "PLAYLIST_NOT_LOADED STALE".
		for (Intent b : received)
			names.add(b.getAction().substring(prefix.length() + "broadcast.".length())
					+ (b.hasExtra(EXTRA + "STATUS") ? " " + b.getStringExtra(EXTRA + "STATUS") : ""));
		return names;
	}

	private static Playlist playlist(String id, String... urls) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		for (String url : urls)
			playlist.tracks.add(new AudioItem(url, "Title of " + url, "", AudioItem.TrackType.FILE));
		return playlist;
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() throws Exception {
		Audio574148_PlaylistManager.setCurrentPlaylist(playlist("p1", "http://localhost/a.wav", "http://localhost/b.wav"));
		assertEquals(List.of("PLAYLIST_SAVED"), send(intent("SAVE"), 1));
		// The stored status records that the save went through.
		assertEquals(PlaylistStatus.SAVED, Audio574148_PlaylistManager.readStatus(manager));

		Audio574148_PlaylistManager.setCurrentPlaylist(null);
		// received is cumulative, so the earlier PLAYLIST_SAVED leads the list and the load's
		// broadcast is the second.
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), send(intent("LOAD"), 2));
		assertEquals("p1", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio574148_PlaylistManager.getCurrentPlaylist();
		assertEquals("http://localhost/b.wav", loaded.getItem(1).url);
		assertEquals("Title of http://localhost/b.wav", loaded.getItem(1).title);
		// A load that succeeds stores FRESH over the earlier SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio574148_PlaylistManager.readStatus(manager));
	}

	@Test
	public void saveWithoutAPlaylistReportsErrorSaving() throws Exception {
		// With no current playlist, SAVE answers with ERROR and status ERROR_SAVING instead of
		// writing a file.
		assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE"), 1));
	}

	@Test
	public void loadOfAStaleMissingOrBrokenFileIsNotLoaded() throws Exception {
		try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// A timestamp of 1000 is judged stale, so the manager answers STALE without loading
			// the playlist.
			out.write("{\"timestamp\": 1000, \"id\": \"old\", \"tracks\": []}".getBytes("UTF-8"));
		}
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD"), 1));
		context.deleteFile(FILE);
		// With the file deleted the answer is NOT_FOUND, and the current playlist stays null after
		// both loads.
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD"), 2));
		assertNull(Audio574148_PlaylistManager.getCurrentPlaylist());
		// A file that is no playlist ends the load, so the screen loads again next time.
		try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// A truncated JSON text that cannot be parsed as a playlist.
			out.write("{\"timest".getBytes("UTF-8"));
		}
		// The third broadcast, at index 2, belongs to this load.
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(intent("LOAD"), 3).get(2));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio574148_PlaylistManager.readStatus(manager));
	}

	@Test
	public void expandFetchesThePlaylistEntriesAndSaves() throws Exception {
		// build() is called twice, giving the manager and the AudioService separate placeholder
		// objects with the same id.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
		placeholder.playlistId = "Audio574148/playlist_7";
		Audio574148_PlaylistManager.setCurrentPlaylist(placeholder.build());
		// The playback service exists only so that the expansion can hand it the result, which
		// assertSame checks below.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(placeholder.build());

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand("Audio574148", R.array.Audio574148_track_files,
				R.array.Audio574148_track_titles, R.array.Audio574148_track_descriptions, R.array.Audio574148_track_types), 2));
		Playlist expanded = Audio574148_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio574148/playlist_7", expanded.id);
		// The five entries come from the four resource arrays: item 0 is an asset, item 2 a live
		// stream, and item 4 a remote file on the server.
		assertEquals(5, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(expanded.getItem(2).trackType.isLiveStream());
		assertEquals(server.url("/audio/best-2.wav"), expanded.getItem(4).url);
		assertEquals("best 2", expanded.getItem(4).title);
		assertEquals("From the best-of playlist.", expanded.getItem(4).description);
		assertSame(expanded, audio.get().getPlaylist());
		audio.destroy();

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(context, FILE);
		// The file saved after expanding is read back and must list the tracks in the same order.
		assertTrue(expanded.hasSameOrderAs(loader.getPlaylist(context)));
	}

	@Test
	public void expandStartsFromTheCurrentTracksIn574038() throws Exception {
		// A second manager, and a second receiver for its own prefix; the first receiver's filter
		// does not match its broadcasts.
		manager = Robolectric.buildIntentService(Audio574038_PlaylistManager.class).create().get();
		listen("Audio574038");
		Audio574038_PlaylistManager.setCurrentPlaylist(playlist("Audio574038/playlist_3", "http://localhost/first.wav"));

		send(expand("Audio574038", R.array.Audio574038_track_files, R.array.Audio574038_track_titles,
				R.array.Audio574038_track_descriptions, R.array.Audio574038_track_types), 2);
		Playlist expanded = Audio574038_PlaylistManager.getCurrentPlaylist();
		// The current track stays first and the expanded entries follow it, making 4 in all.
		assertEquals("http://localhost/first.wav", expanded.getItem(0).url);
		assertEquals("intro.wav", expanded.getItem(1).url);
		assertEquals(server.url("/audio/collaborations-2.wav"), expanded.getItem(3).url);
		assertEquals(4, expanded.size());
	}

	@Test
	public void cancelDuringAnExpansionReportsItOnce() throws Exception {
		Audio574148_PlaylistManager.setCurrentPlaylist(playlist("p2"));
		server.hold();
		try {
			manager.onStartCommand(expand("Audio574148", R.array.Audio574148_track_files, R.array.Audio574148_track_titles,
					R.array.Audio574148_track_descriptions, R.array.Audio574148_track_types), 0, ++startId);
			// awaitHeld has to return true within its 10000 limit before the CANCEL is sent, so
			// the CANCEL arrives while the expansion is under way.
			assertTrue(server.awaitHeld(10000));
			send(intent("CANCEL"), 1);
		} finally {
			// Released in finally, so the server is not left held for the tests that follow, even
			// when an assertion fails.
			server.release();
		}
		// A SAVE after them shows, by its own broadcast, that the queue has run the EXPAND to its end.
		assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", ""), 2));
		// The cancelled expansion leaves the current playlist as it was.
		assertEquals("p2", Audio574148_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void expandAfterACancelReportsTheCancelOnce() throws Exception {
		Audio574148_PlaylistManager.setCurrentPlaylist(playlist("p3"));
		// Both intents are queued without waiting, so the CANCEL is handled before the EXPAND
		// starts.
		manager.onStartCommand(intent("CANCEL"), 0, ++startId);
		manager.onStartCommand(expand("Audio574148", R.array.Audio574148_track_files, R.array.Audio574148_track_titles,
				R.array.Audio574148_track_descriptions, R.array.Audio574148_track_types), 0, ++startId);
		// Exactly two broadcasts: the cancel is reported once, and no PLAYLIST_EXPANDED or
		// PLAYLIST_SAVED comes from the EXPAND.
		assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", ""), 2));
	}
}
