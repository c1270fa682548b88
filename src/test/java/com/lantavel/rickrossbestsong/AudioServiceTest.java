/*
 * Runs AudioService under Robolectric's ServiceController, with ShadowMediaPlayer giving every
 * source a length of TRACK_MILLIS, and records its local broadcasts as short strings in events.
 * Tests send play, pause, next, previous and stop intents through startCommand and idle the main
 * looper, so the player's callbacks have run before anything is checked. events() drains the
 * record, so each assertion sees only what the steps since the last call caused. bindService
 * builds a fresh three-track playlist (one asset, two remote files) and gives it to the service
 * before each test.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService started and bound as the screens do it, playing a list of an asset and remote files on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String URL = "http://localhost/track";
	/**
	 * The length every registered MediaInfo reports; finishTrack idles exactly this long to reach
	 * a track's end.
	 */
	private static final int TRACK_MILLIS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper and emptied by events().
	 */
	private final List<String> events = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Raised before each command so every startCommand gets a new id, as Android gives them.
	 */
	private int startId;

	@Before
	public void bindService() {
		playlist = new Playlist();
		playlist.id = "Test/playlist_0";
		// Track 0 is the bundled assets/audio/intro.wav, the others remote files.
		playlist.tracks.add(new AudioItem("intro.wav", "Track 0", "", AudioItem.TrackType.ASSET));
		// Maps any source set from a file descriptor to the key "asset", so the MediaInfo below is
		// found for the bundled track 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(TRACK_MILLIS, 0));
		for (int i = 1; i < 3; i++) {
			playlist.tracks.add(new AudioItem(URL + i, "Track " + i, "", AudioItem.TrackType.FILE));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new MediaInfo(TRACK_MILLIS, 0));
		}
		IntentFilter filter = new IntentFilter();
		// Five actions are registered, but onReceive records only four kinds: state, now-playing
		// text, error and position.
		for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
				AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR})
			filter.addAction(action);
		// An IntentFilter matches only when it holds every category the broadcast intent carries,
		// so DEFAULT is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, for example "STATE_CHANGED" from an action
				// ending in ".STATE_CHANGED"; the names compared below must be those last
				// segments.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (name.equals("STATE_CHANGED"))
					events.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				else if (name.equals("NOW_PLAYING_TEXT_CHANGED"))
					events.add("text " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
				else if (name.equals("ERROR"))
					events.add("error " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
				else if (name.equals("POSITION_CHANGED"))
					events.add("position " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
			}
		}, filter);

		Intent start = new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		controller = Robolectric.buildService(AudioService.class, start).create().bind();
		// The binder that onBind returns holds the service in serviceRef, which gives the test
		// direct calls alongside the intents.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		// The playlist has to be set before any play intent, since play(index) picks its track
		// from it.
		service.setPlaylist(playlist);
	}

	private void send(String action) {
		send(new Intent(action, null, app, AudioService.class));
	}

	private void send(Intent intent) {
		// withIntent sets the intent that startCommand delivers; idling afterwards runs the
		// prepare and state callbacks the command posted.
		controller.withIntent(intent).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	private void finishTrack() {
		// Advances the main looper's clock by one track length, which lets ShadowMediaPlayer reach
		// the track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
	}

	/** The events since the last call. */
	private List<String> events() {
		// Copies before clearing, so the caller gets the events and the next call starts from
		// empty.
		List<String> seen = new ArrayList<String>(events);
		events.clear();
		return seen;
	}

	@Test
	public void playPauseResumeSeekAndStop() {
		play(1);
		// The now-playing text is broadcast first, then Preparing, then Playing.
		assertEquals(Arrays.asList("text Track 1", "Preparing", "Playing"), events());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Track 1", service.getNowPlayingText());
		// isStreaming is true for a remote file; the asset track 0 gives false, as the
		// end-of-track test checks.
		assertTrue(service.isPlaying() && service.isTrackLoaded() && service.isStreaming());
		assertEquals(TRACK_MILLIS, service.getDuration());
		assertEquals("Track 1", shadowOf(controller.get()).getLastForegroundNotification()
				.extras.getString(NotificationCompat.EXTRA_TITLE));

		// The seek is called directly, and its position broadcast arrives before the Paused that
		// the pause intent causes.
		service.seekTo(400);
		send(service.getPauseAction());
		assertEquals(Arrays.asList("position 400", "Paused"), events());
		assertTrue(service.isPaused());
		assertEquals(400, service.getPosition());
		// Pausing takes the service out of the foreground without stopping it.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// Playing the paused track again resumes it: only Playing is broadcast, and the 400 ms
		// position is kept instead of the track being reloaded.
		play(1);
		assertEquals(Arrays.asList("Playing"), events());
		assertEquals(400, service.getPosition());

		send(service.getStopAction());
		assertEquals(Arrays.asList("Stopped"), events());
		assertTrue(service.isStopped());
		// After a stop, both position and duration read -1.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		// After the stop, an index of -1 plays track 0, not track 1, which was last played.
		play(-1);
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void nextAndPreviousWrapAroundTheEndsOnlyUnderRepeatAll() {
		play(0);
		// In the default mode, next from track 0 goes to track 1 and keeps playing.
		send(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			// Only ALL_TRACKS wraps: next from 2 goes to 0 and previous from 0 goes to 2; in every
			// other mode the index stays at 2 or 0 and playback stops.
			boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
			play(2);
			send(service.getNextAction());
			assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
			assertEquals(mode.name(), wraps, service.isPlaying());
			play(0);
			send(service.getPreviousAction());
			assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
			assertEquals(mode.name(), wraps, service.isPlaying());
		}
	}

	/** A list loaded in SHUFFLE mode makes its play order from the current track when it first moves. */
	@Test
	public void underShuffleNextAndPreviousFollowOnePlayOrderFromTheCurrentTrack() {
		// Kept to show at the end that shuffling never reorders the playlist's own track list.
		List<AudioItem> tracks = new ArrayList<AudioItem>(playlist.tracks);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		play(1);
		// The order starts at track 1, and two nexts must reach the other two tracks, so together
		// they make the set {0, 1, 2}.
		List<Integer> order = new ArrayList<Integer>(Arrays.asList(1));
		for (int i = 0; i < 2; i++) {
			send(service.getNextAction());
			order.add(playlist.getCurrentIndex());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(order));
		// Next past the last track of the play order stops playback, because no repeat mode is
		// set.
		send(service.getNextAction());
		assertTrue(service.isStopped());
		send(service.getPreviousAction());
		// With order [1, a, b] and playback stopped after b, previous goes to a, which is
		// order.get(1).
		assertEquals(order.get(1), Integer.valueOf(playlist.getCurrentIndex()));
		send(service.getPreviousAction());
		send(service.getPreviousAction());
		// Two more previous steps go from a to 1, then stop at the start of the order with the
		// index left at 1.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
		assertEquals(tracks, playlist.tracks);
	}

	@Test
	public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
		play(1);
		// Drops the events from starting track 1, so only what its end causes is checked.
		events();
		finishTrack();
		// In the default mode the end of track 1 loads track 2, and the end of track 2, the last,
		// stops playback.
		assertEquals(Arrays.asList("text Track 2", "Preparing", "Playing"), events());
		finishTrack();
		assertEquals(Arrays.asList("Stopped"), events());

		// ONE_TRACK makes the end of track 2 load track 2 again, as its repeated text shows.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(2);
		events();
		finishTrack();
		assertEquals(Arrays.asList("text Track 2", "Preparing", "Playing"), events());

		// ALL_TRACKS makes the end of track 2 wrap to the asset track 0, which is not streamed.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals(Arrays.asList("text Track 0", "Preparing", "Playing"), events());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aSourceThatFailsBroadcastsAnError() {
		// Setting this source throws, so loading fails: Stopped is broadcast, and then an error
		// naming the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 1), new IOException("unreachable"));
		play(1);
		assertEquals(Arrays.asList("text Track 1", "Preparing", "Stopped", "error Track 1 could not be loaded"), events());

		MediaInfo breaksOff = new MediaInfo(TRACK_MILLIS, 0);
		// The track fails 500 ms into its 1000 ms, so finishTrack reaches the error before the
		// track's end.
		breaksOff.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 2), breaksOff);
		play(2);
		events();
		finishTrack();
		assertEquals(Arrays.asList("Stopped", "error Track 2 could not be loaded"), events());
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndThenPlaysTheTrackByItsTitle() {
		// With no playlist set, the play intent's playlist id matches nothing, so the service has
		// to load that playlist first.
		service.setPlaylist(null);
		Intent load = Audio573395_PlaylistManager.createLoadIntent(app, "Audio573395_playlist.json");
		// The intent carries an index, a playlist id, a title and a PendingIntent; the service
		// sends the PendingIntent and stays stopped until the playlist arrives.
		send(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
				.putExtra(AudioService.EXTRA_TITLE, "Track 2")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, RequestCodes.next(), load, 0)));
		// The load intent showing up as a started service proves the PendingIntent was sent.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The static callback hands the loaded playlist to the service, and idling lets the
		// service act on it.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		// The track is picked by its title "Track 2", which is index 2, not by the intent's index
		// 0.
		assertSame(playlist.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());
		// Playing the pending track after the load goes through without a stop in between.
		assertFalse(events().contains("Stopped"));
	}
}
