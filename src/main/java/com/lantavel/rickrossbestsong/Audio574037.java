/*
 * Runs one playlist screen of an audio player: it lists a Playlist above seek, transport and
 * shuffle/repeat controls, and leaves playback to AudioService, which it binds and commands with
 * action Intents. A playlist that needs expanding is loaded, expanded and saved by
 * Audio574037_PlaylistManager, whose local broadcasts replace the playlist field and push it to
 * the service; otherwise onCreate builds it from resource arrays. onStart binds the audio and
 * cache services and registers three receivers, and onStop reverses this. Context menu entries set
 * sounds after permission checks, share, show track info fetched in the background, or drive
 * AudioCacheService downloads.
 */
package com.lantavel.rickrossbestsong;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the control buttons and as the playlist adapter's selection and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter three times, once
 * as context and once for each listener role.
 */
public class Audio574037 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextListener
{

    /** Name of SaveInstanceState option on whether or not to show the track info dialog. */
    private static final String TRACK_INFO_OPTION = "ShowingTrackInfo";
    /** Name of SaveInstanceState option on whether or not we are getting track info in background. */
    private static final String GETTING_TRACK_INFO_OPTION = "GettingTrackInfo";
    /** Name of SaveInstanceState option on the last url for which track info was requested. */
    private static final String TRACK_INFO_URL = "LastBad7Html";
    /** Name of SaveInstanceState option on the scroll position of the track info dialog. */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys under which onSaveInstanceState stores the track info dialog's text fields; onCreate
     * reads them back so a recreated dialog can be refilled by updateTrackInfoViews without a new
     * lookup.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle keys for the refresh-menu state, the expandable flag and the displayed title;
     * onCreate restores all four before deciding whether to load or build the playlist.
     */
    private static final String REFRESH_ANIMATING_OPTION = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_OPTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_OPTION = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_OPTION = "StatusText";
    /**
     * Intent extra read only on a fresh onCreate: a track index to start once both the playlist
     * and the audio service are available, or -1 when absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /** Name of the Intent action for starting the audio service. */
    private static final String START_ACTION = "com.lantavel.rickrossbestsong.audio.action.START";
    /** Name of the Intent action for playing a track at a given index. */
    private static final String PLAY_TRACK_ACTION = "com.lantavel.rickrossbestsong.audio.action.PLAY";
    /** Name of the broadcast Intent action for the service state changing. */
    private static final String STATE_CHANGED = "com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED";
    /**
     * Local broadcast actions that AudioServiceReceiver listens for, alongside STATE_CHANGED and
     * TRACK_CHANGED; onStart puts all five into one IntentFilter.
     */
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED";
    /** Name of the broadcast Intent action for a track change. */
    private static final String TRACK_CHANGED = "com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED";
    private static final String SERVICE_ERROR = "com.lantavel.rickrossbestsong.broadcast.ERROR";

    /**
     * Extras placed on Intents for AudioService and AudioCacheService; the play action carries
     * EXTRA_TRACK_INDEX, and the download-then-play path also carries the playlist id, manager
     * prefix, title and a PendingIntent that reloads the playlist file.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lantavel.rickrossbestsong.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lantavel.rickrossbestsong.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.rickrossbestsong.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lantavel.rickrossbestsong.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.lantavel.rickrossbestsong.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.lantavel.rickrossbestsong.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lantavel.rickrossbestsong.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT";
    /**
     * Extras read from AudioService broadcasts: the state name for STATE_CHANGED, the position for
     * POSITION_CHANGED, the text for NOW_PLAYING_TEXT_CHANGED and the message for SERVICE_ERROR.
     */
    private static final String EXTRA_STATE = "com.lantavel.rickrossbestsong.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lantavel.rickrossbestsong.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE";

    /**
     * Actions used to start AudioCacheService directly when it is not bound, with the track URL in
     * EXTRA_FROM_URI; when it is bound, the same work is done by calling cacheService methods.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.lantavel.rickrossbestsong.AudioCache.action.DELETE";

    /**
     * Broadcasts from SetRingtoneService, plus the three extras setRingtoneFromItem puts on its
     * start Intent: the AudioItem, the playlist folder and a RingtoneManager type.
     */
    private static final String RINGTONE_SET = "com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.lantavel.rickrossbestsong.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions sent to Audio574037_PlaylistManager (load, expand, save) and the broadcasts
     * PlaylistManagerReceiver handles in reply.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of the playlist manager requests: file name and maximum age for loading, the four
     * resource array ids expandPlaylist passes, a save-after-expanding flag, and the status name
     * carried by PLAYLIST_ERROR.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE = "com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS";
    /**
     * The saved playlist file name accompanies every load, expand and save request; PLAYLIST_KEY
     * is set as playlistId on both expanders this screen builds.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio574037_playlist.json";
    private static final String PLAYLIST_KEY = "Audio574037/playlist_2";

    /**
     * Shuffle and repeat modes are stored under PREFS_NAME as enum names and parsed back with
     * valueOf; the list position, player state and current track are kept instead in the
     * activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.lantavel.rickrossbestsong.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** Where we save scroll position. */
    private static final String PREF_LIST_INDEX = "listIndex";

    /** Where we save the current PlayerState of the playlist. */
    private static final String PREF_PLAYER_STATE = "playerState";

    /** Where we save the current track index of the playlist. */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Maximum age passed with a playlist load: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     * onCreate passes 0 instead when the track info dialog was showing or being fetched.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000L;

