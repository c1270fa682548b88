/*
 * Shows a playlist of audio tracks, drives a bound playback service and a bound cache service, and
 * mirrors their state in the transport controls and list rows. A playlist that cannot expand is
 * built at once from resource arrays. One that can expand is loaded or expanded by the playlist
 * manager service, whose broadcasts replace `playlist` and hand it to the player. onStart binds
 * both services and registers three local receivers, and onStop undoes each of them. Button taps,
 * list taps and context menu picks become intents or calls to the player or the cache service, and
 * playback broadcasts update the seek bar, time texts and title. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the activity's playlist and the service's copy.
 */
package com.lantavel.rickrossbestsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's selection and
 * context-menu listener, which is why refreshList passes `this` three times when it builds the
 * PlaylistAdapter.
 */
public class Audio574038 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Name of the preferences file read by getPrefs for the PLAYLIST_MODE and REPEAT_MODE keys. It
	 * is a separate store from getPreferences, which holds the list position.
	 */
	private static final String AUDIO_ACTIVITY_PREFS_NAME   = "com.lantavel.rickrossbestsong.AudioActivity";
	/**
	 * Joined with PLAYLIST_UNIQUE_ID and a "/" into the playlist id that onCreate and
	 * expandPlaylist give to the builder.
	 */
	private static final String PLAYLIST_FOLDER             = "Audio574038";
	private static final String PLAYLIST_UNIQUE_ID          = "playlist_3";
	/**
	 * A value of -1 means no track should start on its own. autoPlayTrack returns to this value
	 * after it has been used once.
	 */
	private static final int DEFAULT_AUTO_PLAY_TRACK        = -1;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog starts
	 * the info lookup, and the info dialog shows what the lookup found.
	 */
	static final int TRACK_INFO_DIALOG_ID                   = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID          = 3;
	/**
	 * Cache file opened on each cache-service connection. The older per-activity cache file is
	 * merged into it and then deleted.
	 */
	private static final String CACHE_FILENAME              = "audio_cache.dat";
	/**
	 * File name given to the playlist manager for loading, saving and expanding, and for the load
	 * intent attached to download-and-play.
	 */
	private static final String PLAYLIST_FILENAME           = "Audio574038_playlist.json";

	/**
	 * These request codes double as context-menu group ids 1 to 3 and as the stored
	 * permissionGroup. One number therefore identifies the ringtone kind through the permission
	 * round trip.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE     = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM        = 3;

	/**
	 * The app name's resource id, resolved once in onCreate. It fills the share text when no track
	 * text is available.
	 */
	int appNameResId = -1;

	private static boolean firstRun = true;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AdHelper cacheServiceHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;

	/**
	 * Together with pendingTrackId, this remembers which ringtone action and which track wait on a
	 * permission dialog or the settings screen. A value of -1 means nothing is pending, and each
	 * finishing path resets both fields.
	 */
	private int permissionGroup = -1;
	private int pendingTrackId = -1;
	private boolean startProgressWhenActionReady;
	/**
	 * Controls whether the options menu keeps the refresh item. It is set only for playlists that
	 * can expand and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * The track info fields below are written into the saved state, so a recreated screen can show
	 * the same dialog, text and scroll offset again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;
	/**
	 * Compared by isDifferentFromLastBad, so a stream URL that failed before skips the lookup. It
	 * is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	/**
	 * The track whose info is being fetched. If it is non-null when the screen is recreated,
	 * onCreate knows a lookup was pending and loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;
	private int toolbarSwatchColor;

	private static AndromoActivity.ParentChecker themeMatcher = new AndromoActivity.ParentChecker();

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;

	/**
	 * One toast object is reused, so a new shuffle or repeat message replaces the text on screen
	 * instead of queueing behind the last one.
	 */
	private Toast toast = null;

	/**
	 * Start colors for the tints. They stay in use only when applyThemeColors finds no toolbar
	 * theme and gets no accent color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBinding is true from bindService until onServiceConnected. This stops onStart from
	 * binding twice, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	private boolean retainingInstance;

	/**
	 * Toggled by each blink run, so the current-time text alternates between shown and hidden.
	 */
	private boolean timeVisible = false;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * While playback is paused, each run flips the visibility of the current-time view. It does
	 * nothing before that view has been looked up, and stopTimeBlink ends it with the view
	 * visible.
	 */
	private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start. It is used by
	 * onServiceConnected or refreshList, whichever first has both a playlist and a service, and is
	 * then reset to -1.
	 */
	private int autoPlayTrack = DEFAULT_AUTO_PLAY_TRACK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio574038_activity_title);

		// The music controls are inflated into the stub. With NO_ID, the inflated root keeps the
		// id from its own layout instead of taking one from the stub.
		final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// These lazy lookups share fields with updatePlayPauseButtons, so both places use the same
		// button objects.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list is assumed present in audio_main. Its adapter is created later by refreshList,
		// once a playlist exists.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// Becomes true when a track info lookup was running before recreation. The playlist load
		// below then passes a max age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title right away, before the service
			// connects and refreshControls runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen has started the intent's track already.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", DEFAULT_AUTO_PLAY_TRACK);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always false here, so only autoPlayTrack can start playback when the playlist first
		// appears.
		playFirstOnLoad = false;

		// If the manager is already loading, no second request is sent. This activity waits for
		// that load's broadcast instead.
		final boolean loading = Audio574038_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574038_track_types, R.array.Audio574038_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The default max age is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. While
				// the info dialog is showing or pending, 0 is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot expand is built in memory from the four resource arrays
				// and shown at once. No manager broadcast is involved.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_FOLDER + "/" + PLAYLIST_UNIQUE_ID;
				final Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio574038_track_files,
						R.array.Audio574038_track_titles, R.array.Audio574038_track_descriptions,
						R.array.Audio574038_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags. A recreated screen has already restored
			// them from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio574038_track_types, R.array.Audio574038_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Puts the spinner back if an expansion is still running, for example after a
			// rotation.
			if (Audio574038_PlaylistManager.isExpanding(this)) {
				startProgressRefresh();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the accent color from the toolbar theme, because
		// no swatch color exists yet.
		applyThemeColors(-1);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row, plus the player state and current index when a playlist
		// exists. restoreListPosition reads the row back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a preference change takes effect the next time the screen
		// returns.
		playerType = PodcastPreferences.getPlaybackType(this);

		// Binds to the player with a START intent and PLAYER_TYPE 0. The guard keeps a second
		// onStart from binding again before the first connection arrives.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field to null, so every start registers exactly one of each.
		if(audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lantavel.rickrossbestsong.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if(ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Runs with whatever service exists now. Before the first connection this shows disabled
		// controls and the no-track title, and onServiceConnected refreshes them again.
		refreshControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists that can expand react here. Status EXPANDED starts a new expansion,
		// status SAVED reloads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio574038_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Puts a builder playlist with only its id and modes in the manager's shared slot. It then
	 * sends the resource ids of the four arrays and the file name so the manager can expand and
	 * save. The result comes back as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio574038_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_FOLDER + "/" + PLAYLIST_UNIQUE_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio574038_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574038_track_files);
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574038_track_titles);
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574038_track_descriptions);
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574038_track_types);
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgressRefresh();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the screen is about to be recreated for a configuration change, and cleared
		// again in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise no offset is
		// written, and restoring reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		// A toolbar color of -1 means no swatch was found, so the controls keep their background
		// and only the tints are updated.
		if (toolbarColor != -1) {
			toolbarSwatchColor = toolbarColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves a playlist that can expand unless the manager is already saving. It then cancels
		// the cache sync, unbinds both services and unregisters all three receivers.
		if (playlistExpandable && !Audio574038_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these references makes the next refreshControls or setTrackTitle look the views
		// up again.
		titleView = null;
		seekBar = null;
		stopProgressRefresh();
	}

	@Override
	public void onDestroy() {
		// Cancels a running info lookup so its callback does not arrive after the screen is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the effective modes. For example, a stored
		// REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and SEQUENTIAL checks
		// shuffle_mode_off.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int id = R.id.shuffle_mode_on;
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				final MenuItem shuffleSubItem = shuffleMenu.findItem(id);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				final MenuItem repeatSubItem = repeatMenu.findItem(id);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When the share action is enabled it is shown in the toolbar with its own icon. Otherwise
		// it is removed from the menu.
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item only for playlists that can expand. A spinner that was requested
		// before the menu existed is started now, which is what startProgressWhenActionReady
		// records.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startProgressRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// these items after the mode is set.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The repeat choices take effect only when a playlist exists. Without one, the item
			// falls through to super.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// Saves the list position before expanding, so restoreListPosition returns to the same
			// row when the expanded list arrives.
			case R.id.refresh: {
				handled = true;
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				handled = true;
				String shareTitle = "";
				// When the service has a track loaded, this uses its now-playing text and the
				// item's shareable URL. For example, "Song" with URL "u" gives the listening_to
				// text for "Song" followed by " u".
				if (audioService != null && audioService.isTrackLoaded()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareTitle = describeNowPlaying(playlist.getCurrentItem());
				}

				// Used only when neither the service nor the playlist gave any text. The app's
				// name then fills the share text.
				if (shareTitle.length() == 0) {
					final String appName = AppInfo.getName(this, appNameResId);
					shareTitle = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(shareIntent);
				break;
			}
			default: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out any empty part, and adds the URL when it
	 * is shareable. For example, title "T", artist "A" and year "Y" give "T (A, Y)". An untitled
	 * item uses its URL alone, and an empty result returns "" instead of a listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String track = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				track = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (item.hasShareableUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track = track + item.url;
				}
			} else {
				final String url = item.url;
				// For an untitled item, the URL is used without checking hasShareableUrl.
				if (url != null && url.length() > 0) {
					track = item.url;
				}
			}
		}
		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		// The menu item id carries the track index and the group id selects the action. Groups 1
		// to 4 and 6 match the menu.add calls in onCreateItemContextMenu.
		final int trackId = item.getItemId();
		// An item id of -1 carries no track, so the item goes straight to super.
		if (trackId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone actions pass two gates. System write-settings access is requested
				// first, and setRingtoneWithPermission then checks storage permission.
				case 1: {
					handled = true;
					if (ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackId);
						}
					}
					break;
				}
				case 2: {
					handled = true;
					if (notificationMenuEnabled) {
						if(canWriteSettings()) {
							setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, trackId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, trackId);
						}
					}
					break;
				}
				case 3: {
					handled = true;
					if (alarmMenuEnabled) {
						if(canWriteSettings()) {
							setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, trackId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, trackId);
						}
					}
					break;
				}
				// Stop and pause act only when the service plays this playlist and the chosen
				// track is its current one. Autoplay is turned off first, so the service does not
				// move to another track.
				case 17: {
					handled = true;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackId)) {
						audioService.autoForwardTimer = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 16: {
					handled = true;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackId)) {
						audioService.autoForwardTimer = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// For the current track this seeks to 0 and resets the cached progress. For any
				// other track only the cached progress is reset. The list is redrawn only when one
				// of these happened.
				case 18: {
					handled = true;
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackId)) {
							audioService.autoForwardTimer = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemUrl(trackId), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUrl(trackId), 0);
							updated = true;
						}
						if (updated) {
							final RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Storing the item and then showing the progress dialog makes onPrepareDialog
				// start the lookup for this item.
				case 6: {
					handled = true;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					break;
				}
				// Download then play. A PLAY intent for this track, and a load intent for the
				// saved playlist file, are wrapped in PendingIntents with separate
				// RequestCodes.next values so the two stay distinct. The cache service fires the
				// play intent when the download ends. If the cache service is not bound, the same
				// request goes out as a DOWNLOAD intent.
				case 11: {
					handled = true;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackId);
						// Only downloadable items that are not live streams qualify. Other items
						// are ignored without a message.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final Playlist playlistSnapshot = playlist;
							final String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.lantavel.rickrossbestsong.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", trackId);
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
							if (playlistSnapshot != null) {
								playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_ID", playlistSnapshot.id);
							}
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_MANAGER_PREFIX",
									Audio574038_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio574038_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url, false,
											true, pendingIntent);
								} else {
									final Intent downloadIntent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
											audioItem.url);
									downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service is not bound.
				case 19: {
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.url);
							} else {
								final Intent deleteIntent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
										audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Downloads without playing. The AUTOPLAY extra is false on the intent used when
				// the service is not bound.
				case 12: {
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.url);
							} else {
								final Intent downloadIntent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
										audioItem.url);
								downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service, and this case has no intent path when
				// it is not bound.
				case 13: {
					handled = true;
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 4: {
					handled = true;
					// Shares one track using the same text rules as the toolbar share. A missing
					// playlist or item shows a toast instead of starting the share.
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						int errorId = -1;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackId);
							if (audioItem != null) {
								String shareTitle = describeNowPlaying(audioItem);
								if (shareTitle.length() == 0) {
									final String appName = AppInfo.getName(this, appNameResId);
									shareTitle = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorId = R.string.error_no_playlist;
						}
						if (errorId != -1) {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Both groups start the chosen track.
				case 14:
				case 15: {
					handled = true;
					playTrackAt(trackId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Groups not listed here return super's result directly and skip the handled flag.
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private static String getAnalyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574038_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable when the theme matcher accepts "material".
		return themeMatcher.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reads "listIndex" from the activity-private preferences, defaulting to row 0, and scrolls to
	 * it.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. Without a
	 * TelephonyManager it returns true. A false result hides the ringtone menu and blocks setting
	 * a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's, then updates the indicator,
	 * stores the mode name and shows the optional message. Choosing SEQUENTIAL only changes the
	 * mode field and does not restore any earlier order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is not reshuffled when hasSameOrderAs reports the same order
				// as the activity's list. This matters when both fields hold one shared object, as
				// after onServiceConnected, which was already shuffled above.
				boolean reshuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrderAs(playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the message is shown.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// loadShuffleMode gives null only when getPrefs returns null, because a missing key
		// defaults to SEQUENTIAL. The playlist, service and SEQUENTIAL fallbacks apply only in
		// that case.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String key = "PLAYLIST_MODE";
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE tints the button with primaryColor. SEQUENTIAL sets the shuffle icon and uses
	 * secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleImageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					shuffleImageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Mirrors getEffectiveShuffleMode. A missing REPEAT_MODE key gives OFF, so the fallbacks run
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String key = "REPEAT_MODE";
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(key, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
	 * primaryColor. OFF shows the repeat icon in secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color = secondaryColor;
			switch (repeatMode) {
				case ALL_TRACKS: {
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(
							ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				case ONE_TRACK: {
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case OFF: {
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
				default:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, stores the mode name
	 * and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// The first call creates the toast with empty text. Later calls only swap its text and
		// show it again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}

	// Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types that setRingtoneForItem uses are accepted. Any
		// other value throws.
		final String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	private void setRingtoneWithPermission(int group, int viewIndex) {
		// The action and track are stored before the permission check, so the rationale dialog and
		// onRequestPermissionsResult can find them later. Both are cleared once the action runs
		// directly.
		permissionGroup = group;
		pendingTrackId = viewIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			switch (group) {
				// The permission group picks the RingtoneManager type: ringtone for 1,
				// notification for 2, alarm for 3.
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
					setRingtoneForItem(viewIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_ALARM: {
					setRingtoneForItem(viewIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
					setRingtoneForItem(viewIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				default: {
					break;
				}
			}
			permissionGroup = -1;
			pendingTrackId = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored permissionGroup doubles as the request code,
										// so onRequestPermissionsResult can tell which ringtone
										// kind was requested.
										ActivityCompat.requestPermissions(Audio574038.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionGroup);
										break;
									}
									default:
										// Cancel, or dismissing the dialog, drops the pending
										// action.
										permissionGroup = -1;
										pendingTrackId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionGroup = -1;
								pendingTrackId = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone group. A grant runs the stored track with the matching
		// type, and both pending fields are cleared afterwards whether or not permission was
		// granted.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionGroup = -1;
		pendingTrackId = -1;
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API level 23 (M), writing system settings needs no runtime grant, so this is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Explains the need first, then opens the system page for this package's write-settings
	 * access. The outcome comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int group, int viewIndex) {
		permissionGroup = group;
		pendingTrackId = viewIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lantavel.rickrossbestsong"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default:
								permissionGroup = -1;
								pendingTrackId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionGroup = -1;
						pendingTrackId = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				// Whether access was given is judged with canWriteSettings, not with resultCode.
				// When it was given, the stored action continues to the storage permission check.
				if (canWriteSettings()) {
					if (permissionGroup != -1 && pendingTrackId != -1) {
						setRingtoneWithPermission(permissionGroup, pendingTrackId);
					}
				} else {
					permissionGroup = -1;
					pendingTrackId = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which branches on `which`. Back or an outside tap goes
		// to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void setRingtoneForItem(int viewIndex, int ringtoneType) {
		// Checks in this order: external storage is mounted, a playlist exists, the index is
		// valid, the track is not a live stream, and either the device has phone service or the
		// type is not a ringtone. Each failed check shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(viewIndex)
							? playlist.getItem(viewIndex) : null;
				if (audioItem != null) {
					if (!audioItem.trackType.isLiveStream()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist folder and the
							// ringtone type. Its result is broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields while it shows.
	 */
	void updateTrackInfoViews() {
		// Each of the five sections shows its heading, divider line and text only when its field
		// is non-empty, and otherwise hides all three. The title alone falls back to a placeholder
		// string.
		if (showingTrackInfo && trackInfoView != null) {
			final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description's
						// height and scroll range are known.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time the progress dialog is shown, so each showDialog call starts a fresh
		// lookup for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				updateTrackInfoViews();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					// Live streams use TrackLoader, assets use AssetInfoTask on a file descriptor,
					// and other URLs use StreamInfoTask. Each stores its task so the progress
					// dialog's cancel can stop it.
					if (audioItem.trackType.isLiveStream()) {
						// A stream URL equal to lastBadUrl skips the lookup and shows the dialog
						// with the title only.
						if (isDifferentFromLastBad(audioItem.url)) {
							pendingTrackInfoItem = audioItem;
							final TrackLoader.TrackLoadListener listener = new TrackLoadListenerImpl(this, audioItem);
							final TrackLoader task = new TrackLoader(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						} else if (handler != null) {
							handler.post(new ShowBasicTrackInfoRunnable(this, audioItem));
						}
					} else {
						pendingTrackInfoItem = audioItem;
						final TrackInfoCallback listener = new TrackInfoCallbackImpl(this, audioItem);
						if (audioItem.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String asset = audioItem.url;
								final String folder = playlist != null ? playlist.folder : null;
								// A playlist folder is put in front of the asset name. For
								// example, folder "music" and url "a.mp3" open "music/a.mp3",
								// while a null or empty folder opens "a.mp3".
								if (folder != null && !"".equals(folder)) {
									asset = folder + "/" + asset;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
											showToast(getString(R.string.track_could_not_be_loaded,
													audioItem.title));
										}
									});
								}
							}
						} else {
							final StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// Without a pending item, for example when the dialog is prepared with nothing
					// chosen, a posted error runnable reports it.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Called when a lookup ends. The task references are cleared at once, and the dialog work is
	 * posted to the main thread through the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					String shoutcast;
					// A non-empty result adds the stream title after two line breaks. For example,
					// "Radio" and "Live Show" give "Radio", a blank line, then "Live Show". A
					// status block follows: online for any nonzero status, then current, unique,
					// peak and max listeners and bitrate, one per line.
					if (result != null && result != TrackResult.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String title = item.title;
						final String trackDescription = result.getTitle();
						if (trackDescription.length() > 0) {
							title += lineSeparator + lineSeparator + trackDescription;
						}
						trackInfoTitle = title;
						shoutcast = getString(
								result.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
								result.maxListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so those sections hide. The scroll
					// offset starts at 0 so the new text opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so a later cancel of the progress dialog finds no task to cancel.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A new track's info opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private boolean isDifferentFromLastBad(final String url) {
		// A null URL gives false. For example, lastBadUrl null and url "x" give true, while url
		// equal to lastBadUrl gives false.
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * False without a bound cache service, with an empty URL, or when the URL's entry has no file.
	 */
	private boolean hasCachedFile(final String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// The info view is inflated again each time the dialog is created, and
				// updateTrackInfoViews reads it through this field. OK and cancel clear
				// showingTrackInfo, so a rotation after closing does not reopen the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops a running lookup and removes the dialog, so the next
						// request creates and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Builds entries only for a valid index. The ringtone entry also needs phone service,
		// matching the check in setRingtoneForItem.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemSelected(int itemIndex) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int itemIndex) {
		// Moves the activity's index first. The track starts only when the adapter has an item at
		// that index and the service is known.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			// The service gets this same playlist object, so index and mode changes made here are
			// seen by the player. Autoplay is turned off before the PLAY intent with the track
			// index is sent.
			audioService.setPlaylist(playlist);
			audioService.autoForwardTimer = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			// When not yet bound, the PLAY intent is also used to bind, and onServiceConnected
			// refreshes the controls. When already bound, they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
			// The service comes from a reference held by the binder. If that reference is empty,
			// audioService stays null and the null checks below skip the playlist work.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;

			refreshControls();

			// A service already paused on this playlist restarts the time blink, so a returning
			// user sees the paused state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist storedAudioPlaylist = audioService.getPlaylist();
				// An empty service receives the activity's playlist. A service holding the same
				// playlist has its object adopted by the activity and the adapter, so both share
				// one index and state. A different playlist in the service is left alone.
				if (storedAudioPlaylist == null || storedAudioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.autoForwardTimer = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(storedAudioPlaylist)) {
					playlist = storedAudioPlaylist;
					audioService.autoForwardTimer = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(storedAudioPlaylist);
					}
				}
				// The autoplay track from the intent wins over playFirstOnLoad. Both are consumed
				// here so refreshList does not start the track a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = DEFAULT_AUTO_PLAY_TRACK;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrackAt(0);
					playFirstOnLoad = false;
				}
			}
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
			// Opens the shared cache file, merges the older per-activity file into it, then starts
			// a CacheSyncTask that checks cache entries against files on disk.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.openCache(CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio574038_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio574038.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int itemId = v.getId();
			if (itemId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.autoForwardTimer = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (itemId == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the activity's index moves, and the list is redrawn to
				// show it.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.Trigger.MANUAL);
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows the matching message.
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// Each tap cycles through the repeat modes: OFF to ONE_TRACK, then ALL_TRACKS,
				// then back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service exists and holds a playlist with this playlist's identity,
		// according to isSamePlaylist.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored while the service is playing some other playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.STATE");
				intent.getIntExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a State name.
				AudioService.State playbackState = AudioService.State.valueOf(state);
				switch (playbackState) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop, the title is cleared unless it already shows the no-track text.
						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						// refreshControls reads duration and position and, while the track plays,
						// starts the once-a-second progress polling.
						refreshControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the list, so row icons follow the player.
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only after the seek bar has been looked up, for example
				// by refreshControls.
				if (seekBar != null) {
					final int msec = intent.getIntExtra("com.lantavel.rickrossbestsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormatter.format(msec));
				}
			} else if ("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped and the title shows something other than no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.State.Stopped
							&& (statusText != null) && (!statusText
							.equals(getString(R.string.no_track)))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lantavel.rickrossbestsong.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Both branches decide sameCurrentPlaylist before `playlist` is replaced, so they
				// compare the service's playlist with the old one. A service without a playlist
				// also counts as same.
				boolean sameCurrentPlaylist = false;
				if (audioService != null) {
					final Playlist storedAudioPlaylist = audioService.getPlaylist();
					if (storedAudioPlaylist == null ||
							storedAudioPlaylist.isSamePlaylist(playlist)) {
						sameCurrentPlaylist = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// Takes the manager's shared playlist and applies the stored modes to it. It is
				// then synced with the service, shown and saved, and handed to the service when
				// that service was playing the old list.
				final Playlist sharedPlaylist = Audio574038_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					savePlaylist();
					if (sameCurrentPlaylist) {
						// audioService is non-null here, because sameCurrentPlaylist can only be
						// true when a service existed.
						audioService.setPlaylist(playlist);
						audioService.autoForwardTimer = 0;
					}
					refreshControls();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							final AudioService.State state = audioService.getState();
							if (state == AudioService.State.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			} else if ("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing was loaded from the file, the list is built by expanding the
				// resource arrays.
				expandPlaylist();
			} else if ("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved (the expand request already
				// asked for a save) and the refresh spinner is stopped.
				boolean sameCurrentPlaylist = false;
				if (audioService != null) {
					final Playlist storedAudioPlaylist = audioService.getPlaylist();
					if (storedAudioPlaylist == null || storedAudioPlaylist.isSamePlaylist(playlist)) {
						sameCurrentPlaylist = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist sharedPlaylist = Audio574038_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (sameCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.autoForwardTimer = 0;
					}
				}
				stopProgressRefresh();
			} else if (!"com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopProgressRefresh();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}

		/**
		 * The caller has already set `playlist` to newPlaylist, so the matches check compares the
		 * service's copy with the new list. If they differ and share an identity, the service's
		 * position is carried over, and the player state is always copied. The new list is then
		 * handed to the service. For a different identity the method returns early and hands
		 * nothing over.
		 */
		private void syncPlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist storedAudioPlaylist = audioService.getPlaylist();
				if (storedAudioPlaylist != null) {
					Playlist.checkState();
					if (!storedAudioPlaylist.matches(playlist)) {
						if (!storedAudioPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						// Set newPlaylist index to current stored index
						int index = storedAudioPlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(
								storedAudioPlaylist.getItem(index),
								audioService.getCurrentItem())) {
							index = -1;
							// Try to find stored index in newPlaylist
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = newPlaylist.indexOf(currentItem);
								if (index == -1) {
									index = newPlaylist.indexOf(currentItem.url);
								}
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.autoForwardTimer = 0;
			}
		}
	}

	@Override
	protected void onUserLeaveHint(){}

	private void stopProgressRefresh() {
		// Collapses the refresh action view to stop the spinner, and clears the deferred start so
		// onCreateOptionsMenu will not restart it.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenActionReady = false;
	}

	/**
	 * startProgressWhenActionReady means "start the spinner once the refresh action exists". If
	 * the menu item is already there the spinner starts now and the flag stays false. If not, the
	 * flag is set and onCreateOptionsMenu starts it later.
	 */
	private void startProgressRefresh() {
		boolean deferred = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			deferred = true;
		}

		startProgressWhenActionReady = deferred;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int accentColor) {
		// With -1 the accent comes from the toolbar theme's style, when that attribute resolves to
		// a nonzero resource. A swatch accent is used as it is.
		if (accentColor == -1) {
			int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				TypedArray toolbarStyle = ThemeAttrs.obtainStyle(this, themeRes);
				accentColor = ThemeAttrs.getColorFromStyle(toolbarStyle);
				primaryColor = accentColor;
			}
		} else {
			primaryColor = accentColor;
		}
		// The secondary color is the theme's text color, with the primary color as fallback. The
		// transport buttons, title and times get the primary tint. Shuffle and repeat get the
		// secondary tint until their indicators are redrawn for the current modes.
		secondaryColor = primaryColor;
		int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeAttrs.getTextColorFromStyle(
					ThemeAttrs.obtainStyle(this, themeRes), primaryColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}
		TextView curTimeTextView = (TextView)findViewById(R.id.time_current);
		if (curTimeTextView != null) {
			curTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totTimeTextView != null) {
			totTimeTextView.setTextColor(primaryColor);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
		// onCreate shows it again.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		if (blinkHelper != null) {
			// Does nothing until the current-time view has been looked up. After that it stops the
			// blink and leaves the view visible.
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshControls() {
		// The seek bar is looked up again on each call and enabled only while the service plays
		// this playlist. Otherwise the controls reset to 0:00 with the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing is shown yet or the
					// no-track text is showing, so an error or status text is not overwritten.
					if (titleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time;
					final int position = audioService.getPosition();
					// A position or duration of -1 shows "0:00". A playing track schedules
					// progressRunnable one second later to keep the bar moving.
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					final int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Dragging the bar seeks the service only
				// while it plays this playlist, but the time text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
														final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and when the service holds this playlist.
		// Otherwise the play button shows, so exactly one of the two is visible.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void refreshList() {
		// Creates the adapter on the first call and only swaps its playlist afterwards. It then
		// scrolls back to the saved row.
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574038));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay starts the intent's track under the rule below and is then reset whether or
			// not it started. Without autoplay or playFirstOnLoad the method returns early,
			// leaving playFirstOnLoad as it is.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// Autoplay runs only when the service reports stopped, or paused on a different
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = DEFAULT_AUTO_PLAY_TRACK;
			} else if (playFirstOnLoad) {
				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			playFirstOnLoad = false;
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, which happens when no row is completely visible (for example an empty
			// list), is stored as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.action.SAVE",
				null, this, Audio574038_PlaylistManager.class);
		saveIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot rather than through the
		// intent. The SAVE intent carries only the file name.
		Audio574038_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved file and passes the allowed age. The answer arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent(
				"com.lantavel.rickrossbestsong.Audio574038.PlaylistManager.action.LOAD",
				null, this, Audio574038_PlaylistManager.class);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Reconciles the cache entries of the playlist with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		Audio574038 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isDownloadEnabled();
				// With a service, all cache rules apply, including download queueing and play
				// states. Without one, only the checks of downloaded state against files on disk
				// run.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item takes the place
					// of the current item, so no row counts as the current one.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A downloaded entry whose file is missing, or whose storage is
								// not ready, is marked incomplete. An entry with status DOWNLOADED
								// but no downloaded flag is marked complete if the file exists,
								// and otherwise reset to NONE.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.hasCachedFile(url))) {
										activity.audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReady && activity.hasCachedFile(url)) {
										activity.audioCacheService.setItemComplete(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status state = cacheItem.status;
								// A QUEUED entry starts downloading when downloads are allowed and
								// the item qualifies. A PLAYING or STREAMING entry that is not the
								// service's current item is marked STOPPED.
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// or PAUSED while paused. When it is neither playing nor paused, it is
							// skipped.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.Status newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Without a service, a downloaded entry whose file is present, and
								// any entry not in the DOWNLOADED status, are left unchanged.
								if (cacheItem.downloaded) {
									if (storageReady && activity.hasCachedFile(url)) {
										continue;
									}
									activity.audioCacheService.setItemComplete(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.hasCachedFile(url)) {
										activity.audioCacheService.setItemComplete(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground decides the redraw. The list is redrawn only when
			// the task was not cancelled, something changed and the list still exists.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
