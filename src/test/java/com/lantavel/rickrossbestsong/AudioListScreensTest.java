/*
 * Opens four list screens from the intent their home-screen entry starts, with ScreenHarness
 * passing each started intent to the playback service, the screen's playlist manager or the
 * ringtone service. Each test waits for the rows, then long-presses a row for Track info and reads
 * the dialog's fields. The tags the dialog shows come from ShadowMediaMetadataRetriever, which
 * tag() fills before the dialog is asked for. Each test must call open first, because it sets the
 * harness, audioService, controller and screen fields that the other helpers and the @After
 * teardown use.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens Audio573400, Audio574140, Audio574146 and Audio574151, each opened from the home
 * screen with its manager and AudioService run as Android runs them: the list shows, the playing
 * mark follows the service, and Track info goes through the screen's own helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioListScreensTest {
	/**
	 * The playback service the harness bound for this test; the tests read the current item and
	 * the playing state from it.
	 */
	private AudioService audioService;
	private ActivityController<? extends AudioListActivity> controller;
	private AudioListActivity screen;
	private ScreenHarness harness;

	/**
	 * Started once for the whole class; its url() gives the addresses the expanded playlists'
	 * remote tracks have, as the assertions on getCurrentItem().url and the description texts
	 * show.
	 */
	@ClassRule
	public static final ScreenHarness.Server server = new ScreenHarness.Server();

	/** Taps the screen's title on the home screen, and waits until its list shows the expanded playlist. */
	private void open(Class<? extends AudioListActivity> screenClass, Class<? extends IntentService> managerClass, int tracks)
			throws InterruptedException {
		// A new harness for each test, built with the screen's own manager class so that the
		// intents the screen starts reach that manager.
		harness = new ScreenHarness(managerClass);
		audioService = harness.audioService;
		controller = harness.open(screenClass, tracks);
		screen = controller.get();
		// SCREENS and TITLES are read as parallel arrays: the screen class's index in SCREENS
		// picks its title resource in TITLES, and a class missing from SCREENS gives index -1,
		// which throws instead of comparing.
		assertEquals(screen.getString(MainActivity.TITLES[Arrays.asList(MainActivity.SCREENS).indexOf(screenClass)]),
				screen.getTitle().toString());
	}

	@After
	public void closeScreen() {
		// Runs the rest of the activity lifecycle in order after every test, so no screen stays
		// bound to a service into the next test.
		controller.pause().stop().destroy();
	}

	/** Long-presses the row, picks Track info, its menu's only entry, and waits for the info dialog. */
	private View trackInfo(int index) throws InterruptedException {
		// The returned count is the number of menu entries, so this also checks that Track info is
		// the only one.
		assertEquals(1, chooseFromContextMenu(screen, index, R.string.audio_context_menu_track_info));
		return harness.trackInfo(screen);
	}

	/** Tags that MediaMetadataRetriever finds in the track at the url, or in any bundled one. */
	private static void tag(String url, int key, String value) {
		// Every source set from a file descriptor (a bundled asset) is mapped to the one key
		// "bundled", so a single metadata entry covers each asset track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// A null url registers the tag under the bundled key; a remote track is keyed by its own
		// url string.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url != null ? url : "bundled"), key, value);
	}

	@Test
	public void remixesShowTheTagsOfARemoteFileAndATapPlaysTheTrack() throws Exception {
		open(Audio573400.class, Audio573400_PlaylistManager.class, 3);
		assertEquals("remixes 1", text(row(screen, 0), R.id.row_title));
		assertEquals("Bonus Remix", text(row(screen, 2), R.id.row_title));

		// Registered before the dialog is opened, because the screen reads the tags when Track
		// info is chosen.
		tag(server.url("/audio/remix-bonus.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		View info = trackInfo(2);
		assertEquals("Bonus Remix", text(info, R.id.title_text));
		assertEquals(screen.getString(R.string.heading_year), text(info, R.id.year_heading));
		assertEquals("2024", text(info, R.id.year_text));
		// No artist tag was registered for this file, so the screen hides the artist line instead
		// of showing it empty.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A remix to close with.", text(info, R.id.description_text));
		// Dismissed so that the next getLatestDialog lookup finds only dialogs opened after this
		// point.
		ShadowDialog.getLatestDialog().dismiss();

		row(screen, 1).performClick();
		// The tap only starts an intent; runUntil hands it to AudioService and idles the looper
		// until playback has begun.
		harness.runUntil(() -> audioService.isPlaying());
		assertEquals(server.url("/audio/remixes-2.wav"), audioService.getCurrentItem().url);
		// Measures and lays out the window again so the list rebinds its rows and the playing mark
		// matches the service.
		layOut(screen);
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_playing).getVisibility());

		// The track ends, the service plays the next one, and the mark moves with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Every track is two minutes long in the harness, so idling that long carries track 1 to
		// its end; the service then has to load row 2's file and be playing before the marks are
		// checked.
		harness.runUntil(() -> audioService.isPlaying() && server.url("/audio/remix-bonus.wav").equals(audioService.getCurrentItem().url));
		layOut(screen);
		// The mark of the row that stopped is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_playing).getVisibility());
	}

	@Test
	public void singlesShowTheGenreOfARemoteFile() throws Exception {
		open(Audio574140.class, Audio574140_PlaylistManager.class, 2);
		assertEquals("First Single", text(row(screen, 0), R.id.row_title));

		tag(server.url("/audio/single-1.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip hop");
		View info = trackInfo(0);
		// On this screen the genre fills the year slot, and only the heading text changes.
		assertEquals(screen.getString(R.string.heading_genre), text(info, R.id.year_heading));
		assertEquals("Hip hop", text(info, R.id.year_text));
		assertEquals("The first single.", text(info, R.id.description_text));
	}

	@Test
	public void featuresShowTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() throws Exception {
		open(Audio574146.class, Audio574146_PlaylistManager.class, 2);
		assertEquals("Intro", text(row(screen, 0), R.id.row_title));

		// With a null url both tags go under the bundled key, so they reach the asset track in row
		// 0.
		tag(null, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		tag(null, MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip hop");
		View info = trackInfo(0);
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("Hip hop", text(info, R.id.year_text));
		assertEquals(screen.getString(R.string.heading_url), text(info, R.id.description_heading));
		// For a bundled track the description slot carries the url heading and shows the asset's
		// file name.
		assertEquals("intro.wav", text(info, R.id.description_text));

		// Draws the dialog window into a PNG under target; real drawing relies on the class's
		// NATIVE graphics mode.
		screenshot(ShadowDialog.getLatestDialog().getWindow(), "target/audio574146_track_info.png");
		ShadowDialog.getLatestDialog().dismiss();

		info = trackInfo(1);
		// Row 1 is the live stream, whose info dialog shows the status text that the server's
		// stream reports.
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(server.url("/stream"), text(info, R.id.description_text));
	}

	@Test
	public void albumsShowTheYearOfARemoteFileAndNothingToLookUpEndsInTheToast() throws Exception {
		open(Audio574151.class, Audio574151_PlaylistManager.class, 3);
		assertEquals("album 1", text(row(screen, 0), R.id.row_title));

		tag(server.url("/audio/album-bonus.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
		View info = trackInfo(2);
		assertEquals("2012", text(info, R.id.year_text));
		// For a remote file the description slot shows the file's full url.
		assertEquals(server.url("/audio/album-bonus.wav"), text(info, R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The progress dialog shown again with no pending track, as for a row the list no longer has.
		screen.showDialog(3);
		// Waits for the toast, then checks that the screen removed dialog 3 rather than leaving it
		// open behind the toast.
		harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
