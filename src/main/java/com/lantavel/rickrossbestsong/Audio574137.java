/*
 * Runs one screen that lists audio tracks, plays them through a bound playback service and follows
 * that service's local broadcasts to drive the seek bar, time labels, track title and play/pause
 * button. The playlist is either built in place from resource arrays or obtained from a playlist
 * manager service, which loads a saved JSON file or expands the arrays and answers with
 * broadcasts. Shuffle and repeat choices live in shared preferences and are pushed into both the
 * activity's playlist and the service's. A long-press menu per row shares, downloads or caches
 * tracks, shows track info through a progress dialog followed by an info dialog, or sets a track
 * as ringtone, notification or alarm sound after a chain of permission steps that
 * pendingRequestCode and pendingTrackIndex carry across callbacks. Service binding and receiver
 * registration happen in onStart and are undone in onStop.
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
import android.graphics.drawable.Drawable;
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
 * The activity listens to its own control buttons and to the playlist adapter, which reports row
 * taps through onItemSelected and long-presses through onCreateItemContextMenu.
 */
public class Audio574137 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Menu ID for track info */
    private static final int MENU_ID_TRACK_INFO = 6;

    /** Menu ID for set audio as ringtone */
    private static final int MENU_ID_SET_AS_RINGTONE = 1;

    /** Menu ID for set audio as notification sound */
    private static final int MENU_ID_SET_AS_NOTIFICATION_SOUND = 2;

    /** Menu ID for set audio as alarm sound */
    private static final int MENU_ID_SET_AS_ALARM_SOUND = 3;

    /** Menu ID for share */
    private static final int MENU_ID_SHARE = 4;

    /** Menu ID for download */
    private static final int MENU_ID_DOWNLOAD = 11;

    /** Menu ID for download later */
    private static final int MENU_ID_DOWNLOAD_LATER = 12;

    /**
     * Like the IDs above, each value is used as the menu group of a context entry while the item
     * ID carries the row position; onContextItemSelected switches on the group.
     */
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;

    private static final int MENU_ID_PLAY = 14;

    private static final int MENU_ID_RESUME = 15;

    private static final int MENU_ID_PAUSE = 16;

    private static final int MENU_ID_STOP = 17;

    private static final int MENU_ID_RESET_POSITION = 18;

    private static final int MENU_ID_REMOVE_FROM_CACHE = 19;

    /** Dialog ID for track info */
    static final int DIALOG_TRACK_INFO = 2;

    /** Dialog ID for track info progress */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Passed to the playlist manager for load, save and expand requests, and baked into the loader
     * intent that a download hands to the playback service.
     */
    private static final String PLAYLIST_FILENAME = "Audio574137_playlist.json";

    /** Flag that remembers whether track info is being shown */
    boolean showingTrackInfo;

    /** Variables to hold track info while scroll position changes */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Filled by showTrackInfo with status, listener counts and bitrate lines; showTrackInfo also
     * blanks artist, album and year.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Reference to the view that contains the information to display the dialog */
    private View trackInfoView;

    /** Background task to get track info */
    TrackInfoTask trackInfoTask;

    /**
     * Stays -1 until onCreate resolves it; it names the app in the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Set from the toolbar palette in onToolbarSwatchReady and painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * True once playbackConnection reports the service connected; cleared by onServiceDisconnected
     * and onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not issue a second bind while
     * the first is still connecting.
     */
    private boolean bindPending = false;

    /**
     * Taken from the binder in playbackConnection; null before connection and after onDestroy, so
     * nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null the context menu falls back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;

    private AdHelper adHelper;

    /**
     * Created with the activity, so its posts run on the main thread; background track-info
     * callbacks use it to get back there.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily; titleView is set to null in playTrack and onStop so that the next lookup,
     * and updateControls' title refresh, happen again.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Re-fetched on every updateControls call and nulled in onStop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate and dereferenced without checks in several handlers, so it must exist
     * in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows; replaced when the manager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own instance when both are the same list.
     */
    private Playlist currentPlaylist;

    /**
     * Name of the preferences file holding the shuffle and repeat modes; scroll position goes to
     * the activity's default preferences instead.
     */
    private static final String PREFS_STATE = "com.lantavel.rickrossbestsong.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Requested at runtime before a track is written out as a ringtone, notification or alarm
     * sound.
     */
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Holds the menu ID of a ringtone-type request while permission dialogs or the system settings
     * screen are up; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row of the pending request, paired with pendingRequestCode; both are reset together on every
     * cancel, denial or completion.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * Kept and reused so a new message replaces the shown text instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyThemeColors, which onCreate calls before any indicator is
     * drawn.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each flag both adds its context-menu entry and lets its handler run.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;

    private boolean contextShareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink; each tick of blinkTask flips it.
     */
    private boolean timeBlinkOn = false;

    /** Toggles the visibility of the current time while playback is paused */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run toggles visibility and flips the phase, so the label blinks at the task's
            // interval; stopTimeBlink forces it visible afterwards so it is never left hidden.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds the share text for one track. Title "T", album "A" and year "Y" give "T (A, Y)".
     * Title alone gives "T". With no title the URL stands in, and album, artist, year and the
     * shareable-URL suffix are all skipped. With neither title nor URL, or a null item, the text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item or one with neither title nor URL, which the final line
        // turns into an empty result.
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.url;
                }
            } else {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist
                        .length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                nowPlaying = trackTitle;

                // Parentheses appear only when at least one of album, artist and year is
                // non-empty; with artist "B" and year "Y" but no album the text is "T (B, Y)", and
                // with all three it is "T (A, B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";

                    if (hasAlbum) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + trackArtist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + trackYear;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // A shareable URL is appended after one space, so title "T" with album "A" and URL
                // "u" gives "T (A) u".
                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result lets callers
        // substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of setting a ringtone-type sound: records the request, then either applies it at
     * once when storage permission is held or asks for the permission, first through a rationale
     * dialog when the platform says one should be shown. The menu ID doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void requestWriteExternalStorageAndSetAudio(int type,
            int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, PERMISSION_WRITE_EXTERNAL_STORAGE);
        // With the permission already granted this falls through to the switch below and clears
        // the pending state there.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button asks the system; cancel, back or tapping
                // outside discards the request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // Uses the stored pendingRequestCode, which still equals
                                        // type here because it was set just above.
                                        ActivityCompat.requestPermissions(
                                                Audio574137.this,
                                                new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // Both the negative button and any other button value drop
                                        // the pending request, so a later permission result has
                                        // nothing to act on.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap cancels the dialog without a button, so
                                // the same reset is needed here.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system dialog opens directly and its answer arrives in
                // onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu ID to the RingtoneManager type; codes 1, 2 and 3 give ringtone,
            // notification and alarm.
            switch (type) {
                case MENU_ID_SET_AS_NOTIFICATION_SOUND: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ID_SET_AS_RINGTONE: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_ID_SET_AS_ALARM_SOUND: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    // unknown request code
                }
            }
            // The request is complete, so nothing is left for a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maximum age of a saved playlist before it is reloaded
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000L;

    /** The refresh menu item */
    private MenuItem refreshItem;

    /**
     * Whether the refresh menu item should start spinning when it becomes available
     */
    private boolean startProgressWhenReady;

    /** Whether or not to show the refresh action icon in the action bar */
    private boolean needRefreshAction;

    /**
     * Each receiver field is non-null exactly while registered, from onStart until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set false in onCreate; when true, the first track is played once the service connects or the
     * adapter refreshes.
     */
    private boolean autoPlayFirst;

    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the playlist comes from the playlist manager; then it is loaded, expanded and
     * saved through that service and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by either
     * the service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /** URL of the last stream whose track info could not be read */
    volatile String lastBadUrl;
    /**
     * Track whose info is being fetched; non-null only while a fetch is under way and saved across
     * recreation so onCreate reloads the playlist with a zero max age.
     */
    AudioItem trackInfoItem;

    /**
     * Marks the row as current, hands the whole playlist to the service and starts it with the
     * play action and the row index. Starting as well as binding keeps the service running after
     * the activity unbinds; nothing happens when the adapter, the row or the service is missing.
     */
    private void playTrack(int trackNumber) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackNumber);
        }

        // The item comes from the adapter rather than from currentPlaylist, so a row the adapter
        // cannot supply plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNumber) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            // The same timer and auto-play reset precedes every explicit play, pause, stop or seek
            // issued from this class.
            audioService.autoForwardTimer = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            intent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", trackNumber);

            startService(intent);
            // Dropping the cached view makes updateControls fetch it again and replace the title
            // with the service's now-playing text.
            titleView = null;

            // If not yet bound, the same intent is used to bind and updateControls runs from
            // onServiceConnected; otherwise controls refresh now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its action as the group ID and the row as the item ID, so
     * onContextItemSelected can recover both from the chosen MenuItem. An invalid row leaves the
     * menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {

                // A null item still gets the sound and share entries, but under a generic header
                // and without track info.
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(MENU_ID_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony; notification and
                // alarm entries have no such check.
                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(MENU_ID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_ID_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_ID_SET_AS_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (contextShareEnabled) {
                    menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position; a long-press on row 3 followed by Share arrives here as
        // group 4 with item ID 3.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            AudioItem audioItem;
            Intent intent = null;

            switch (groupId) {
                case MENU_ID_SET_AS_RINGTONE: {
                    if (ringtoneEnabled) {
                        // System write-settings access is checked first; only when it is held does
                        // the flow move on to the storage permission, otherwise the user is sent
                        // to the settings screen and onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestWriteExternalStorageAndSetAudio(MENU_ID_SET_AS_RINGTONE, position);
                        } else {
                            showWriteSettingsDialog(MENU_ID_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_ID_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteExternalStorageAndSetAudio(MENU_ID_SET_AS_NOTIFICATION_SOUND, position);
                        } else {
                            showWriteSettingsDialog(MENU_ID_SET_AS_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                }
                case MENU_ID_SET_AS_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteExternalStorageAndSetAudio(MENU_ID_SET_AS_ALARM_SOUND, position);
                        } else {
                            showWriteSettingsDialog(MENU_ID_SET_AS_ALARM_SOUND,
                                    position);
                        }
                    }
                    break;
                }
                case MENU_ID_SHARE: {
                    if (contextShareEnabled) {
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {

                                // Build the text to share
                                String title = buildNowPlayingText(audioItem);
                                // When the track yields no text at all, the share falls back to
                                // "listening to" plus the app's name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The share chooser starts only when an item was found; the error paths
                        // above have left intent null.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_ID_TRACK_INFO: {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog reads trackInfoItem to decide which fetch to start.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case MENU_ID_DOWNLOAD: {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Live streams and non-downloadable items are silently skipped.
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                // PendingIntent.getService matches existing intents by request
                                // code and intent but ignores extras, so a fresh code keeps each
                                // track's play intent distinct.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                String audioItemTitle = audioItem.title;

                                // This intent plays the track once the download finishes; it names
                                // the row, the player type, the playlist ID, the manager's action
                                // prefix and, when present, the title.
                                Intent playIntent = new Intent("com.lantavel.rickrossbestsong.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                playIntent.putExtra(
                                        "com.lantavel.rickrossbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio574137_PlaylistManager.getActionPrefix());

                                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                    playIntent.putExtra("com.lantavel.rickrossbestsong.extra.TITLE",
                                            audioItemTitle);
                                }

                                // A load intent for the saved playlist file travels inside the
                                // play intent as its own PendingIntent, with another unique
                                // request code.
                                Intent loaderIntent = Audio574137_PlaylistManager
                                        .createLoadIntent(this, PLAYLIST_FILENAME);

                                PendingIntent loaderPendingIntent = PendingIntent
                                        .getService(this, RequestCodes.next(),
                                                loaderIntent, 0);

                                playIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT",
                                        loaderPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // When bound, the cache service is called directly; otherwise
                                    // it is started with a DOWNLOAD intent carrying the URL,
                                    // auto-play set to true and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.url, false, true,
                                                pendingIntent);
                                    } else {
                                        Context context = getApplicationContext();
                                        intent = new Intent(
                                                "com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD", null,
                                                context, AudioCacheService.class);
                                        intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
                                                audioItem.url);
                                        intent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_ID_DOWNLOAD_LATER: {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                // Same two routes as a plain download, but auto-play is false and
                                // no play intent is attached.
                                if (audioCacheService == null) {
                                    Context context = getApplicationContext();
                                    intent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD",
                                            null, context, AudioCacheService.class);
                                    intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.url);
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_ID_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (currentPlaylist != null && audioCacheService != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Play and resume share one path: playTrack starts the row from whatever position
                // the service applies.
                case MENU_ID_PLAY:
                case MENU_ID_RESUME: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_ID_PAUSE: {
                    boolean handled = false;
                    // Pause is sent only when the service holds this playlist and the chosen row
                    // is its current one; any other row is ignored.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(position)) {
                                handled = true;
                                audioService.autoForwardTimer = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                            }
                        }
                        if (handled) {
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_ID_STOP: {
                    boolean handled = false;
                    // Stop follows the same rule as pause: same playlist and current row,
                    // otherwise nothing is sent.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(position)) {
                                handled = true;
                                audioService.autoForwardTimer = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService
                                        .getClass());
                            }
                        }
                    }
                    if (handled) {
                        startService(intent);
                    }
                    break;
                }
                case MENU_ID_RESET_POSITION: {
                    boolean handled = false;
                    if (audioService != null && currentPlaylist != null) {
                        // For the row now playing, the player seeks to 0 and the cached progress
                        // is reset; for any other row only the cached progress is reset, which
                        // needs the bound cache service.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.autoForwardTimer = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackUrl = currentPlaylist.getItemUrl(position);
                                audioCacheService.updateProgress(trackUrl, 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                String trackUrl = currentPlaylist.getItemUrl(position);
                                audioCacheService.updateProgress(trackUrl, 0);
                                handled = true;
                            }
                        }
                        // The list is redrawn only when a reset actually happened, so rows can
                        // show the new position.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_ID_REMOVE_FROM_CACHE: {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Unbound, the cache service is started with a DELETE intent for the
                            // URL; bound, it is called directly.
                            if (audioCacheService == null) {
                                Context context = getApplicationContext();
                                intent = new Intent("com.lantavel.rickrossbestsong.AudioCache.action.DELETE",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups this activity does not own go to the base class.
                    return super.onContextItemSelected(item);
                }
            }

            // Any handled group reports the selection as consumed, even when its checks skipped
            // the action.
            return true;
        }

        // An item ID of -1 carries no row, so it is left to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Updates UI in response to the cache service's messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates UI in response to service's messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Carries one of the five actions registered in onStart.
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback started from another screen does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.lantavel.rickrossbestsong.extra.STATE");

                // We're not interested in the player type here
                intent.getIntExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of an AudioService.State constant;
                // valueOf throws for any other name and for null.
                AudioService.State state = AudioService.State
                        .valueOf(stateName);
                switch (state) {
                    // On stop the seek bar and time go to zero, the play button returns, blinking
                    // ends and the title is blanked unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // The seek bar needs to be updated whenever the
                        // track changes (e.g. on repeat) or if its duration
                        // cannot be known prior to beginning playback.
                        updateControls();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    }
                    // Preparing shows the pause button and the new now-playing text while position
                    // and time start again from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // A paused player shows the play button and blinks the current time until the
                    // next state change.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        // Unhandled state
                    }
                }

                // Every state change redraws the rows so their play indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes into the seek bar unchanged, so it must use the same units
                    // as the duration set as its maximum in updateControls.
                    int position = intent.getIntExtra("com.lantavel.rickrossbestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter
                            .format(position);
                    setCurrentTime(positionString);
                }
            } else if ("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; non-empty text is blanked while the player
                // is stopped, unless the title already reads no-track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.lantavel.rickrossbestsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE");
                // An error message takes the title slot; a null message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder. Its service reference may come back null, so the code
        // below checks audioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls refresh as soon as the reference is held, before the playlist
            // reconciliation below.
            updateControls();

            // A service found already paused on this list starts the blink at once, since no
            // Paused broadcast will come.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                startTimeBlink();
            }

            // The service may still hold a playlist from an earlier run,
            // so bring it and the current playlist in line
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The playlist in the (restarted) service
                    // needs to be updated
                    audioService.setPlaylist(currentPlaylist);
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // When both hold the same list, the activity adopts the service's instance so
                    // the current index and order are shared with the adapter.
                    currentPlaylist = servicePlaylist;
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over autoPlayFirst, and both are consumed here so
                // refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Indicators are redrawn once the service's modes may be consulted.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Assumes the binder is a ServiceBinder.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder contract as the playback connection; the cache reference is used at
            // once, so it must be non-null.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened before the per-activity cache file is merged into it
            // and deleted, then a sync task checks cache entries against storage and the player.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio574137_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads activity fields through this reference, so it must be set before
            // execute.
            cacheSyncTask.activity = Audio574137.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adHelper = null;
        }
    };

    /**
     * Start blinking the current time
     */
    private void startTimeBlink() {
        // Called when playback pauses; stopTimeBlink ends it.
        if (blinkTask != null) {
            // Started from the Paused broadcast and from connection or playlist events that find
            // the player paused.
            blinkTask.start();
        }
    }

    /**
     * Stop blinking the current time (if it is blinking)
     */
    private void stopTimeBlink() {
        // With no time view there is nothing to restore, so the task is left running.
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The status text
     */
    private String statusText;

    /**
     * @param text the title to show
     */
    private void setTrackTitle(String text) {
        // The text is remembered even when the view is missing, so updateControls and the saved
        // state can compare it with the no-track string.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer systems need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step for a ringtone-type request when settings access is missing: stores the request
     * and offers to open the system screen that grants write-settings access to this app's
     * package. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void showWriteSettingsDialog(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lantavel.rickrossbestsong"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // Cancel or any other button drops the pending request, as does
                                // the cancel listener below.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument it receives.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the selected track as an alarm, ringtone, or notification sound.
     *
     * @param trackIndex the track to get
     * @param ringtoneType one of the following:
     *                     RingtoneManager.TYPE_ALARM
     *                     RingtoneManager.TYPE_RINGTONE
     *                     RingtoneManager.TYPE_NOTIFICATION
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // telephony for ringtones; each failure ends in a toast naming the sound type.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem trackItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist
                        .getItem(trackIndex) : null;
                if (trackItem != null) {
                    // A live stream has no file to copy, so it cannot become any of the three
                    // sounds.
                    if (trackItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        this.getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // The actual copy and registration happen in SetRingtoneService, which
                        // receives the item, the playlist's folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra(
                                "com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            this.getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or absent storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Callers in this class pass only the three RingtoneManager types handled here; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Receives the results of the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service outcomes are recognised and leave the screen unchanged.
            String action = intent.getAction();
            if ("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Updates UI in response to the playlist manager's messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service exists and
                // either holds no playlist or holds this same list. With a null service playlist
                // it is !(false || false) = true; with the service playing another list it is
                // !(false || true) = false, so that playback is left alone.
                boolean doReset = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // Modes are read before the swap so any fallback in the getters uses the old
                // playlist, then they are copied onto the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio574137_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Passes the new list to the service, carrying over its current track when
                    // both are the same playlist.
                    updateAudioServicePlaylist(
                            currentPlaylist);
                    refreshAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    requestPlaylistSave();

                    if (doReset) {
                        // This reset relies on doReset being true only when audioService was
                        // non-null at the check above.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.autoForwardTimer = 0;
                    }
                    updateControls();

                    // A player already paused on this list gets the blink, as no Paused broadcast
                    // is coming.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the arrays are expanded instead.
                startPlaylistExpansion();
            } else if ("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as a load, without a save request here because the expand
                // intent already asks the manager to save.
                boolean doReset = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateAudioServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    if (doReset) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.autoForwardTimer = 0;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // There's nothing to do here since the status of the save is not checked
            } else if ("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name or valueOf throws; only
                    // ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            // unknown error status
                        }
                    }
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single reused toast gets the text.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the current time
     *
     * @param time
     */
    private void setCurrentTime(String time) {
        // The view is looked up on first use and cached until onStop clears the other cached
        // views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time
     *
     * @param time
     */
    private void setTotalTime(String time) {
        // Same lazy lookup as the current-time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Apply the tint for the theme to the various widgets. A tint of -1 means
     * that the color is taken from the toolbar theme.
     *
     * @param tintColor
     */
    private void applyThemeColors(int tintColor) {
        // -1 takes the active tint from the toolbar theme's color; if the theme attribute does not
        // resolve, the previous activeTint stays.
        if (tintColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeAttrs.getColorFromStyle(ThemeAttrs.obtainStyle(this, themeId));
            }
        } else {
            activeTint = tintColor;
        }

        // The inactive tint starts equal to the active one and is replaced by the theme's text
        // color when the theme resolves, with the active tint as that lookup's fallback.
        inactiveTint = activeTint;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeAttrs.getTextColorFromStyle(ThemeAttrs.obtainStyle(this, themeId),
                    activeTint);
        }

        // Transport buttons, the title and both time labels use the active tint; the shuffle and
        // repeat indicators start inactive until their own setters repaint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Set the shuffle button state
     *
     * @param mode
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // SHUFFLE only recolours the current image; the other modes reset the standard shuffle
            // icon and dim it.
            switch (mode) {
                case SHUFFLE: {
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set the shuffle mode
     *
     * @param mode
     * @param msg  Null if no message should be displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Changing the mode makes a new play order only when switching to SHUFFLE. SEQUENTIAL
        // plays the list in its own order again.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's list takes the mode and is reshuffled only when hasSameOrderAs reports an
        // order different from the activity's list, or when the activity has no list.
        Playlist audioServicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            boolean doShuffle;
            if (currentPlaylist != null) {
                doShuffle = !audioServicePlaylist.hasSameOrderAs(currentPlaylist);
            } else {
                doShuffle = true;
            }

            if ((mode == Playlist.ShuffleMode.SHUFFLE) && doShuffle) {
                audioServicePlaylist.shuffle();
            }
        }

        setShuffleIndicator(mode);
        // commit writes the mode synchronously, so getShuffleMode reads it back at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Gets the repeat mode from preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw. The result is null only when getPrefs returns null.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String serializedMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF
                    .name());
            result = Playlist.RepeatMode.valueOf(serializedMode);
        }

        return result;
    }

    /**
     * Gets the shuffle mode from preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        // Same pattern as the repeat mode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String serializedMode = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(serializedMode);
        }

        return result;
    }

    /**
     * Set the repeat button state
     *
     * @param mode
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ALL_TRACKS and ONE_TRACK use the active tint with different icons; OFF and any
            // unknown mode use the plain repeat icon dimmed.
            switch (mode) {
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    int primaryColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set the repeat mode
     *
     * @param mode
     * @param msg  Null if no message should be displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, the service receives repeat through its own setter, then the activity's
        // list, the indicator and preferences follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Gets a reference to preferences
     */
    private SharedPreferences getPrefs() {
        // One private file under a fixed name, so every instance of this activity sees the same
        // saved modes.
        SharedPreferences result = getSharedPreferences(PREFS_STATE,
                Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Sets the audio service to the given playlist
     *
     * @param playlist
     */
    private void updateAudioServicePlaylist(Playlist playlist) {
        // Hands a playlist to the service, first carrying over which track the service is on when
        // the service already holds the same list. Nothing happens without a service or playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // With no playlist in the service the new one is simply set below.
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with currentPlaylist; callers here pass currentPlaylist
                // itself, so both refer to the same list.
                if (!audioServicePlaylist.matches(currentPlaylist)) {
                    // Carry the service's current track over to the new playlist
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        // The service is busy with a different playlist, so it is left untouched
                        // and the new list is not handed over.
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URL. An item at index 5 in the old list and 3 in the new one makes the new
                    // list current at 3.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(audioServicePlaylist
                            .getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOf(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so saveScrollPosition can store it with the list.
                playlist.playerState = audioService
                        .getState();
            }

            audioService
                    .setPlaylist(playlist);
            audioService.autoForwardTimer = 0;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574137_activity_title);

        // The controls stub is replaced by the music_controls layout; NO_ID keeps the inflated
        // root's own ID, so onToolbarSwatchReady can find it under R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and both indicators all route their taps to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // Becomes true when a fetch was interrupted by recreation, which forces a fresh playlist
        // load below.
        boolean fetchingTrackInfo = false;

        // Restores dialog contents, the last failing stream URL, status text and refresh flags
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if this activity was started from an intent; a recreated one has started its track
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; a recreated activity must not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded with a 24-hour limit,
        // 24*60*60*1000 = 86,400,000 ms, or a zero limit when track info was shown or being
        // fetched.
        boolean readyToExpand = !Audio574137_PlaylistManager.isLoading(this);
        if (readyToExpand) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574137_track_types, R.array.Audio574137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0L : DEFAULT_PLAYLIST_MAX_AGE);
            } else {
                // A non-expandable list is built here from the resource arrays and shown at once,
                // without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio574137/playlist_4";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(
                        this, R.array.Audio574137_track_files,
                        R.array.Audio574137_track_titles,
                        R.array.Audio574137_track_descriptions,
                        R.array.Audio574137_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                currentPlaylist = tracksExpander.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy: only the flags are recomputed on a fresh start, and its pending
            // broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574137_track_types, R.array.Audio574137_track_files);
            }

            // A running expansion resumes the spinner, deferred until the menu exists.
            if (Audio574137_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display to check for rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // A fetch still in flight is cancelled so its callback does not touch a destroyed
        // activity, and the blink and service reference go with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTask.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Start animation of the refresh menu item
     */
    private void startRefreshProgress() {
        // Before the menu exists there is no item to animate, so the request is remembered and
        // replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop animation of the refresh menu item
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag cancels a spinner requested before the menu was built.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked entry in each submenu: SEQUENTIAL checks "off" and any other shuffle
        // mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Starts at "off", so an unknown repeat mode also checks that entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        // Unknown mode; use default
                    }
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Get current scroll location
                saveScrollPosition();

                startPlaylistExpansion();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            // This entry only reports that no current track is available.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            }
            // Shuffle entries leave result false, so the base class also sees the selection.
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only with a playlist; without one they fall through to the
                // base class.
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String title = "";

                // Share what is playing; otherwise the selected track; otherwise the app
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String currentGlobalTitle = audioService.getNowPlayingText();
                    if ((currentGlobalTitle != null) && (currentGlobalTitle.length() > 0)
                            && !currentGlobalTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentGlobalTitle);
                    }

                    AudioItem mediaItem = audioService.getCurrentItem();
                    if ((mediaItem != null) && mediaItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + mediaItem.url;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.stop: {
                // Stop needs no playlist check; it goes straight to the service.
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            default: {
                // Not found
            }
        }

        // Anything not handled above goes to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Move saved position to current scroll position
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is, plus the list's player state and
        // current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // The state's name is stored, so playerState must be non-null when a
                        // playlist exists.
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refresh the adapter
     */
    private void refreshAdapter() {
        // Attaches or updates the adapter, restores the scroll position, then may start auto-play.
        // Auto-play only starts a track when the service is stopped, or paused on a different
        // list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio574137));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore saved scroll position
        restoreScrollPosition();

        if (currentPlaylist != null) {
            if (audioService != null) {
                // A running or same-list paused service is not interrupted; the requested row is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    // Only needs to start playing if not already starting
                    Playlist audioServicePlaylist = audioService
                            .getPlaylist();
                    boolean sameList = currentPlaylist
                            .isSamePlaylist(audioServicePlaylist);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayFirst) {
                        // Without a pending auto-play there is nothing to do, and autoPlayFirst
                        // stays unchanged.
                        return;
                    }
                    Playlist audioServicePlaylist = audioService
                            .getPlaylist();
                    boolean sameList = currentPlaylist
                            .isSamePlaylist(audioServicePlaylist);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Restore the scroll position based on preferences
     */
    private void restoreScrollPosition() {
        // Scrolls back to the row stored by saveScrollPosition, or row 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int DEFAULT_POSITION = 0;
            int position = prefs.getInt("listIndex", DEFAULT_POSITION);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Signal that the configuration is about to be retained
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while fetching. Its presence on restore sets fetchingTrackInfo in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        // Save whether track info is being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the info dialog is up; otherwise no scroll key is written
        // and restore reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll position to restore later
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback type may have changed in preferences while the activity was stopped.
        playbackType = PodcastPreferences.getPlaybackType(this);
        // Binds with the START action and player type 0; bindPending stays true until onStop so a
        // restart does not bind twice.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.lantavel.rickrossbestsong.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound separately; onServiceConnected there starts the sync
            // task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver to handle updates
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach the receiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Controls are refreshed at once; a service that is not yet connected leaves them in the
        // no-track state.
        updateControls();
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the current playlist
     */
    private void requestPlaylistSave() {
        // The playlist to save is handed over through the manager's static setter, and the intent
        // only names the file; the resulting PLAYLIST_SAVED broadcast is ignored.
        Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.action.SAVE", null,
                this, Audio574137_PlaylistManager.class);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio574137_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless a save is already in progress.
        if (playlistExpandable) {
            if (!Audio574137_PlaylistManager.isSaving(this)) {
                requestPlaylistSave();
            }
        }

        // The sync task is cancelled so its loop stops early and its result is not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind that is still pending, so no connection outlives the
            // visible period.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Update user interface controls
     */
    private void updateControls() {
        // The seek bar is fetched anew on every call, so one found missing here means no controls
        // are shown.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this activity's list; otherwise
            // everything shows the no-track state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Set maximum before progress or the progress will get set to 0
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been set, was dropped by
                    // playTrack or onStop, or shows no-track, so an error message stays visible.
                    if ((titleView == null) || (statusText == null) || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService
                            .getPosition();
                    // A position of -1 means none is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionString = TimeFormatter
                                .format(position);
                        setCurrentTime(positionString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService
                            .getDuration();
                    // A duration of -1 is shown as 0:00.
                    String durationString = duration != -1 ? TimeFormatter
                            .format(duration) : "0:00";
                    setTotalTime(durationString);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // While playing, progressRunnable takes over and refreshes the position
                        // every second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar
                                .OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only the user's drags seek; progress set by the code arrives
                                // with fromUser false, so updates do not feed back into the
                                // player.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String positionString = TimeFormatter
                                            .format(progress);
                                    setCurrentTime(positionString);
                                }
                            }
                        });

                // The button choice follows the live playing flag.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Without a service playing this list the bar is disabled and zeroed and the rows
                // are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Control runnable that handles updating the current time */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing and stops once it
            // does not.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionString = TimeFormatter
                                .format(position);
                        setCurrentTime(positionString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean shouldRepeat = audioService.isPlaying();
                    if (shouldRepeat) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to expand the playlist again
     */
    private void startPlaylistExpansion() {
        // Starts a fresh expansion in the playlist manager: an empty playlist shell with the list
        // ID and current modes goes through the static setter, and the intent carries the resource
        // array IDs, the file name and a save-after-expanding flag. The outcome arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio574137_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio574137/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio574137_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574137_track_files);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574137_track_titles);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574137_track_descriptions);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574137_track_types);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the receiver calls stopRefreshProgress.
        startRefreshProgress();
    }

    /**
     * Load the playlist
     *
     * @param maxAge Maximum number of milliseconds that is acceptable
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no acceptable
        // saved file exists, which triggers expansion.
        Intent intent = new Intent("com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.action.LOAD", null,
                this, Audio574137_PlaylistManager.class);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog's view from the trackInfo fields while it shows.
     */
    void updateTrackInfoViews() {
        // Each section's heading, divider and text are shown only when its value is non-empty; the
        // title always shows, with a placeholder when empty.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Set the title
            TextView tv = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (tv != null) {
                String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                tv.setText(titleText);
            }

            // Set the artist
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set the album
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set the year
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set the shoutcast info
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Set the description
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text has been laid
                        // out; it is restored only when a description is present.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled each time it is shown, including after recreation.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Decides how to fetch info for the chosen track: stream metadata for live streams,
            // asset file reading for bundled assets, and a stream reader for any other URL. Each
            // path stores the task in trackInfoTask so the progress dialog can cancel it.
            final AudioItem audioTrackItem = trackInfoItem;

            if (audioTrackItem != null) {
                if (audioTrackItem.trackType.isLiveStream()) {
                    // A stream is queried only when its URL differs from lastBadUrl; otherwise
                    // the dialog opens with an empty result.
                    if (isNewBadUrl(audioTrackItem.url)) {
                        trackInfoItem = audioTrackItem;

                        // Only the stream's URL goes to the loader; its answer goes to
                        // AudioLoadListener.
                        TrackLoader shoutcastTask = new TrackLoader(new AudioLoadListener(this, audioTrackItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioTrackItem.url});
                        return;
                    }
                    // No query: the dialog shows with the title and description only.
                    if (handler != null) {
                        handler.post(new TrackInfoResetTask(this, audioTrackItem));
                    }
                    return;
                }

                trackInfoItem = audioTrackItem;
                TrackInfoCallback trackInfoListener = new TrackInfoCallbackListener(this, audioTrackItem);
                // A folder "music" with URL "a.mp3" opens "music/a.mp3"; a null or empty folder
                // opens "a.mp3".
                if (audioTrackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;

                    // The asset path includes the playlist's folder
                    try {
                        String url = audioTrackItem.url;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        // The open failed: the fetch is forgotten and the progress dialog removed, with
                        // a toast.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoUnavailableTask(this));
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset: the URL is read by a StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioTrackItem.url});
                return;
            }
            // No item: the progress dialog is removed with a toast, again posted.
            if (handler != null) {
                handler.post(new TrackInfoUnavailableTask(this));
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl, so a stream without a URL is
     * never queried.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Shows the track info dialog on the UI thread
     *
     * @param audioItem   the track
     * @param trackResult stream metadata, if any
     */
    void showTrackInfo(AudioItem audioItem, final TrackResult trackResult) {
        // Resets the fetch state at once, as it may be called off the main thread, then builds the
        // dialog text on the main thread through the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        // Go back on UI thread
        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded rather than dismissed, so the next request
                    // creates a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String trackDetails = "";
                    // With no usable result only the item's title and description are shown.
                    if ((trackResult != null) && (trackResult != TrackResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getTitle().length() > 0) {
                            // A stream title follows the track title after two line breaks:
                            // "Radio" and "Song" give "Radio", a blank line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; the lines then give current and
                        // unique listeners, peak, maximum and bitrate.
                        trackDetails += getString(trackResult.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        trackDetails += getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator;

                        // Append the peak listeners
                        trackDetails += getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners) + lineSeparator;

                        // Append the max listeners
                        trackDetails += getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners) + lineSeparator;

                        trackDetails += getString(R.string.metadata_bitrate,
                                trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = trackDetails;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched dialog opens at its top.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog calls updateTrackInfoViews,
                    // which fills nothing unless this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Forgets the fetch once its answer has come, so a later cancel of the progress dialog finds
     * no task to cancel.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Whether the cached file exists on storage
     */
    private boolean isCachedFileAvailable(String url) {
        // False when the cache service is unbound or the URL is null or empty.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Recorded once in onCreate from the default display.
     */
    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, ads refresh and the list follows the manager's saved status: EXPANDED
        // re-expands, SAVED reloads with the 24-hour limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio574137_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * Determine if the audio service is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever either the service or the activity's playlist is missing.
        boolean result = false;
        if ((audioService != null) && (currentPlaylist != null)) {
            Playlist playlist = audioService.getPlaylist();
            result = currentPlaylist.isSamePlaylist(playlist);
        }

        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 leaves the controls bar background unchanged; the accent goes to applyThemeColors,
        // where -1 again means the theme tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands the whole list to the service and plays its current
                    // index, or 0 without a list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.autoForwardTimer = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (currentPlaylist != null) ? currentPlaylist
                            .getCurrentIndex() : 0;
                    intent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only the list's selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE with a toast; any mode
                // other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    default: {
                        // Unknown mode, so nothing to do
                    }
                }
            }
        }
    }

    /**
     * Gets the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, then the service, then OFF are used only when
        // no preference could be read.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as the repeat mode, ending at SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Shows either the play or the pause button
     *
     * @param playing
     */
    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when playing is requested and the service is playing this list; exactly
        // one of the two buttons is visible afterwards.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per ID by showDialog and reused until removeDialog discards it.
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the fetch and clears its
                        // state; with no task held, the dialog is left alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the position of the list
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access was granted and a request is
        // pending, the storage-permission step runs next; otherwise the request is dropped.
        if ((requestCode == REQUEST_WRITE_SETTINGS)) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWriteExternalStorageAndSetAudio(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class receives every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574137_activity_title);
    }

    /**
     * Kept apart from menu IDs 1 to 3, which serve as request codes for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the menu ID saved by requestWriteExternalStorageAndSetAudio, and the
        // row comes from pendingTrackIndex; a denied or empty result sets nothing.
        switch (requestCode) {
            case MENU_ID_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_ID_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ID_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Whether the device has telephony
     */
    private boolean isPhoneDevice() {
        // A device without a TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE
        // means no telephony.
        boolean result = true;
        TelephonyManager telephonyManager =  ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Syncs the state of the cache with the current playlist and the audio
     * service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Checks every playlist entry in the cache against the storage and the player's state in
         * the background, and redraws the list afterwards when anything changed. The activity
         * reference must be set before execute.
         */
        Audio574137 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean canDownload = CachePolicy.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list an empty item stands in, so no row
                    // counts as current.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or whose caching is
                                    // disabled, is marked incomplete.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries resume downloading when downloads are allowed,
                                // skipping live streams and non-downloadable items.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the player: streaming, playing or
                            // paused; any other player state leaves it as it is.
                            if (playingThisList && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks are made, and no play
                    // statuses change.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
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
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task ran to completion and changed an entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
