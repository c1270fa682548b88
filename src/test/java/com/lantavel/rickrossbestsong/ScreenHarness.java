package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.lantavel.rickrossbestsong.standin.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: the services a screen starts or binds, run as Android runs them,
 * the home screen's entries, and the views a user taps and reads.
 */
final class ScreenHarness {
	/** The stand-in server for a test class: started before its first test, stopped after its last. */
	static final class Server extends ExternalResource {
		private StandInServer server;

		@Override
		protected void before() throws Throwable {
			server = StandInServer.start();
		}

		@Override
		protected void after() {
			server.stop();
		}

		String url(String path) {
			return server.url(path);
		}

		StandInServer standIn() {
			return server;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	final SetRingtoneService ringtoneService;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/**
	 * The services of a screen with this playlist manager: the playback and cache services bound
	 * as the screens bind them, and these two with the manager and the ringtone service getting
	 * the intents that the screen starts. The player takes every track for two minutes long.
	 */
	ScreenHarness(Class<? extends IntentService> managerClass) {
		IntentService manager = Robolectric.buildIntentService(managerClass).create().get();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = Robolectric.setupService(AudioService.class);
		cacheService = Robolectric.setupService(AudioCacheService.class);
		ringtoneService = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		for (Service service : new Service[] { audioService, manager, ringtoneService }) {
			services.put(service.getClass().getName(), service);
		}
		bind(new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class), audioService);
		bind(new Intent(app, AudioCacheService.class), cacheService);
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()),
				service.onBind(null));
	}

	/** Hands the services the screen started to them, as Android would, and runs the main looper, until done. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				Service service = services.get(intent.getComponent().getClassName());
				if (service != null)
					service.onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the track info dialog, which takes the progress dialog's place, and returns its content. */
	View trackInfo(Activity screen) throws InterruptedException {
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** The intent that a tap on the screen's entry on the home screen starts. */
	static Intent tapOnHome(Class<?> screen) {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int entry = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		titles.performItemClick(null, entry, entry);
		// The start is in the record of starts for a result too, where a test looks for the screen's own.
		shadowOf(home).getNextStartedActivityForResult();
		return shadowOf(home).getNextStartedActivity();
	}

	/** Opens the screen from the home screen's intent, and waits until its list shows this many tracks. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, int tracks) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(screen, tapOnHome(screen)).setup();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
		layOut(controller.get());
		return controller;
	}

	static void layOut(Activity screen) {
		View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	static View row(Activity screen, int index) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String trackTitle(Activity screen) {
		return text(screen.getWindow().getDecorView(), R.id.track_title);
	}

	/** The info of the stand-in's live stream: its song under the title, and its status page. */
	static void assertLiveStreamInfo(Activity screen, View info, String title) {
		assertTrue(text(info, R.id.title_text).startsWith(title + System.lineSeparator() + System.lineSeparator()));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
		assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
	}

	/** Long-presses the row and picks the entry of its context menu; returns how many entries the menu has. */
	static int chooseFromContextMenu(Activity screen, int index, int entry) {
		assertTrue(row(screen, index).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(entry).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return entries.getCount();
			}
		}
		throw new AssertionError("no such entry");
	}

	/** Draws the window of a screen or dialog into a PNG file to look at. */
	static void screenshot(Window window, String file) throws IOException {
		View decor = window.getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
