/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService keeps track of downloaded
 * copies. The playlist is either built at once from resource arrays or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio574148_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes each step, so broadcasts reach the controls only between the two; playback
 * state comes back through AudioServiceReceiver. The activity and the service share the playlist
 * field and pass Playlist objects back and forth, while shuffle and repeat choices persist in
 * shared preferences. Context-menu actions open a track-info dialog fed by background lookups, set
 * ringtones after a permission flow, and manage cached downloads, and CacheSyncTask reconciles
 * cache states once the cache service connects.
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
 * The activity itself is the click listener for the control buttons and the select and
 * context-menu listener for PlaylistAdapter, which receives this instance when refreshAdapter
 * creates it.
 */
public class Audio574148 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemSelectListener,
		PlaylistAdapter.ItemContextListener {

	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs. DIALOG_PROGRESS is shown first and its onPrepareDialog starts
	 * the lookup, then showTrackInfo swaps it for DIALOG_TRACK_INFO when the answer arrives.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Group ids for context-menu entries. onCreateItemContextMenu puts the row index in each
	 * entry's item id, so onContextItemSelected reads the action from the group id and the track
	 * from the item id.
	 */
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;

	/**
	 * Passed to ActivityCompat.requestPermissions before a track is set as a ringtone,
	 * notification or alarm sound.
	 */
	private static final String[] PERMISSIONS_FOR_WRITE = new String[] { 
		Manifest.permission.WRITE_EXTERNAL_STORAGE 
	};

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Details for the track-info dialog, filled by setTrackInfo and carried across recreation in
	 * the instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up; set when the progress dialog is requested and cleared
	 * by showTrackInfo, clearTrackInfo, a cancel or onDestroy.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadUrl against a stream's url and saved with the instance state; volatile,
	 * so a write on one thread is visible to reads on others.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist comes from the playlist manager rather than being built directly; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point that has both the service and the playlist starts track 0; onCreate
	 * clears it and each consumer clears it after use.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists, so
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showing the info dialog until its OK button or a cancel closes it; saved across
	 * recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheItem.Status cacheStatus;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up; onCreate fills it once from AppInfo, and the share text uses it
	 * for the app name.
	 */
	int appNameResId = -1;
	/**
	 * Pending ringtone request kept across the permission and settings screens: codes 1, 2 and 3
	 * pick ringtone, notification and alarm, and -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint values; applyThemeColors replaces them from the toolbar theme or the swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested covers the
	 * gap after bindService; together they keep onStart from binding twice and let onStop unbind a
	 * connection that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback service; every playback command from this screen goes through the
	 * service held here.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the null checks that follow allow
			// for get() giving null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Brings the seek bar, times and title in line with the service before the playlist is
			// reconciled.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			
			// Three cases: the service holds a non-empty playlist that is the same as ours, so its
			// object is adopted and the adapter switched to it, giving both one shared current
			// index; it holds a different non-empty playlist, which is left untouched; or it holds
			// none, so ours is handed over.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.autoForwardTimer = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.autoForwardTimer = 0;
					audioService.setAutoPlay(false);
				}
				
				// A track asked for by the launching intent wins over refreshPending; both are
				// cleared so only one play request is sent.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// Done after the playlist is settled, since getShuffleMode and getRepeatMode can fall
			// back on it.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the cache service. On connect it opens the shared cache file, calls
	 * mergeAndDelete with this screen's own cache file, and only then starts CacheSyncTask, so the
	 * task reads the merged entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio574148_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio574148.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// With the service gone there is no cache status to report.
			cacheStatus = null;
		}
	};

	// toggles the current time view to make it blink while paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows the view if it was hidden and hides it if shown, so the elapsed time
			// flashes while paused; stopBlinking leaves it visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reposts itself only while isPlaying is true, so a pause
	 * or stop ends the loop until updatePlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
				
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio574148_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventKey()
	{
		// The result is "audio_event", since "Audio" lowercases to "audio".
		return "Audio".toLowerCase() + "_event";
	}

	// *********************************************************
	// ********************** Receivers ************************
	// *********************************************************

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lantavel.rickrossbestsong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the outcomes of the LOAD, EXPAND and SAVE requests that loadPlaylist,
	 * expandPlaylist and savePlaylist send to Audio574148_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old playlist before the field is replaced: false when no
				// service is bound or the service holds a different list, true when it holds the
				// same one or none at all.
				boolean serviceHasSamePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasSamePlaylist = false;
				}
				
				// Taken first so the stored choices, or failing those the old playlist's modes,
				// carry over to the list the manager built.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the list through its static current playlist, not through the
				// intent.
				Playlist newPlaylist = Audio574148_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyServicePlaylist keeps the playing track selected in the new list and
					// hands the list to the service when it is the same playlist or the service
					// has none.
					applyServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// A loaded list is saved back at once; the expanded branch below skips this
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					// When the service already followed this playlist it is given the new object
					// directly as well, with autoForwardTimer reset.
					if (serviceHasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.autoForwardTimer = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} 
			else if ("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There was no saved list to load, so the tracks are built again from the resource
				// arrays.
				expandPlaylist();
			} 
			else if ("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceHasSamePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasSamePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio574148_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					
					if (serviceHasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.autoForwardTimer = 0;
					}
				}
				// Runs even when the manager produced no playlist, so the refresh action does not
				// stay spinning.
				stopRefreshAnimation();
			} 
			else if ("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the extra holds a name that
					// PlaylistStatus lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error needs handling here, since expansion is what
						// starts the refresh animation.
						case ERROR_EXPANDING: 
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Carries the service's broadcasts over to the on-screen controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist, or arriving with no service or no playlist, are
			// ignored, since isCurrentPlaylistPlaying is false in each of those cases.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.STATE");
				intent.getIntExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);

				switch (AudioService.State.valueOf(state)) 
				{
				// Preparing shows the pause button at once and zeroes the position, so the
				// controls respond before audio starts.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The no-track message is kept; any other title is blanked on stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// Playing goes through updatePlaybackUi, which reads the duration and restarts
					// the once-a-second progress loop.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused starts the blinking elapsed time; every other handled state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change rebinds all rows, so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.lantavel.rickrossbestsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message; otherwise, if the service has stopped
				// and the title isn't already that message, the title is blanked, matching the
				// Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// stopped => clear the text
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.lantavel.rickrossbestsong.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title alone.
				if (message != null) setTrackTitle(message);
			}
		}
	}

	// *********************************************************
	// ********************** Lifecycle ************************
	// *********************************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Local broadcasts stay inside this app's process; the receivers registered in onStart and
		// removed in onStop use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio574148_activity_title);

		// The music controls come from a ViewStub; if inflation gives no view, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id given in its own layout.
			controlsStub.setInflatedId(View.NO_ID); 
			View mainView = controlsStub.inflate();
			if (mainView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons may be missing from the layout, so each is checked before it is wired; play and
		// pause are kept in fields for updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
		if (tempButton != null) tempButton.setOnClickListener(this);
		tempButton = (ImageButton) findViewById(R.id.next);
		if (tempButton != null) tempButton.setOnClickListener(this);
		tempButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tempButton != null) tempButton.setOnClickListener(this);
		tempButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (tempButton != null) tempButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so it
		// can skip relaying itself out.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null)
		{
			// trackInfoPending is true when the info dialog was open or a lookup was still
			// running; either way a playlist load below uses a max age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key matches the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			// The last title shown is put back before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Flags that onCreateOptionsMenu reads, so the refresh item and its animation return
			// with the recreated screen.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			// -1 means no track to start, and a recreated screen has started it already. The
			// track is consumed by onServiceConnected or refreshAdapter, whichever has both the
			// service and the playlist first.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		// A load or expansion already running will answer through PlaylistManagerReceiver, so no
		// new request is sent in that case.
		if (!Audio574148_PlaylistManager.isLoadingOrExpanding(this)) {
			// if no expanded JSON playlist then expand one
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574148_track_types, R.array.Audio574148_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is in milliseconds, here one day. When the
				// track info dialog is showing or a lookup is pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Built synchronously from the files, titles, descriptions and types arrays under
				// a fixed playlist id, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio574148/playlist_7";
				expander = expander.addTracks(this, R.array.Audio574148_track_files, R.array.Audio574148_track_titles, R.array.Audio574148_track_descriptions, R.array.Audio574148_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// After recreation the saved flags are kept; on a fresh start they are worked out
			// again from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574148_track_types, R.array.Audio574148_track_files);
			}
			// A running load shows no animation; only an expansion does.
			if (Audio574148_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is recorded once at creation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the colours from the toolbar theme; onToolbarSwatchReady
		// calls it again when a swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// set player type on start
		playerType = PodcastPreferences.getPlaybackType(this);
	
		// ***** bind audio service
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it isn't running; audioService is filled
			// only later, in onServiceConnected.
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
			
		IntentFilter intents;

		// ***** AudioService
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering, so each onStart and onStop pair registers and unregisters once.
			intents = new IntentFilter("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED");
			intents.addAction("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intents.addAction("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED");
			intents.addAction("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED");
			intents.addAction("com.lantavel.rickrossbestsong.broadcast.ERROR");
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intents);
		}

		// ***** SetRingtoneService
		if (setRingtoneReceiver == null) {
			intents = new IntentFilter("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET");
			intents.addAction("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR");
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intents);
		}

		// ***** PlaylistManager
		if (playlistManagerReceiver == null) {
			intents = new IntentFilter("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intents.addAction("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intents.addAction("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intents.addAction("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intents.addAction("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.broadcast.ERROR");		
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intents);
		}
		
		// On a first start audioService is still null here, so this shows the no-track state until
		// the service connects.
		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saves the first fully visible row and the playlist's state so restoreListPosition can
		// scroll back later.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// A list still being saved or expanded is left alone; an expansion saves on its own
		// because expandPlaylist asks for SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio574148_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The task reads this activity's fields, so it is cancelled before the services are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also when the bind is still pending, and clears both flags so the next onStart
		// binds afresh.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// ***** AudioService
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// ***** SetRingtoneService
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// ***** PlaylistManager
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so setTrackTitle and updatePlaybackUi look the views up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the refresh action and clears progressWhenReady.
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reloaded on restart. EXPANDED expands again; SAVED loads
		// with a one-day max age.
		if (playlistExpandable) {
			// The ad refresh happens only for expandable playlists.
			AdManager.refresh();
			
			PlaylistStatus stat = Audio574148_PlaylistManager.readStatus(this);
			// After an expansion the list is expanded again and the method ends; any status other
			// than EXPANDED or SAVED leaves the current list as it is.
			if (stat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (stat == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The running lookup is cancelled and its pending item dropped, and the blinker is stopped
		// so it no longer toggles the time view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that after recreation the item is back in place when onPrepareDialog runs for
		// the progress dialog and starts the lookup again.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's ScrollView only while it shows; otherwise
		// the last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50) {
			// 50 is the request code requestWriteSettingsPermission uses for the settings screen.
			// If the right was granted, the stored request goes on to the storage permission
			// check; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					checkPermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permissionTrackIndex was stored by checkPermissionAndSetRingtone before the
				// system dialog opened.
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared on every outcome, including denial and unrelated codes, so no stale request can
		// fire later.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int colorBackground, int colorAccent)
	{
		// -1 means no background colour; the accent still goes to applyThemeColors, where -1 falls
		// back to the theme.
		if (colorBackground != -1) {
			toolbarColor = colorBackground;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(colorAccent);
	}

	// *********************************************************
	// ********************** Track info ***********************
	// *********************************************************

	private void setTrackInfo(AudioItem trackItem, TrackResult result)
	{
		// Only a real result, neither null nor the TrackResult.empty() instance (compared by
		// reference), adds the stream title and listener figures; artist, album and year are
		// always blank, so updateTrackInfoViews hides those rows.
		String shoutcastInfo;
		if (result != null && result != TrackResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			// With item title "Radio" and stream title "Song", the title becomes "Radio", two line
			// separators, then "Song"; an empty stream title leaves just "Radio".
			trackInfoTitle = result.getTitle().length() > 0 ? trackItem.title + lineSep + lineSep + result.getTitle() : trackItem.title;
			// A non-zero status reads as online and zero as offline, followed by current and
			// unique listeners, peak, maximum and bitrate, one per line.
			shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + 
					getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep + 
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSep + 
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSep + 
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = trackItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}
	
	void showTrackInfo(final AudioItem trackItem, final TrackResult result)
	{
		// The lookup is over, so its references are dropped at once; the UI work is posted to the
		// handler created with the activity, so it runs on the main thread whatever thread calls
		// this.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds a fresh one.
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(trackItem, result);
					// A new result always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(trackItem.url);
				}
			});
		}
	}

	/**
	 * A null url is never new. Any other url is new unless it equals lastBadUrl.
	 */
	private boolean isNewBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Clears the lookup once its answer has come, so a later cancel of the progress dialog finds no
	 * task to cancel.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/** Fills the info dialog's view from the trackInfo fields while it shows. */
	void updateTrackInfoViews()
	{
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or missing title shows the track_has_no_title text.
				titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			// Each section below follows one rule: heading, divider and text become visible
			// together when the field has text, and are all set to GONE otherwise.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistView != null) artistView.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumView != null) albumView.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearView != null) yearView.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					
					// The saved offset is applied after layout by posting to the ScrollView, and
					// only when a description is present.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null) descriptionView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, not only the first, so each showing reloads the views from the
		// fields.
		if (id == DIALOG_TRACK_INFO) {
			updateTrackInfoViews();
		}
		else if (id == DIALOG_PROGRESS) {
			// Preparing the progress dialog is what starts the lookup; onContextItemSelected sets
			// pendingTrackItem just before calling showDialog.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams go to TrackLoader; other tracks go to AssetInfoTask when bundled as
				// an asset and to StreamInfoTask otherwise. Each path stores its task in
				// trackInfoTask so cancelling the dialog can stop it.
				if (trackItem.trackType.isLiveStream()) {
					// A stream whose uri equals lastBadUrl is not queried again and gets the
					// empty result. A null uri also gets the empty result.
					if (isNewBadUrl(trackItem.url)) {
						pendingTrackItem = trackItem;
						TrackLoader task = new TrackLoader(new TrackInfoLoadListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[] { trackItem.url });
						return;
					}
					showTrackInfo(trackItem, TrackResult.empty());
					return;
				}
				pendingTrackItem = trackItem;
				TrackInfoCallback listener = new TrackInfoReadyCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String assetName = trackItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "audio" and asset "a.mp3" the path is "audio/a.mp3"; a null
						// or empty folder leaves "a.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;
						// openFd throws IOException when the asset can't be opened as a file
						// descriptor.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e) {
						// On failure the lookup state is cleared and ShowTrackInfoRunnable is
						// posted with the item instead of a task result.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, trackItem));
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { trackItem.url });
				return;
			}
			// With no item to look up, the progress dialog is removed on the next loop pass, and a
			// toast tells that there is no track info.
			if (handler != null) {
				handler.post(new TrackInfoFailedRunnable(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field because updateTrackInfoViews and onSaveInstanceState reach the
			// dialog's views through it; the dialog is built once per id until removeDialog, so
			// this view serves later showings.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so a later recreation treats the
							// dialog as closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the running lookup and removes the dialog; with no task
					// running, the cancel only dismisses it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// *********************************************************
	// ********************** Playlist *************************
	// *********************************************************
	
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the bound service holds a playlist that isSamePlaylist accepts, whether it
		// is playing, paused or stopped; false when either side is missing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// replaces the service playlist while keeping the currently playing track selected
	private void applyServicePlaylist(Playlist newPlaylist)
	{
		// Skipped with no service or no new list; when the service holds no playlist, the new one
		// is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null) {
				Playlist.checkState();
				// matches compares the service list with this activity's playlist field, which the
				// caller has already set to newPlaylist; when they match, only the player state is
				// copied across.
				if (!oldServicePlaylist.matches(playlist)) {
					// A service list for some other playlist is left playing, and nothing is
					// handed over.
					if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the old list's current item is still the one the service plays, that
					// index is reused; otherwise the service's item is looked up in the new list,
					// first as an item and then by url. Example: the service plays the track now
					// at index 5 of the new list, so index 5 becomes current.
					int currentIndex = oldServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, from a failed lookup or no current item, is applied only if
					// isValidIndex accepts it; otherwise the new list keeps its own index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's player state, which saveListState later
				// records.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Reset on every handover, as in the other places that give the service a playlist.
			audioService.autoForwardTimer = 0;
		}
	}
    
	private void refreshAdapter()
	{
		if (recyclerView == null) return;
		
		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap in the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574148));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by saveListState, or 0 if none was saved.
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// A launch track plays only when the service is stopped, or paused on another
			// playlist, so a track already running on this list is left alone; autoPlayTrack is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!refreshPending) return;
			else {
				// With refreshPending set, track 0 starts under the same condition.
				boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}
	
	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON file with the given max age. The answer is
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
		Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.action.LOAD", null, this, Audio574148_PlaylistManager.class);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", "Audio574148_playlist.json");
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		// The manager's current playlist is seeded with an expander that carries only this
		// screen's id and modes and no tracks; the tracks come from the resource array ids put in
		// the extras.
		Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574148_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio574148/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio574148_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574148_track_files);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574148_track_titles);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574148_track_descriptions);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574148_track_types);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", "Audio574148_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
		// call savePlaylist.
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.action.SAVE", null, this, Audio574148_PlaylistManager.class);
		intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", "Audio574148_playlist.json");
		// The manager takes the list from its static current playlist, so it is set before the
		// service starts.
		Audio574148_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu has run there is no refresh item, so the request is kept in
		// progressWhenReady and replayed there.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, so 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", index);
					if (playlist != null) {
						// Player state and current index are written only when a playlist exists;
						// commit writes synchronously.
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}	
	}
	
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	// *********************************************************
	// ********************** Playback UI **********************
	// *********************************************************

	private void applyThemeColors(int toolbarAccentColor)
	{
		// -1 means no swatch colour, so the toolbar theme style supplies the primary colour; if
		// the theme has no toolbar style, primaryColor keeps its previous value.
		if (toolbarAccentColor == -1)
		{
			int attr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarAccentColor = ThemeAttrs.getColorFromStyle(ThemeAttrs.obtainStyle(this, attr));
				primaryColor = toolbarAccentColor;
			}
		}
		else {
			primaryColor = toolbarAccentColor;
		}

		// The accent starts as the primary colour and becomes the toolbar style's text colour when
		// that style exists, with the primary as fallback.
		accentColor = primaryColor;

		int attr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			accentColor = ThemeAttrs.getTextColorFromStyle(ThemeAttrs.obtainStyle(this, attr), primaryColor);
		}

		// Transport buttons and times take the primary colour and the shuffle and repeat
		// indicators the accent; updateShuffleIndicator and updateRepeatIndicator later retint
		// those two by mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	private void setTrackTitle(String nowPlaying)
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
		statusText = nowPlaying;
	
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlaying);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	private void stopBlinking()
	{
		// Nothing happens until the time view has been looked up; the view is made visible again
		// so a stop during the hidden phase doesn't leave the time blank.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
		
	private void updatePlaybackUi()
	{
		// Looked up on every call, because onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is live only when the service holds this screen's playlist.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				if (audioService.isTrackLoaded()) {
					// The bar's range is the track duration, so progress values are positions in
					// the unit the service reports.
					seekBar.setMax(audioService.getDuration());
					
					// The service's now-playing text replaces the title only when none is shown
					// yet or it reads as no track, so a blanked or error title is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					String time;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int totalDuration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

					if (audioService.isPlaying())
					{
						// Restarts the once-a-second progress loop.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while the service holds this playlist; the time
				// label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
					{
						if (fromTouch && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// With another playlist or no service, the controls fall back to the idle no-track
			// state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			stopBlinking();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while this screen's playlist is playing, otherwise the play
		// button; exactly one of the two is visible.
		boolean showingPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// SEQUENTIAL resets the icon and uses the accent; SHUFFLE keeps the icon and uses the
			// primary colour, so the mode shows in the tint.
			switch (mode) 
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
				
			case SHUFFLE:
				color = primaryColor;
				break;
				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}	
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon;
			// ALL_TRACKS first gets the theme's colorPrimary, but the filter set after the switch
			// replaces it with primaryColor.
			switch (mode) 
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text on screen rather than
			// queueing behind it.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// *********************************************************
	// ******************** Shuffle / repeat *******************
	// *********************************************************

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat choices are stored in this file.
		return getSharedPreferences("com.lantavel.rickrossbestsong.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The activity's list is reshuffled each time SHUFFLE is chosen.
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from ours; when
				// onServiceConnected made them one object, it was just shuffled above and is not
				// shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// Stored under PLAYLIST_MODE, where loadShuffleMode reads it; commit writes
				// synchronously.
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Sent to the service as well as set on the list, so the running playback follows the new
		// mode.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatMode gives OFF when nothing is stored, so the fallbacks below apply only when
		// no preferences object comes back.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException for a stored name that the enum lacks.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	// *********************************************************
	// ********************** Options menu *********************
	// *********************************************************
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item always shows in the toolbar with the share icon; otherwise
		// it is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while needRefreshAction is set, and is kept in
		// refreshMenuItem so the animation helpers can expand and collapse it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A start requested before the menu existed is replayed now.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}		

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expansion rebuilds the list.
			saveListState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.repeat_mode_all:
			// Repeat entries need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.share:
			String nowPlaying = "";
			
			// With a loaded track, the text is the service's now-playing text wrapped in
			// listening_to, then the track url when it is shareable. Example: now playing "Song"
			// with a shareable url gives listening_to for "Song", a space, then the url.
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlayingRaw = audioService.getNowPlayingText();
				if (nowPlayingRaw != null && nowPlayingRaw.length() > 0 && !nowPlayingRaw.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingRaw);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no loaded track, the list's current item is described by getNowPlayingText.
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}
			
			// With nothing to describe, the text is listening_to with the app name.
			if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			result = true;
			break;

		case R.id.shuffle_mode_off:
			// result stays false for the shuffle entries, so super.onOptionsItemSelected receives
			// them too.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		default:
			break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu popupMenu = shuffleItem.getSubMenu();
			if (popupMenu != null) {
				// The radio item matching the stored shuffle mode is checked each time the menu
				// opens.
				MenuItem itemToTest = popupMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToTest != null) {
					itemToTest.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu popupMenu = repeatItem.getSubMenu();
			if (popupMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF is the default, so any mode not listed also checks the off item.
				int resId = R.id.repeat_mode_off;
				switch (mode) 
				{
				case ONE_TRACK: resId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem itemToTest = popupMenu.findItem(resId);
				if (itemToTest != null) {
					itemToTest.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	// *********************************************************
	// ********************** Context menu *********************
	// *********************************************************

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int rowId)
	{
		// Each entry's item id is the row index and its group id the action; rows outside the
		// playlist get no entries.
		if (playlist != null && playlist.isValidIndex(rowId)) {
			AudioItem trackItem = playlist.getItem(rowId);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(TRACK_INFO_GROUP_ID, rowId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices with a phone radio; notification, alarm
			// and share depend only on their flags.
			if (ringtoneMenuEnabled && hasPhoneService()) menu.add(RINGTONE_GROUP_ID, rowId, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(NOTIFICATION_SOUND_GROUP_ID, rowId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(ALARM_SOUND_GROUP_ID, rowId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(SHARE_GROUP_ID, rowId, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemIndex = item.getItemId();
		// An item id of -1 goes straight to the superclass.
		if (menuItemIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId == TRACK_INFO_GROUP_ID) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null) {
						// The lookup itself starts in onPrepareDialog once the progress dialog is
						// shown.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			}

			switch (groupId) {
			case RINGTONE_GROUP_ID:
				if (ringtoneMenuEnabled) {
					// Without the write-settings right the settings screen opens first and
					// onActivityResult resumes with checkPermissionAndSetRingtone; codes 1, 2 and
					// 3 stay with the request the whole way.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, menuItemIndex);
					}
					else {
						requestWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;

			case NOTIFICATION_SOUND_GROUP_ID:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, menuItemIndex);
					}
					else {
						requestWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;

			case ALARM_SOUND_GROUP_ID:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, menuItemIndex);
					}
					else {
						requestWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;

			case SHARE_GROUP_ID:
				if (shareMenuEnabled) {
					Intent intent = null;
					// The share text describes the chosen row, not the playing track.
					if (playlist != null) {
						AudioItem nowPlayingItem = playlist.getItem(menuItemIndex);
						if (nowPlayingItem != null) {
							String nowPlaying = getNowPlayingText(nowPlayingItem);
							if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Groups 11 to 19 cover download, playback and cache actions on a single row.
			case 11:
				// download and play when ready
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					// Only downloadable items that aren't live streams are fetched.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
						// RequestCodes.next gives each PendingIntent its own request code, so the
						// system doesn't merge it with an earlier one holding an equal intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.lantavel.rickrossbestsong.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio574148_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TITLE", title);
						}
						// The play intent also carries the playlist id, the manager's action
						// prefix and a PendingIntent that loads the saved playlist file.
						Intent loadIntent = Audio574148_PlaylistManager.createLoadIntent(this, "Audio574148_playlist.json");
						playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true and the play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.url, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// add to download queue
				if (playlist != null) {
					// Queued without autoplay, through the bound service when there is one and a
					// DOWNLOAD intent otherwise.
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", trackItem.url);
							intent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.downloadFile(trackItem.url);
						}
					}
				}
				break;

			case 13:
				// remove from download queue
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound service; without it nothing happens.
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.url);
					}
				}
				break;

			case 14:
			case 15:
				// Both ids play the row.
				playTrackAt(menuItemIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop apply only when the row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.autoForwardTimer = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.autoForwardTimer = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 18:
				// rewind to the beginning
				if (audioService != null && playlist != null) {
					// For the service's current track the player seeks to 0 and the saved progress
					// is reset; for any other row only the saved progress is reset, which needs
					// the cache service.
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
						audioService.autoForwardTimer = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUrl(menuItemIndex), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getItemUrl(menuItemIndex), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19:
				// delete cached file
				if (playlist != null) {
					// Deletes the cached copy through the bound service, or with a DELETE intent
					// when it isn't bound.
					AudioItem trackItem = playlist.getItem(menuItemIndex);
					if (trackItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", trackItem.url);
							startService(intent);
						}
						else {
							audioCacheService.deleteCachedFile(trackItem.url);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group reports the item as consumed, even when its conditions stopped
			// any action.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	private String getNowPlayingText(AudioItem item)
	{
		// Example: title "Song", album "LP", artist "Band" gives "Song (LP, Band)"; artist alone
		// gives "Song (Band)". A shareable url follows after a space, an untitled item uses its
		// url, and the whole is wrapped in listening_to, or "" when nothing is known.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				
				if (showAlbum || showArtist || showYear) {
					nowPlaying += " (";
					if (showAlbum) {
						nowPlaying += album;
						if (showArtist) nowPlaying += ", " + artist;
						if (showYear) nowPlaying += ", " + year;
					}
					else {
						if (showArtist) {
							nowPlaying += artist;
							if (showYear) nowPlaying += ", " + year;
						}
						else {
							if (showYear) nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (item.hasShareableUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	// *********************************************************
	// ********************** Ringtones ************************
	// *********************************************************

	private boolean canWriteSettings()
	{
		// Below API level M the write-settings right needs no grant, so the answer is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String url)
	{
		// This is false when the cache service is unbound or the url is null or empty.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button value; back or a
		// touch outside goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void checkPermissionAndSetRingtone(int requestCode, int menuItemIndex)
	{
		// The request is stored first so it survives the system permission dialog and
		// onRequestPermissionsResult can finish it.
		permissionRequestCode = requestCode;
		permissionTrackIndex = menuItemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the explanation comes first and the
			// system request follows only OK; the negative button or a cancel drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button) {
								case Dialog.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;

								case Dialog.BUTTON_POSITIVE:
									// Uses the stored code, which still equals requestCode.
									ActivityCompat.requestPermissions(Audio574148.this, PERMISSIONS_FOR_WRITE, permissionRequestCode);
									break;
									
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, PERMISSIONS_FOR_WRITE, requestCode);
			return;
		}
		// Already granted: the sound is set now and the pending request cleared.
		switch (requestCode) {
		case 1:
			setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int menuItemIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = menuItemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button) {
						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;

						case Dialog.BUTTON_POSITIVE:
							// Opens the system page for this package's write-settings right;
							// request code 50 brings the answer to onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lantavel.rickrossbestsong"));
							startActivityForResult(intent, 50);
							break;
							
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private void setRingtone(int menuItemIndex, int type) 
	{
		// Checks run in order: storage mounted, playlist present, row valid, not a live stream,
		// and for ringtones a phone radio; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(menuItemIndex)) {
					item = playlist.getItem(menuItemIndex);
				}
				if (item != null)
				{
					// live streams can't be used as ringtones
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio574148.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio574148.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, which does the work.
						Intent intentService = new Intent(Audio574148.this, SetRingtoneService.class);
						intentService.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM", item);
						intentService.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intentService.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intentService);
					}
				}
				else {
					Toast.makeText(Audio574148.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio574148.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio574148.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	// *********************************************************
	// ********************** Selection ************************
	// *********************************************************

	@Override
	public final void onItemSelected(int index)
	{
		// do not allow selections when the playlist has not been loaded
		if (index < 0) return;
		
		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			// The list index is set before the adapter item is read, and the service gets this
			// same list object.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// When the adapter gives no item, or no service is bound, nothing is sent.
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.autoForwardTimer = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			// If the service isn't bound yet, the play intent is also bound with BIND_AUTO_CREATE,
			// and onServiceConnected refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.autoForwardTimer = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current index, or 0 with no playlist.
					playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.prev:
				// When the service holds this list it moves tracks itself; otherwise only the
				// list's selection moves and nothing plays.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio574148.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio574148.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle:
				// The indicator toggles between the two modes and toasts the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
				// each.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) 
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	// *********************************************************
	// ********************** Cache sync ***********************
	// *********************************************************

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reaches the activity's playlist and services through
		 * it on a background thread.
		 */
		Audio574148 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Read once per run, so the whole pass uses one policy.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean offlineEnabled = CachePolicy.isDownloadEnabled();
				if (activity.audioService != null) {
					// Items are compared with the service's current item only when the service
					// holds this list; otherwise with AudioItem.empty().
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemId = item.url;
							boolean isCurrent = item.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(itemId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
								// The downloaded flag is dropped when caching is off or the file
								// is gone; a DOWNLOADED status without the flag is settled by the
								// file instead, complete if it exists and NONE if not.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(itemId))) {
										// cache not found, so move to none state without a download
										activity.audioCacheService.setItemComplete(itemId, false);
										dirty = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(itemId)) {
										activity.audioCacheService.setItemComplete(itemId, true);
									}
									else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
									}
									dirty = true;
								}
								CacheItem.Status state = cacheItem.status;
								// Queued items are restarted when offline downloads are allowed.
								if (offlineEnabled && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isServicePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current track is out of date and becomes STOPPED.
									activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.STOPPED);
									dirty = true;
								}
							}
							// finally check currently playing
							if (isServicePlaylist && isCurrent) {
								// The current item's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED when paused; a stopped service
								// leaves it as is and doesn't mark the pass dirty.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.PAUSED);
								}
								dirty = true;
							}
						}
					}
				}
				else {
					// Without the playback service only the downloaded flags are reconciled, by
					// the same file rules.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemId = item.url;
							if (activity.audioCacheService.hasItem(itemId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(itemId)) {
										continue;
									}
									activity.audioCacheService.setItemComplete(itemId, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(itemId)) {
										activity.audioCacheService.setItemComplete(itemId, true);
									}
									else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any cache entry was changed during the pass.
			return dirty;
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dirty = (Boolean) result;
			// Rows are redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