    /** Request codes for the storage permission, one per sound type. */
    private static final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 also select the sound type: requestRingtoneSave and onRequestPermissionsResult
     * both switch on them to choose TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int WRITE_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches on it to resume a
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids: 3 is the progress dialog whose preparation starts the lookup, and 2 is
     * the result dialog that showTrackInfo opens once data arrives.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /** Used to verify that the parent activity is reachable before showing an Up navigation arrow. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady when the swatch isn't -1, and used as the music controls'
     * background color.
     */
    private int toolbarSwatchColor;
    /** Text currently shown as the track title. */
    private String statusText;
    /** The bound audio service. */
    private AudioService audioService;
    /** Receiver that gets broadcasts from AudioService when stuff changes. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection's callbacks and cleared in onStop after unbinding; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /** Receiver that gets broadcasts from SetRingtoneService when ringtone has been set. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver that gets broadcasts from PlaylistManager when it's loaded the playlist. */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all three receivers are registered with it, so they get only
     * broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /** Async Task for synchronizing cached files with the cache database. */
    private CacheSyncTask cacheSyncTask;

    /** The View that shows all the text in the track info dialog. Stored here so we can save/restore the scroll Y. */
    private View trackInfoView;
    /** Scroll Y of the track info dialog so we can save/restore the scroll position. */
    int trackInfoScrollY;
    /** Record track info in these variables so we can persist to a Bundle. */
    String trackInfoTitle;
    /**
     * fillTrackInfo sets album, artist and year to empty strings, which updateTrackInfoViews
     * treats as absent and hides.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The item whose track info is being retrieved. */
    AudioItem pendingItem;
    /** When metadata is being retrieved, this holds a reference to that task. */
    TrackInfoTask infoTask;
    /**
     * Holds the URL of the last live stream whose status page could not be read (error -3 or -1,
     * recorded by Audio574037_TrackLoadListener). A live stream with the same URL is not fetched again.
     */
    volatile String lastUrl;

    /** Whether or not playlist allows expansion; set in Bundle. */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played on the next service connection or playlist refresh that finds
     * both playlist and service, and the flag is then cleared; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /** Set in {@link #onRetainCustomNonConfigurationInstance()}. */
    private boolean retainedInstance;

    /**
     * Created in onCreate; the layout manager is also what saveScrollPosition reads and
     * restoreScrollPosition moves.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, kept only when refreshNeeded is true at menu creation and
     * null otherwise, so the animation calls can run before or without the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu then starts it. It is saved in the Bundle across recreation.
     */
    private boolean refreshAnimating;
    /**
     * True for an expandable playlist; it decides whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info result dialog is meant to be open; its OK and cancel handlers
     * clear it, and onCreate restores it from the Bundle.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. AudioService can hold a different one;
     * isPlayingCurrentPlaylist compares the two and gates most service-driven UI updates.
     */
    private Playlist playlist;
    private AdHelper cacheListener;

