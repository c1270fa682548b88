package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.rickrossbestsong.standin.StandInServer;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens Audio573400, Audio574140, Audio574146 and Audio574151, each opened from the home
 * screen with its manager and AudioService run as Android runs them: the list shows, and Track
 * info goes through the screen's own helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioListScreensTest {
	private static StandInServer server;

	private Application app;
	private AudioService audioService;
	private IntentService manager;
	private ActivityController<? extends AudioListActivity> controller;
	private AudioListActivity screen;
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

	/** Taps the screen's title on the home screen, and waits until its list shows the expanded playlist. */
	private void open(Class<? extends AudioListActivity> screenClass, Class<? extends IntentService> managerClass, int tracks)
			throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = Robolectric.setupService(AudioService.class);
		manager = Robolectric.buildIntentService(managerClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));

		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
		titles.performItemClick(null, index, 0);
		controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		assertEquals(titles.getItemAtPosition(index), screen.getTitle().toString());
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter().getItemCount() == tracks);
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
				if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
					audioService.onStartCommand(intent, 0, ++startId);
				else
					manager.onStartCommand(intent, 0, ++startId);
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

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses the row, picks Track info, and waits for the info dialog, which follows the progress dialog. */
	private View trackInfo(int index) throws InterruptedException {
		assertTrue(row(index).performLongClick());
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** Tags that MediaMetadataRetriever finds in the track at the url, or in any bundled one. */
	private static void tag(String url, int key, String value) {
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url != null ? url : "bundled"), key, value);
	}

	@Test
	public void remixesShowTheTagsOfARemoteFileAndATapPlaysTheTrack() throws Exception {
		open(Audio573400.class, Audio573400_PlaylistManager.class, 3);
		assertEquals("remixes 1", text(row(0), R.id.row_title));
		assertEquals("Bonus Remix", text(row(2), R.id.row_title));

		tag(server.url("/audio/remix-bonus.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		View info = trackInfo(2);
		assertEquals("Bonus Remix", text(info, R.id.title_text));
		assertEquals(screen.getString(R.string.heading_year), text(info, R.id.year_heading));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A remix to close with.", text(info, R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		row(1).performClick();
		runUntil(() -> audioService.isPlaying());
		assertEquals(server.url("/audio/remixes-2.wav"), audioService.getCurrentItem().url);
		layOut();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
	}

	@Test
	public void singlesShowTheGenreOfARemoteFile() throws Exception {
		open(Audio574140.class, Audio574140_PlaylistManager.class, 2);
		assertEquals("First Single", text(row(0), R.id.row_title));

		tag(server.url("/audio/single-1.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip hop");
		View info = trackInfo(0);
		assertEquals(screen.getString(R.string.heading_genre), text(info, R.id.year_heading));
		assertEquals("Hip hop", text(info, R.id.year_text));
		assertEquals("The first single.", text(info, R.id.description_text));
	}

	@Test
	public void featuresShowTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() throws Exception {
		open(Audio574146.class, Audio574146_PlaylistManager.class, 2);
		assertEquals("Intro", text(row(0), R.id.row_title));

		tag(null, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		tag(null, MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip hop");
		View info = trackInfo(0);
		assertEquals("Intro", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("Hip hop", text(info, R.id.year_text));
		assertEquals(screen.getString(R.string.heading_url), text(info, R.id.description_heading));
		assertEquals("intro.wav", text(info, R.id.description_text));

		View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/audio574146_track_info.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowDialog.getLatestDialog().dismiss();

		info = trackInfo(1);
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(server.url("/stream"), text(info, R.id.description_text));
	}

	@Test
	public void albumsShowTheYearOfARemoteFileAndNothingToLookUpEndsInTheToast() throws Exception {
		open(Audio574151.class, Audio574151_PlaylistManager.class, 3);
		assertEquals("album 1", text(row(0), R.id.row_title));

		tag(server.url("/audio/album-bonus.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
		View info = trackInfo(2);
		assertEquals("2012", text(info, R.id.year_text));
		assertEquals(server.url("/audio/album-bonus.wav"), text(info, R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The progress dialog shown again with no pending track, as for a row the list no longer has.
		screen.showDialog(3);
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