    /**
     * Views looked up lazily by their setters; onStop and playTrack drop seekBar or trackTitleView
     * so the next use finds the current view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate replaces it with the app name's resource id.
     */
    int appNameResId = -1;
    /**
     * Both hold -1 when no sound-setting request is outstanding; they carry the type and track
     * across a permission dialog or the settings screen and are read back by the result callbacks.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyThemeColors sets them; primary colors the transport controls and
     * texts, secondary the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True between playerConnection's onServiceConnected and either its onServiceDisconnected or
     * the unbind in onStop.
     */
    private boolean serviceBound = false;
    /** When we've asked to bind the service, save a boolean to help us avoid binding twice. */
    private boolean bindRequested = false;
    /** Controls whether the option to set the current track as a phone RINGTONE is visible. */
    private boolean ringtoneEnabled = true;
    /** Controls whether the option to set the current track as a NOTIFICATION SOUND is visible. */
    private boolean notificationEnabled = true;
    /** Controls whether the option to set the current track as an ALARM SOUND is visible. */
    private boolean alarmEnabled = true;
    /** Whether or not we show the "Share" item in the context menu. */
    private boolean shareEnabled = true;
    /** Whether or not the "Share" item is shown as an action in the Toolbar. */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker run; the value read before flipping decides the visibility for that
     * run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that showTrackInfo and the lookup
     * paths post here run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching Intent, -1 when none; onServiceConnected or
     * refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it adopts or feeds the service's playlist, then runs any pending autoplay;
     * onStart binds with it only when neither serviceBound nor bindRequested is set, and playTrack
     * binds with it when serviceBound is false.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service instance;
            // audioService is null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and title reflect whatever
            // the service was already doing.
            refreshPlaybackUi();
            // A paused service playing this screen's playlist starts the current-time blink,
            // matching what the Paused broadcast does.
            if (null != audioService && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startTimeBlink();
            }
            if (null != playlist && null != audioService)
            {
                // Three cases: the service holds a non-empty copy of the same playlist, so this
                // screen adopts the service's instance with its current position; the service has
                // none or an empty one, so this screen's playlist is handed over; or it holds a
                // different non-empty playlist, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.autoForwardTimer = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching Intent takes precedence over the pending
                // first-track autoplay, and both are cleared once used. Example: autoPlayTrack 4
                // plays track 4 even when autoPlayPending is true.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are updated whether or not a playlist exists, reading the saved modes
            // first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes; audioService keeps the last instance until onDestroy or
            // a new connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file is opened before mergeAndDelete is given this screen's own cache file
            // name, and only then is CacheSyncTask started, since its loop queries cacheService
            // for every playlist URL.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio574037_cache.dat");
            // A new task for each connection; onStop cancels it, and its loop checks isCancelled
            // between items.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio574037.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheService itself is kept; only the flag and cacheListener are reset.
            cacheListener = null;
        }
    };

    /** Toggles the visibility of the current time while playback is paused. */
    private RepeatingTask blinker = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (null != currentTimeView)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Visibility is applied from the old value before flipping, so starting from
                // timeVisible false the first run hides the time and the next shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * A {@link Runnable} that gets executed every second while playing. Keeps the UI in sync with the actual position
     * in the media player.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Works only with a connected service and a found seek bar; otherwise the chain stops
            // without rescheduling.
            if (null != audioService)
            {
                if (null != seekBar)
                {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar then receives -1,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (-1 != position)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Call it again if it's playing!
                    if (audioService.isPlaying())
                    {
                        // Reschedules itself one second later only while the service is playing,
                        // so the loop ends on pause or stop; refreshPlaybackUi starts it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Builds the share text for an item: title, optional details in parentheses, and optionally the URL. */
    private String getNowPlayingText(AudioItem item)
    {
        // Starts empty and stays empty for a null item, or for one with neither a title nor a URL.
        String text = "";
        if (null != item)
        {
            String title = item.title;
            if (null != title && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Details go in parentheses only when at least one of artist, album and year is
                // non-empty. Example: title "Song", empty artist, album "Live", year "1999" gives
                // "Song (Live, 1999)"; a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        // With an artist, album and year follow after commas: artist "A", album
                        // "B" and no year give "Song (A, B)".
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable URL is appended after a single space; otherwise the text is the
                // title with its details.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                // Without a title the text is the bare URL, or empty when the URL is empty too.
                String url = item.url;
                if (null != url && url.length() > 0)
                    text = item.url;
            }
        }
        // A result is wrapped in the listening_to format; an empty one stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** Checks the storage permission, then sets the track at the given index as the requested sound type. */
    private void requestRingtoneSave(int requestType, int index)
    {
        // Stored before any dialog or request, because the rationale dialog's listeners and
        // onRequestPermissionsResult read these fields rather than the arguments.
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        // The storage write permission is checked first; only when it is granted does this method
        // set the sound directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform wants a rationale, the explanation dialog's OK requests the
            // permission with pendingRingtoneType as the request code, while its other button or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574037.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the permission is requested with requestType as the code, and
            // onRequestPermissionsResult finishes the work using pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already granted: request codes 1, 2 and 3 map to the ringtone, notification
        // and alarm types; any other code does nothing.
        switch (requestType)
        {
            case WRITE_RINGTONE_PERMISSION_REQUEST:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_NOTIFICATION_PERMISSION_REQUEST:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_ALARM_PERMISSION_REQUEST:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here only on the granted path; the request paths above leave the values for the
        // permission callbacks.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * maximum-age extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio574037_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that updateTrackInfoViews displays, from the item and an optional
     * lookup result.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result)
    {
        String shoutcast;
        // A result counts only when it is non-null and not the TrackResult.empty() value, compared
        // by reference.
        if (null != result && result != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // The stream's current title is appended after a blank line: item title "Radio" and
            // result title "Song" give "Radio", two line separators, then "Song". An empty result
            // title leaves the item title alone.
            trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted from a
            // string resource.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            // Without a usable result the dialog shows only the item title and description, since
            // the empty stream-status text is hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Blanked on each call, so after it those rows are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task references at once, then posts the dialog work to handler so it runs on the
     * UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one with its own cancel listener.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    // A new result opens at the top; a saved scroll position applies only to a
                    // restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /** The lookup has answered, so a later cancel of the progress dialog finds no task to cancel. */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens at its top. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Sequential shows the shuffle icon in the secondary color, shuffle keeps the current icon in
     * the primary color, and any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's, updates the indicator,
     * stores the mode's name and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles this screen's playlist at once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when this screen has no playlist
            // or the two don't match; a matching one is not shuffled here.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (null != playlist ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Off shows the repeat icon in the secondary color, one-track the repeat-one icon in the
     * primary color, and all-tracks the repeat icon in the primary color; the color filter applied
     * at the end is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist; this screen's playlist, the indicator and the stored name follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back-button or outside-touch dismissal, where neither button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and it plays this screen's playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from CacheSyncTask's doInBackground, so it runs off the UI thread and touches the
     * file system there.
     */
    private boolean isCachedFileAvailable(String url)
    {
        // A cached file counts only when the cache service is bound, the url is non-empty and the
        // file exists on disk.
        return null != cacheService && null != url && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * False for a null URL; true when the URL differs from lastUrl. With lastUrl null, any
     * non-null URL counts as new.
     */
    private boolean isNewTrackUrl(String url)
    {
        return null != url && !url.equals(lastUrl);
    }

    /**
     * Shared by progressUpdater, the seek listener and the POSITION_CHANGED handling to format
     * positions from the service.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app may not write system settings: the dialog's OK opens the system screen for
     * this package with code 50, and onActivityResult re-checks access and resumes through
     * requestRingtoneSave.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The settings screen is opened for a result, so returning from it
                                // arrives in onActivityResult with
                                // WRITE_SETTINGS_PERMISSION_REQUEST.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lantavel.rickrossbestsong"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Hands a newly loaded playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.checkState();
                // When the service's playlist no longer matches the one shown, the new playlist
                // replaces it only if it is the same playlist; for a different one this method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is reused as is when that slot still holds the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first by item and then by URL, giving -1 when it is absent or
                    // there is no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it had a playlist, so the
                // new list carries the same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.autoForwardTimer = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is made once with empty text and then given
     * each new message.
     */
    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called with -1 from onCreate and with the toolbar color from onToolbarSwatchReady; it
     * recomputes both colors, then tints play, pause, previous, next and the title and time texts
     * with primary, and the shuffle and repeat indicators with secondary.
     */
    private void applyThemeColors(int color)
    {
        // -1 means no toolbar color was given. The toolbar theme's accent color is used instead, and
        // without a toolbar theme primaryColor keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeAttrs.getColorFromStyle(ThemeAttrs.obtainStyle(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // Secondary is the toolbar theme's text color when a toolbar theme exists, and the same as
        // primary otherwise.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeAttrs.getTextColorFromStyle(ThemeAttrs.obtainStyle(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (null != currentView)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (null != totalView)
            totalView.setTextColor(primaryColor);
    }

    /**
     * Checks run in order, each failure showing a long toast: external storage mounted, a
     * playlist, an item at a valid index, not a live stream, and telephony for the ringtone type.
     * Only then is SetRingtoneService started with the item, the folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (null != item)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(text);
    }

    /**
     * Marks index current in this screen's playlist, then, if the adapter has an item there and a
     * service exists, hands the playlist to the service and starts that index through a play
     * Intent. recyclerView must already be set by onCreate.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((null != adapter ? adapter.getItem(index) : null) != null && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.autoForwardTimer = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi's title condition true, so
            // the title is taken again from the service's now-playing text.
            trackTitleView = null;
            // Without a binding, the same Intent is bound and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names;
     * any other value throws IllegalArgumentException, e.g. 7 gives the message "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view isn't found, because the saved state and the
        // no_track comparisons read it.
        statusText = text;
        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(text);
    }

    /**
     * Builds an empty expander with this screen's id, modes and activity class, publishes it
     * through setCurrentPlaylist before startService, then asks the manager to expand from the
     * four track resource arrays and save afterwards; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status ends the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(),
                Audio574037_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio574037_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio574037_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio574037_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio574037_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio574037_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (null == recyclerView)
        {
            return;
        }
        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap the playlist into it.
        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio574037));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored before any autoplay, from the value saved in onPause or
        // before a refresh.
        restoreScrollPosition();
        if (null != playlist && null != audioService)
        {
            // Autoplay runs only once both playlist and service exist; otherwise the pending
            // values wait for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or
                // paused on a different playlist. A service that is playing, or paused on this
                // playlist, keeps its state, and the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file shared by every activity of this app that opens the same name.
     */
    private SharedPreferences getPlaylistPreferences()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved mode wins; since getSavedRepeatMode substitutes OFF when nothing is stored,
        // the playlist and service fallbacks apply only when the preferences object is null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
        // fallback.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPlaylistPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name; this
        // class writes the key only with mode.name().
        return null != preferences
                ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPlaylistPreferences();
        return null != preferences
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreScrollPosition()
    {
        // Read from the activity's own preferences, with 0 as the default when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences)
        {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (null != layoutManager)
        {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (null != playlist)
                    {
                        // The playlist's player state and current index are saved alongside the
                        // scroll position in the same activity preferences.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (null == seekBar)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * False when either side is missing; AudioServiceReceiver, the previous and next buttons and
     * the play/pause display all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a separate grant from API 23 (M); earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; a device reporting PHONE_TYPE_NONE hides
        // and rejects the ringtone option.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink()
    {
        if (null != blinker)
            blinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        // Storage must be in the fully mounted state; read-only or removed storage fails this
        // equality check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        boolean pending;
        // expandActionView shows the item's action view as the animation; without a menu, the
        // request is recorded and replayed by onCreateOptionsMenu.
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu item isn't there yet; animate once the options menu is created.
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag keeps a later menu creation from restarting the animation.
        refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar, then either mirrors the service (range, position, times, title, seek
     * listener, progress loop, buttons) when it plays this screen's playlist, or resets the
     * controls to an idle no-track state. Nothing changes if the layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if (null != audioService && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only for a loaded track; before that the bar sits
                // at 0.
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is set, or the status is the no_track text, so an error or other
                    // title already shown isn't overwritten on each refresh.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // setProgress calls from the progress loop and from broadcasts also reach
                        // this callback; fromUser limits seeking to the user's own drags, and only
                        // a service playing this playlist is seeked.
                        if (fromUser && null != audioService)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: a disabled bar at 0, the play button, 0:00 times, the no_track title and
            // no blink, followed by a redraw of the list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before the save request, as expandPlaylist
     * does with its expander.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio574037_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        Audio574037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopTimeBlink()
    {
        // Stopping leaves the time visible, so a blink that ended in its hidden phase doesn't keep
        // it hidden.
        if (null != blinker && null != currentTimeView)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Analytics event values are computed but not reported.
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action in onContextItemSelected and its item id
        // carries the row position. Example: a long press on row 3 adds entries such as (6, 3) for
        // track info and (4, 3) for share.
        if (null != playlist && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem)
            {
                // Now, context menu items that change depending on the track
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574037_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, it resumes at the storage-permission step; if not, the pending request is
        // dropped. Every code, this one included, is also passed to super.
        if (WRITE_SETTINGS_PERMISSION_REQUEST == requestCode)
        {
            // We are getting activity result in response to the WRITE SETTINGS permission request.
            if (this.canWriteSettings())
            {
                // Permission has been granted. Invoke actually setting the ringtone.
                if (-1 != pendingRingtoneType && -1 != pendingTrackIndex)
                {
                    requestRingtoneSave(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Back to square 1.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Play, pause and stop need a service reference; with audioService null those buttons do
        // nothing.
        if (null != v)
        {
            int id = v.getId();
            if (R.id.play == id)
            {
                // We ask the AudioService to start a play operation.
                if (null != audioService)
                {
                    // Play hands this screen's playlist to the service first, then asks it to play
                    // the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.autoForwardTimer = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (null != playlist) ?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (R.id.pause == id)
            {
                if (null != audioService)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (R.id.stop == id)
            {
                if (null != audioService)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (R.id.prev == id)
            {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move this screen's current index and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (null != playlist)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (R.id.next == id)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (null != playlist)
                    {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (R.id.indicator_shuffle == id)
            {
                // The shuffle indicator toggles between sequential and shuffle, with a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (R.id.indicator_repeat == id)
            {
                // The repeat indicator cycles off, then one track, then all tracks, then off
                // again.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu; -1 means no row and goes
        // to super.
        int index = item.getItemId();
        if (-1 != index)
        {
            switch (item.getGroupId())
            {
                // Unknown groups go to super; every group handled below returns true, even when
                // its checks fail and nothing happens.
                default:
                    return super.onContextItemSelected(item);
                // With write-settings access, the storage-permission step follows; without it, the
                // settings screen is requested first and the flow resumes from onActivityResult.
                // Groups 2 and 3 follow the same path.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneSave(WRITE_RINGTONE_PERMISSION_REQUEST, index);
                        else
                            requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION_REQUEST, index);
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneSave(WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
                        else
                            requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneSave(WRITE_ALARM_PERMISSION_REQUEST, index);
                        else
                            requestWriteSettingsPermission(WRITE_ALARM_PERMISSION_REQUEST, index);
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        // The share text comes from getNowPlayingText, falling back to the app
                        // name, and is sent as plain text through ACTION_SEND.
                        Intent shareIntent = null;
                        AudioItem audioItem;
                        if (null != playlist)
                        {
                            audioItem = playlist.getItem(index);
                            if (null != audioItem)
                            {
                                String title = getNowPlayingText(audioItem);
                                // The share text falls back to the app's name only when the built
                                // text is empty.
                                if (0 == title.length())
                                {
                                    String appName = AppInfo.getName(this, this.appNameResId);
                                    title = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent)
                        {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                {
                    // Show Track Info dialog
                    AudioItem audioItem;
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Downloadable non-stream items only: a PendingIntent that plays this row through
                // AudioService, itself carrying a PendingIntent that reloads the playlist file, is
                // handed to the cache service along with the download request.
                case 11:
                {
                    // Schedule to play after download
                    AudioItem audioItem;
                    String title;
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                            {
                                // Each PendingIntent gets its own RequestCodes value, so one built
                                // earlier for another row, whose Intent differs only in extras,
                                // isn't matched and reused.
                                int code = RequestCodes.next();

                                title = audioItem.title;
                                Playlist thePlaylist = playlist;

                                // Set up an intent for playing a file by index in the playlist.
                                Intent playFileIntent = new Intent(PLAY_TRACK_ACTION,
                                        null,
                                        Audio574037.this,
                                        AudioService.class);
                                playFileIntent.putExtra(EXTRA_TRACK_INDEX, index);
                                playFileIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                                if (null != thePlaylist)
                                {
                                    playFileIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                                }

                                playFileIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                        Audio574037_PlaylistManager.getPrefix());
                                if (null != title && !title.isEmpty())
                                    playFileIntent.putExtra(EXTRA_TITLE, title);

                                // Service to load the playlist.
                                Intent playlistIntent = Audio574037_PlaylistManager
                                        .createLoadIntent(this, PLAYLIST_FILE_NAME);

                                playFileIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                playlistIntent,
                                                0));
                                PendingIntent onDownloadCompleteIntent =
                                        PendingIntent.getService(this,
                                                code,
                                                playFileIntent,
                                                0);
                                if (null != onDownloadCompleteIntent)
                                {
                                    // A bound cache service is called directly; otherwise the
                                    // service is started with the download action, the URL,
                                    // autoplay on and the PendingIntent as extras.
                                    if (null != cacheService)
                                    {
                                        // Tell the cache service to start downloading
                                        cacheService.startDownload(audioItem.url, false, true, onDownloadCompleteIntent);
                                    }
                                    else
                                    {
                                        // Start the Service and ask it to download this file
                                        Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                        intent.putExtra(EXTRA_AUTOPLAY, true);
                                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloadCompleteIntent);
                                        startService(intent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download of downloadable non-stream items, with autoplay off when the
                // service has to be started.
                case 12:
                {
                    // Download file
                    AudioItem audioItem;
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                            {
                                Intent serviceIntent;
                                if (null == cacheService)
                                {
                                    serviceIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(serviceIntent);
                                }
                                else
                                {
                                    // Tell the cache service to start downloading.
                                    cacheService.downloadFile(audioItem.url);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no start-Intent fallback
                // here.
                case 13:
                {
                    // Cancel the download.
                    AudioItem audioItem;
                    if (null != playlist && null != cacheService)
                    {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Play
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is the
                // playlist's current index; e.g. pausing row 2 while row 5 is current does
                // nothing.
                case 16:
                {
                    // Pause
                    if (null != audioService && null != playlist)
                    {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (same)
                        {
                            audioService.autoForwardTimer = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio574037.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop
                    if (null != audioService && null != playlist)
                    {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (same)
                        {
                            audioService.autoForwardTimer = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio574037.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Reset: for the current row of a playlist the service holds, the service seeks to
                // 0 and any stored progress is zeroed; for other rows only the stored progress is
                // zeroed, which needs the bound cache service. The list redraws when something
                // changed.
                case 18:
                {
                    // Reset
                    if (null != audioService && null != playlist)
                    {
                        boolean changed = false;
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (same)
                        {
                            audioService.autoForwardTimer = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService)
                            {
                                cacheService.updateProgress(playlist.getItemUrl(index), 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if (null != cacheService)
                            {
                                cacheService.updateProgress(playlist.getItemUrl(index), 0);
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, through the bound service or by starting it with
                // the delete action.
                case 19:
                {
                    // Delete
                    AudioItem audioItem;
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            if (null != cacheService)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                // Start the Service and ask it to delete this file.
                                Intent intent = new Intent(CACHE_DELETE_ACTION,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views and controls are wired before saved state is read, since restoring statusText
        // writes to the title view, and the playlist is obtained last because building it calls
        // refreshPlaylistView, which needs recyclerView.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title bar text
        setToolbarTitle(R.string.Audio574037_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) leaves the inflated root
        // with whatever id the music_controls layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (null == view)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (null != button) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) button.setOnClickListener(this);

        // The layout must contain the recycler view; playTrack and the broadcast handlers call it
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share text uses it for the fallback app name.
        if (-1 == appNameResId)
            appNameResId = AppInfo.getNameResId(this);

        boolean isTrackInfoShowing;
        if (null != savedInstanceState)
        {
            // A saved pendingItem marks a lookup that was in flight; it is kept for the progress
            // dialog and counts toward isTrackInfoShowing.
            isTrackInfoShowing = savedInstanceState.getBoolean(TRACK_INFO_OPTION);
            showingTrackInfo = isTrackInfoShowing;
            lastUrl = savedInstanceState.getString(TRACK_INFO_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_OPTION);
            if (null != pendingItem)
            {
                isTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown right away; the controls exist by now because the stub
            // was inflated above.
            statusText = savedInstanceState.getString(STATUS_TEXT_OPTION);
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING_OPTION);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_OPTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_OPTION);
        }
        else
        {
            isTrackInfoShowing = false;
        }

        // There may be an Intent that starts a track other than the first one.
        Intent intent = getIntent();
        // A recreated screen has started the intent's track already.
        if (null != intent && null == savedInstanceState)
        {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        this.autoPlayPending = false;

        // A playlist manager still loading from an earlier instance isn't asked again; its
        // broadcast reaches the receiver registered in onStart.
        if (!Audio574037_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager service and arrive by broadcast; the
            // others are built here from the resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574037_track_types,
                    R.array.Audio574037_track_files);
            if (playlistExpandable)
            {
                // Playlist must be expanded, so start loading the saved playlist file.
                refreshNeeded = true;
                // isTrackInfoShowing covers a restored in-flight lookup, showingTrackInfo a
                // restored open result dialog; either selects the 0 maximum age.
                loadPlaylistFile(!showingTrackInfo && !isTrackInfoShowing ? TWENTY_FOUR_HOURS : 0L);
            }
            else
            {
                // Playlist is not expandable, so create it on the UI thread.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_KEY;
                expander = expander.addTracks(this,
                        R.array.Audio574037_track_files,
                        R.array.Audio574037_track_titles,
                        R.array.Audio574037_track_descriptions,
                        R.array.Audio574037_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                // Now that the playlist has been built, update the list view with the data.
                refreshPlaylistView();
            }
        }
        else
        {
            // While loading, only a fresh start recomputes the expandable flag; a recreated
            // instance keeps the restored values.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574037_track_types,
                        R.array.Audio574037_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, deferred until the menu
            // exists.
            if (Audio574037_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume controls should control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's colors until onToolbarSwatchReady supplies the toolbar color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Each id's dialog is created once and reused until removeDialog; onPrepareDialog runs
        // before every showing.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Track info retrieved.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel makes updateTrackInfoViews and
                                // the saved state treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                // Track info is being retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so it
                // is rebuilt next time; once showTrackInfo or clearTrackInfo has cleared infoTask,
                // a cancel does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is shown as a toolbar action when enabled and removed otherwise; refresh stays
        // only for an expandable playlist.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // A refresh requested before the menu existed starts here now that the item is known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the flag was set to animate the refresh before the menu existed, start the animation here.
            if (refreshAnimating) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and drops the pending item, the blink and the service
        // reference.
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        // Always answers with the no_current_track toast.
        if (R.id.goto_current_track == id)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (R.id.refresh == id)
        {
            // The scroll position is saved before expanding, so the rebuilt list can return to it.
            saveScrollPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (R.id.share == id)
        {
            String title = "";
            // With a loaded track, the text is listening_to around the service's now-playing text,
            // unless that text is empty or the no_track string, plus a shareable URL after a
            // space. Without one, the playlist's current item is described by getNowPlayingText.
            if (null != audioService && audioService.isTrackLoaded())
            {
                String trackName = audioService.getNowPlayingText();
                if (null != trackName && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                {
                    title = getString(R.string.listening_to, trackName);
                }

                AudioItem current = audioService.getCurrentItem();
                if (null != current && current.hasShareableUrl())
                {
                    if (title.length() > 0) title += " ";
                    title += current.url;
                }
            }
            else if (null != playlist && playlist.getCurrentIndex() != -1)
            {
                title = getNowPlayingText(playlist.getCurrentItem());
            }
            // Nothing to name, so the share text uses the app's name.
            if (title.length() == 0)
            {
                String appName = AppInfo.getName(this, this.appNameResId);
                title = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            this.startActivity(shareIntent);

            handled = true;
        }
        else if (R.id.shuffle_mode_off == id)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (R.id.shuffle_mode_on == id)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (R.id.repeat_mode_off == id)
        {
            // The repeat choices take effect only when a playlist exists.
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (R.id.repeat_mode_single == id)
        {
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (R.id.repeat_mode_all == id)
        {
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (R.id.stop == id)
        {
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        // Handled items return true; anything else goes to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the scroll position, player state and current index on every pause;
        // retainedInstance is cleared here and set again only by
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    /** Fills the track info dialog's views from the trackInfo fields while it shows. */
    void updateTrackInfoViews()
    {
        TextView view;
        View vheading, vline;
        // Nothing is filled unless the dialog is marked showing and its view exists. Each section
        // below shows its heading, divider and text when its field is non-empty, and hides all
        // three otherwise.
        if (showingTrackInfo && null != trackInfoView)
        {
            view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != view)
            {
                String title = "";
                // An empty title falls back to the track_has_no_title text.
                if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                {
                    title = trackInfoTitle;
                }
                else
                {
                    title = getString(R.string.track_has_no_title);
                }
                view.setText(title);
            }

            vheading = trackInfoView.findViewById(R.id.artist_heading);
            vline = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (null != this.trackInfoArtist && trackInfoArtist.length() > 0)
            {
                // Show the artist.
                if (null != vheading) vheading.setVisibility(View.VISIBLE);
                if (null != vline) vline.setVisibility(View.VISIBLE);
                if (null != view)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide any remnants of the artist.
                if (null != vheading) vheading.setVisibility(View.GONE);
                if (null != vline) vline.setVisibility(View.GONE);
                if (null != view)
                {
                    view.setVisibility(View.GONE);
                }
            }

            vheading = trackInfoView.findViewById(R.id.album_heading);
            vline = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
            {
                // Show the album.
                if (null != vheading) vheading.setVisibility(View.VISIBLE);
                if (null != vline) vline.setVisibility(View.VISIBLE);
                if (null != view)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide any remnants of the album.
                if (null != vheading) vheading.setVisibility(View.GONE);
                if (null != vline) vline.setVisibility(View.GONE);
                if (null != view)
                {
                    view.setVisibility(View.GONE);
                }
            }

            vheading = trackInfoView.findViewById(R.id.year_heading);
            vline = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (null != trackInfoYear && trackInfoYear.length() > 0)
            {
                if (null != vheading) vheading.setVisibility(View.VISIBLE);
                if (null != vline) vline.setVisibility(View.VISIBLE);
                if (null != view)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != vheading) vheading.setVisibility(View.GONE);
                if (null != vline) vline.setVisibility(View.GONE);
                if (null != view)
                {
                    view.setVisibility(View.GONE);
                }
            }

            vheading = trackInfoView.findViewById(R.id.shoutcast_heading);
            vline = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
            {
                if (null != vheading) vheading.setVisibility(View.VISIBLE);
                if (null != vline) vline.setVisibility(View.VISIBLE);
                if (null != view)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != vheading) vheading.setVisibility(View.GONE);
                if (null != vline) vline.setVisibility(View.GONE);
                if (null != view)
                {
                    view.setVisibility(View.GONE);
                }
            }

            vheading = trackInfoView.findViewById(R.id.description_heading);
            vline = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (null != trackInfoDescription && trackInfoDescription.length() > 0)
            {
                if (null != vheading) vheading.setVisibility(View.VISIBLE);
                if (null != vline) vline.setVisibility(View.VISIBLE);
                if (null != view)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // Restore the scroll position.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // scrollTo is posted so it runs after the new text is laid out; the position
                    // is restored only when a description is shown.
                    if (null != scrollView)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (null != vheading) vheading.setVisibility(View.GONE);
                if (null != vline) vline.setVisibility(View.GONE);
                if (null != view)
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The result dialog is refilled from the fields; the progress dialog starts a lookup for
        // pendingItem, handing this activity and the item to the listener classes.
        if (id == DIALOG_TRACK_INFO)
        {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Execute a background task to grab info on this media source.
            final AudioItem audioItem = pendingItem;
            if (null != audioItem)
            {
                // Live streams: a URL other than lastUrl is fetched with TrackLoader; the URL held
                // in lastUrl gets basic info posted without fetching.
                if (audioItem.trackType.isLiveStream())
                {
                    // Shoutcast/Icecast
                    if (isNewTrackUrl(audioItem.url))
                    {
                        pendingItem = audioItem;
                        // On a stream without a status page the listener records its URL in
                        // lastUrl, so the next request for it is not fetched again.
                        TrackLoader trackLoader = new TrackLoader(new Audio574037_TrackLoadListener(this, audioItem));
                        infoTask = trackLoader;
                        trackLoader.execute(new String[]{audioItem.url});
                    }
                    else
                    {
                        handler.post(new Audio574037_ShowBasicTrackInfoRunnable(this, audioItem));
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    TrackInfoCallback listener = new Audio574037_TrackInfoCallback(this, audioItem);
                    // Other tracks: an asset is read through an AssetFileDescriptor and anything
                    // else as a URL by StreamInfoTask, both reporting to the same callback.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String file = audioItem.url;
                            String folder = null != playlist ? playlist.folder : null;
                            // The asset path joins a non-empty folder and the file, e.g. folder
                            // "audio" and file "a.mp3" give "audio/a.mp3"; an empty or missing
                            // folder leaves just the file.
                            String path = null != folder && !"".equals(folder) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // An asset that can't be opened clears the lookup state and posts the
                            // error runnable instead of starting a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (null != handler)
                                handler.post(new Audio574037_TrackInfoErrorRunnable(this));
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else
            {
                // With no pending item, the error runnable is posted.
                if (null != handler)
                    handler.post(new Audio574037_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(id);
                if (null != submenuItem)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (null != submenuItem)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1 to 3 set the matching sound for pendingTrackIndex only when the first result is
        // granted; other codes go to super.
        switch (requestCode)
        {
            case WRITE_RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear these after the requests are processed.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react: an EXPANDED status runs the expansion again, a SAVED
        // status reloads the file with the 24-hour limit, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio574037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Playlist is already ready to inflate.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item under lookup is saved only while one is pending; onCreate treats its presence
        // as a showing dialog.
        if (null != pendingItem)
        {
            outState.putParcelable(GETTING_TRACK_INFO_OPTION, pendingItem);
        }
        outState.putString(TRACK_INFO_URL, lastUrl);
        outState.putBoolean(TRACK_INFO_OPTION, showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the Bundle lacks
        // the key and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_ANIMATING_OPTION, refreshAnimating);
        outState.putBoolean(REFRESH_NEEDED_OPTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_OPTION, playlistExpandable);
        outState.putString(STATUS_TEXT_OPTION, statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers. */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // bindRequested stops a second bind before the first connection arrives. Binding with
        // BIND_AUTO_CREATE creates the service without starting it; the playback Intents sent
        // through startService do that.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(START_ACTION, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up broadcast receivers for data sent by these Intent actions.
        if (null == audioServiceReceiver)
        {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The service may not be connected yet, in which case this shows the idle state and
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (!Audio574037_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancel the cache syncer.
        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is needed once bindService was called, connected or not, so bindRequested
        // alone also triggers it.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister our broadcast receivers.
        if (null != audioServiceReceiver)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next refresh look them up afresh.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // -1 means no swatch color; the controls' background is then left as is, but the text and
        // icon colors are still applied.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicLayout)
            {
                // Set the swatch color
                musicLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /* Receiver that gets broadcasts from the ringtone setter. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (RINGTONE_SET.equals(intentAction))
            {
            }
            else if (RINGTONE_ERROR.equals(intentAction))
            {
            }
        }
    }

    /* Receiver that gets broadcasts from the PlaylistManager.  Nested here so we can call things on this object directly. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Replaces the playlist with the one the manager loaded, keeps the stored shuffle and
            // repeat modes, syncs the service, redraws, saves and refreshes the playback UI.
            if (PLAYLIST_LOADED.equals(intentAction))
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previously shown one; a service without a playlist counts as matching.
                boolean isSameAsServicePlaylist = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574037_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right after loading writes back the playlist with the current modes
                    // applied.
                    savePlaylist();

                    // A service that had no playlist, or held the one previously shown, is also
                    // given the new instance directly.
                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoForwardTimer = 0;
                    }
                    refreshPlaybackUi();

                    if (null != audioService && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(intentAction))
            {
                // Not loaded, but ready to expand.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(intentAction))
            {
                // Same steps as loading, except that nothing is saved and the playback UI isn't
                // refreshed here.
                boolean isSameAsServicePlaylist = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574037_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoForwardTimer = 0;
                    }
                }

                // Last: Turn off throbber
                stopRefreshAnimation();
            }
            else if (PLAYLIST_SAVED.equals(intentAction))
            {
            }
            else if (PLAYLIST_ERROR.equals(intentAction))
            {
                // The status name is parsed with valueOf, which throws for a name that isn't a
                // PlaylistStatus constant; only ERROR_EXPANDING does anything.
                String statusValue = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (null != statusValue)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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

    /* Receiver that gets broadcasts from the AudioService.  Nested here so we can call things on this object directly. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            RecyclerView.Adapter adapter;
            if (!isPlayingCurrentPlaylist())
            {
                // Ignore Intents arising from other playlists.
                return;
            }

            // State names come from the service; Playing refreshes the whole playback UI, which
            // also restarts the progress loop.
            if (STATE_CHANGED.equals(intentAction))
            {
                final String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The broadcast must carry the name of a State in EXTRA_STATE, because
                // valueOf throws for null or an unknown name.
                final AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                        Audio574037.this.refreshPlaybackUi();
                        Audio574037.this.updatePlayPauseButtons(true);
                        Audio574037.this.stopTimeBlink();
                        break;
                    // Preparing already shows the pause button and resets the bar to the start
                    // before audio begins.
                    case Preparing:
                        if (audioService != null)
                            Audio574037.this.setTrackTitle(audioService.getNowPlayingText());
                        Audio574037.this.updatePlayPauseButtons(true);
                        Audio574037.this.stopTimeBlink();
                        // Start the seek bar at the beginning
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        Audio574037.this.updatePlayPauseButtons(false);
                        Audio574037.this.startTimeBlink();
                        break;
                    case Stopped:
                        Audio574037.this.resetSeekBar();

                        Audio574037.this.updatePlayPauseButtons(false);
                        Audio574037.this.stopTimeBlink();

                        // Stopped blanks a real title but leaves the no_track text in place.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        {
                            Audio574037.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Change the icons for all visible items.
                adapter = Audio574037.this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if (POSITION_CHANGED.equals(intentAction))
            {
                // The position defaults to 0 when the extra is missing.
                if (null != seekBar)
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(intentAction))
            {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is shown, so a stopped player doesn't relabel the
                // screen.
                if (null == text || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (null != audioService
                        && audioService.getState() == AudioService.State.Stopped
                        && null != statusText
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                Audio574037.this.setTrackTitle(text);
            }
            else if (TRACK_CHANGED.equals(intentAction))
            {
            }
            else if (SERVICE_ERROR.equals(intentAction))
            {
                // The error message replaces the title until a later refresh or broadcast sets
                // another.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (null != error)
                    Audio574037.this.setTrackTitle(error);
            }
        }
    }

    /**
     * Synchronizes the cache database with the files on disk and the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set right after construction in cacheConnection, before execute; doInBackground reads
         * the activity's fields from the worker thread.
         */
        Audio574037 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean doUpdate = false;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (null != currentPlaylist && null != activity.cacheService)
            {
                boolean saveEnabled = CachePolicy.isCacheEnabled();
                boolean downloadEnabled = CachePolicy.isDownloadEnabled();
                if (null != activity.audioService)
                {
                    // playingMine tells whether the service plays this playlist; when it doesn't,
                    // item is AudioItem.empty() and every PLAYING or STREAMING entry is set to
                    // STOPPED below.
                    boolean playingMine = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playingMine ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    doUpdate = false;
                    // isCancelled is tested before each item, so the cancel in onStop ends the
                    // scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem)
                            continue;
                        String url = audioItem.url;
                        boolean current = audioItem.isSameAs(item);
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cachedItem = activity.cacheService.getCacheItem(url);
                            // A downloaded entry whose file is gone, or whose saving is disabled,
                            // is marked incomplete: setItemComplete(url, false), and doUpdate
                            // becomes true.
                            if (cachedItem.downloaded)
                            {
                                // Saved items whose file is gone are flipped over to non-saved.
                                if (!(saveEnabled && activity.isCachedFileAvailable(url)))
                                {
                                    activity.cacheService.setItemComplete(url, false);
                                    doUpdate = true;
                                }
                            }
                            else if (cachedItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (saveEnabled && activity.isCachedFileAvailable(url))
                                {
                                    activity.cacheService.setItemComplete(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                doUpdate = true;
                            }

                            CacheItem.Status status = cachedItem.status;
                            // Queued entries start downloading when downloads are allowed and the
                            // item is downloadable and not live.
                            if (downloadEnabled && status == CacheItem.Status.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                    activity.cacheService.downloadFile(audioItem.url);
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playingMine || !current))
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                doUpdate = true;
                            }
                        }

                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state it is left
                        // unchanged.
                        if (playingMine && current)
                        {
                            CacheItem.Status playStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playStatus = CacheItem.Status.STREAMING;
                                }
                                else
                                {
                                    playStatus = CacheItem.Status.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playStatus = CacheItem.Status.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, playStatus);
                            doUpdate = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded-flag reconciliation runs; no
                    // playing status is touched.
                    int count = activity.playlist.size();
                    doUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem)
                            continue;
                        String url = audioItem.url;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded)
                            {
                                // A downloaded entry with its file present and saving on needs no
                                // change, so doUpdate isn't set for it.
                                if (saveEnabled && activity.isCachedFileAvailable(url))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemComplete(url, false);
                            }
                            else
                            {
                                // Only entries with status DOWNLOADED are reconciled; all others
                                // are skipped.
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (saveEnabled && activity.isCachedFileAvailable(url))
                                {
                                    activity.cacheService.setItemComplete(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            doUpdate = true;
                        }
                    }
                }
            }

            // True when any entry changed, which is what makes onPostExecute redraw.
            return doUpdate;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread; the list is redrawn only for a run that wasn't cancelled and
            // changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && null != activity.recyclerView)
            {
                // Alert the list view so it will redraw.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
