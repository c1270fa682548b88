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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Passes itself as the click listener of every control button and to the PlaylistAdapter
 * constructor, so row taps arrive in onItemSelected and row long-presses build their menu in
 * onCreateItemContextMenu, whose group and item ids onContextItemSelected later decodes.
 */
public class Audio573395 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextListener {
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Registered in onStart and unregistered in onStop for the five AudioService broadcasts; it
     * turns playback events into seek bar, time, title and button changes. Because of the early
     * return below, nothing here runs while the service plays another playlist, has none, or is
     * not bound, since isPlayingCurrentPlaylist is false in each of those cases; even ERROR
     * messages are dropped then.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore events if they're not for the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.STATE");
                int playerType = intent.getIntExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of an AudioService.State constant:
                // Enum.valueOf throws IllegalArgumentException for any other name and
                // NullPointerException when the extra is absent.
                switch (AudioService.State.valueOf(stateName)) {
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped event that arrives before
                        // updateSeekBar has run again looks the view up instead of skipping the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stops the paused-state flashing and makes the time visible again. After
                        // that the title is cleared only when it shows a real track, so a screen
                        // still showing the no-track string keeps it rather than going blank.
                        stopBlinkingText();
                        
                        // Clear the current track info
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        
                        break;
                    // Preparing shows the pause button and zeroes the progress before any audio is
                    // heard, so a tap during buffering pauses instead of sending play again. Only
                    // a seek bar field already held is reset here; unlike the Stopped branch, it
                    // is not looked up again.
                    case Preparing:
                        // Show the current now playing info
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        // Show the pause button
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        
                        // Clear the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused swaps to the play button and starts the blinker, which toggles the
                    // current-time view on each run; the Preparing, Playing and Stopped branches
                    // stop it through stopBlinkingText.
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);
                        // Blink the time display
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // playing, schedules progressUpdater, so the bar keeps moving between
                        // POSITION_CHANGED broadcasts.
                        updateSeekBar();
                        // Show the pause button
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        break;
                    default:
                        break;
                }           

                // Update the current item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, since the adapter's marking of the playing
                // row depends on the service state; recyclerView is assigned in onCreate, before
                // onStart registers this receiver.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied in the same units the bar's maximum was set in by
                // updateSeekBar, namely whatever audioService.getDuration returns, and
                // TimeFormatter turns it into the time label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lantavel.rickrossbestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no-track string. A non-empty text arriving
                // while the service is Stopped and a real title is on screen is replaced by the
                // empty string; for example statusText "A", state Stopped and text "B" give an
                // empty title, while a statusText equal to no_track lets "B" through.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.rickrossbestsong.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place and is recorded in statusText
                // like any title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.lantavel.rickrossbestsong.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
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
    
    /**
     * Reacts to the results of Audio573395_PlaylistManager, started from loadPlaylistService,
     * requestPlaylistExpand and savePlaylist. The Playlist itself does not travel in the intent;
     * it is read from the static getLoadedPlaylist reference, so each broadcast only signals that
     * the reference is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Process intents received from the PlaylistManager service
            String action = intent.getAction();
            if ("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing this playlist (or nothing at all)?
                boolean currentPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // currentPlaying, just above, and these modes are taken before playlist is
                // replaced, so they describe the old list: the service counts as playing this
                // screen's list when it has no list or the same one. The modes come from
                // preferences first, so they override whatever the loaded file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio573395_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // From here the activity, the manager's static reference and, after
                    // syncServicePlaylist, possibly the service hold the same Playlist object, so
                    // later changes to shuffle, repeat or current index are seen by all of them.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist carries the service's current track position over to the
                    // new list before handing it over; the setPlaylist below repeats the hand-over
                    // only when the old list was the one playing.
                    syncServicePlaylist(playlist);

                    // Update the list view if it exists
                    refreshPlaylistAdapter();
                    
                    // Indicators are redrawn from the preference values, then the list is saved;
                    // only the LOADED path saves here, because requestPlaylistExpand already asks
                    // the manager to save after expanding.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Save our current copy of the playlist to storage
                    savePlaylist();

                    // Make sure the audio service also gets the data
                    if (currentPlaying) {
                        // currentPlaying is false whenever audioService is null, so this call
                        // cannot reach an unbound service.
                        audioService.setPlaylist(playlist);
                        // Reset the auto-forward timer
                        audioService.autoForwardTimer = 0;
                    }
                    // Redrawing the seek bar can enable or disable it, since updateSeekBar checks
                    // again whether the service plays this list. If the service is Paused on this
                    // list, the blinker is started here just as a Paused broadcast would start it.
                    updateSeekBar();
                    
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the playlist is rebuilt from the track resource
                // arrays; requestPlaylistExpand also starts the refresh spinner, which the
                // EXPANDED or ERROR broadcast stops.
                requestPlaylistExpand();
            } else if ("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service playing this playlist (or nothing at all)?
                boolean currentPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The expanded list is adopted the same way as a loaded one, with the preferred
                // modes reapplied, but not saved again.
                Playlist loadedPlaylist = Audio573395_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // Update the list view
                    refreshPlaylistAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Make sure the audio service also gets the data
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        // Reset the auto-forward timer
                        audioService.autoForwardTimer = 0;
                    }
                }
                
                // The spinner stops even when the manager's reference is null, so a failed
                // hand-over does not leave it turning.
                stopRefreshAnimation();
                
            } else if ("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING affects the screen, by stopping the spinner that
                // requestPlaylistExpand started; other errors leave everything as is.
                String statusCode = intent.getStringExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * true when it changed any record, so onPostExecute can redraw the rows. The activity field
     * must be set before execute, as cacheConnection does; the task reads that activity's playlist
     * and services directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573395 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean statusChanged = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Both policy flags are read once per run, so a policy change during the loop
                // takes effect on the next sync.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadEnabled = CachePolicy.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() serves as the current item,
                    // so isSameAs below always has an object to compare against rather than null.
                    AudioItem currentItem = isCurrentList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // See if any items in the cache are out of sync with
                    // the playlist
                    int size = activity.playlist.size();
                    // The loop checks isCancelled for each item, so the cancel(true) from onStop
                    // ends it at the next item rather than after the whole list.
                    for (int i = 0; i < size; i += 1) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        boolean currentItemMatches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                            // A record flagged downloaded is kept only if caching is still
                            // enabled, its file name is non-empty and the file exists at the path
                            // the service reports; otherwise the flag is cleared and the rows will
                            // be redrawn.
                            if (cache.downloaded) {
                                // The item is marked complete, see if it still is
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cache.fileName != null
                                        && cache.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                if (!exists) {
                                    // The file doesn't exist or caching is now disabled.
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    statusChanged = true;
                                }
                            } else {
                                // The item is marked not complete
                                if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    // A record whose status says DOWNLOADED but whose flag is
                                    // clear is settled one way or the other: the flag is set when
                                    // the file exists, else the status drops to NONE. Either way
                                    // the row needs redrawing, so statusChanged is set in both
                                    // cases.
                                    boolean exists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        // The file exists and caching is enabled.
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }

                            CacheItem.Status status = cache.status;
                            // A QUEUED item starts downloading only while the policy allows
                            // downloads, and only for a downloadable item that is not a live
                            // stream; a queued item failing those tests keeps its status.
                            if (downloadEnabled && status == CacheItem.Status.QUEUED) {
                                // The item is queued for downloading, start it
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.url);
                            } else {
                                // If the state is inconsistent, change it to stopped
                                if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentList || !currentItemMatches)) {
                                    // A record left as PLAYING or STREAMING for an item that is
                                    // not the service's current item on this list is set to
                                    // STOPPED. For example, after the service moves from item 2 to
                                    // item 3 of this list, item 2's record is stopped here and
                                    // item 3's is marked below.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    statusChanged = true;
                                }
                            }
                        }

                        // Make sure the current item is correctly marked
                        if (isCurrentList && currentItemMatches) {
                            // The current item is marked STREAMING or PLAYING by the service's
                            // mode, or PAUSED when paused, even when the cache had no record for
                            // it; a stopped current item is left as it is. This runs after the
                            // check above, so the current item ends with the status of its live
                            // playback.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                statusChanged = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // See if any items in the cache are out of sync with
                    // the playlist
                    int size = activity.playlist.size();
                    // Without a bound AudioService no item can be current, so only the
                    // downloaded-flag checks run; PLAYING or STREAMING records are not touched in
                    // this branch.
                    for (int i = 0; i < size; i += 1) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                            if (cache.downloaded) {
                                // The item is marked complete, see if it still is
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cache.fileName != null
                                        && cache.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                if (!exists) {
                                    // The file doesn't exist or caching is now disabled.
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    statusChanged = true;
                                }
                            } else {
                                // The item is marked not complete
                                if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        // The file exists and caching is enabled.
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return statusChanged;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object flag) {
            Boolean statusChanged = (Boolean)flag;
            if (!isCancelled() && statusChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean resumeEnabled = true;
    /**
     * Shared by every instance of the screen and consulted by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. Several
     * branches compare it with the no-track string to tell a real title from the no-track text,
     * and it survives recreation through the saved instance state.
     */
    private String statusText;
    /**
     * Toolbar primary color recorded by onToolbarSwatchReady and painted as the background of the
     * music controls.
     */
    private int toolbarColor;

    // Audio service members
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is null while unregistered: onStart creates and registers it on the local
     * broadcast manager, and onStop unregisters and nulls it, so the null checks keep registration
     * to one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Audio cache service members
    private CacheSyncTask cacheTask;

    // Shoutcast members
    private View trackInfoView;
    /**
     * The trackInfo fields hold the texts and scroll offset of the track info dialog (id 2).
     * showTrackInfo and the info callbacks fill them, updateTrackInfoViews shows them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3);
     * onContextItemSelected sets it before showDialog(3), and it is cleared when the fetch ends or
     * is cancelled. It is saved as a parcelable so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by isNewErrorPage with a live stream's URL: a stream whose URL equals it is not
     * fetched again. Being volatile, a write on one thread is visible to reads on others; it is
     * kept in the instance state under its own key.
     */
    volatile String lastErrorPage;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo or clearTrackInfo drop the reference when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is to be on screen; it gates updateTrackInfoViews and the scroll
     * capture in onSaveInstanceState and is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    // Share action/menu member
    int shareFallbackId = -1;

    // Context menu members
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex remember what
     * to set while a rationale dialog, the system permission prompt or the write-settings screen
     * is open; -1 means nothing is pending. onRequestPermissionsResult and onActivityResult read
     * them, and the completing and cancelling paths reset both.
     */
    private int pendingItemIndex = -1;

    // Playlist members
    private Playlist playlist;
    private AdHelper cacheServiceHandle;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it selects
     * loading over direct building in onCreate, and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When set, the next playlist adapter refresh or service connection plays track 0, under the
     * same conditions as autoPlayTrack, and then clears it.
     */
    private boolean refreshPending;
    /**
     * needRefreshAction keeps the Refresh menu item; refreshAnimating records a spin requested
     * before refreshMenuItem existed, which onCreateOptionsMenu then starts; refreshMenuItem is
     * the live menu item or null.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    // Now playing members
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily and cached; onStop and playTrackAt null some of them
     * so the next access finds the view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace its text rather than
     * queue up.
     */
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Tints for the controls; applyThemeColors overwrites both from the toolbar theme or the
     * swatch, primary for the active elements and secondary for inactive shuffle and repeat
     * indicators.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set when bindService is
     * called, so onStart does not bind a second time while a connection is pending. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All five switches are true here; onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu check them before offering or running an action.
     */
    private boolean ringtoneMenuEnabled = !false;
    private boolean notificationMenuEnabled = !false;
    private boolean alarmMenuEnabled = !false;
    private boolean shareMenuEnabled = !false;
    private boolean shareActionEnabled = !false;
    /**
     * Visibility the blinker gives the current-time view on its next run; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog post dialog work through it from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * refreshPlaylistAdapter or the playback connection first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in parentheses, separated by commas, then a space and the URL when hasShareableUrl is
     * true; without a title only the URL is used. For example title "T", artist "A", year "Y", no
     * album and no shareable URL give "T (A, Y)", and title "T" alone gives "T".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                // We know the track name directly
                text = track;
                String artist = item.artist;
                String album = item.album;
                String yearStr = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = track + " (";
                    if (hasArtist) {
                        // Start with the artist
                        text = text + artist;

                        // Do we have an album?
                        if (hasAlbum) {
                            // And the album
                            text = text + ", " + album;
                        }

                        // Do we have a year?
                        if (hasYear) {
                            // And the year
                            text = text + ", " + yearStr;
                        }
                    } else {
                        // No artist
                        // Do we at least have an album?
                        if (hasAlbum) {
                            // Start with the album
                            text = text + album;

                            // Do we also have a year?
                            if (hasYear) {
                                // And the year
                                text = text + ", " + yearStr;
                            }
                        } else {
                            // At least do we have a year?
                            if (hasYear) {
                                // Start with the year
                                text = text + yearStr;
                            }
                        }
                    }

                    // End of the details
                    text = text + ")";
                }

                // Finally, append the URL if the item has one to share
                if (item.hasShareableUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            } else {
                // Default to using the internet radio URL
                // or audio file path if it's all we have
                String audioFile = item.url;
                // Without a title only the URI is used, with no details and no second URL. With
                // neither, the result is empty, and the callers fall back to the app's name.
                if (audioFile != null && audioFile.length() > 0)
                    text = item.url;
            }
        }
        // A non-empty result is wrapped in the listening_to string; a null item or one with
        // neither title nor URL returns the empty string, which both share paths replace with the
        // app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Yields "audio_event", the lower-cased type name followed by the suffix.
     */
    private static String getEventKey () {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Takes sound type code 1 (ringtone), 2 (notification) or 3 (alarm) and a playlist index. Both
     * are stored first because the rationale dialog and onRequestPermissionsResult pick them up
     * later, and the permission request uses the type code as its request code so its result can
     * be matched. With storage permission already granted the sound is set at once and the pending
     * pair cleared.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a confirmation dialog first, the positive
                // button requests the permission
                String msg = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK requests the permission with the stored code; Cancel,
                // back or a touch outside clears the pending pair, so no later result acts on it.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573395.this,
                                        new String[] {Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No need to show a confirmation first
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We have the required permission
            switch (type) {
                // Each code maps to its RingtoneManager type; any other code sets nothing, though
                // the pending pair is still cleared.
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending values
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds: onCreate passes 86,400,000 (24 × 60 × 60 × 1000), or 0 when the
     * track info dialog was active, and onRestart passes the same 24-hour figure. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAge) {
        // Start the playlist service to load a saved
        // playlist that isn't older than maxAge
        Intent serviceIntent = new Intent(
                "com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.action.LOAD",
                null, this, Audio573395_PlaylistManager.class);
        serviceIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME",
                "Audio573395_playlist.json");
        serviceIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    /**
     * Receives the result of a stream details fetch; it drops the task references at once and
     * posts the dialog work to the main thread through handler. The progress dialog (id 3) is
     * removed first, then the trackInfo fields are filled and the info dialog (id 2) is shown,
     * whose onPrepareDialog fills its views.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        // Clear out the now-done task reference
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result, or the object TrackResult.empty() returns, leaves only the
                    // item's own title and no status block. Otherwise a non-empty result title is
                    // appended after two line breaks, so item title "S" and result title "R"
                    // become "S", a blank line, "R"; status reads online when result.status is
                    // non-zero, followed by lines for current and unique listeners, peak, maximum
                    // and bitrate.
                    if (result != null && result != TrackResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getTitle().length() > 0
                                ? item.title + eol + eol + result.getTitle()
                                : item.title;
                        String status = getString( result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline );
                        status += eol + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        status += eol +  getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        status += eol +  getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        status += eol +  getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their rows are hidden in the info
                    // dialog; the description comes from the item, and the dialog opens scrolled
                    // to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show it
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorPage(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the secondary color;
     * SHUFFLE only switches the tint to the primary color, keeping whatever drawable is already
     * set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE reshuffles the local list, and reshuffles the service's list only when
     * hasSameOrderAs says it differs from the local one, or there is no local list, so a list both
     * sides hold is not shuffled twice. SEQUENTIAL only records the mode on each list. The mode is
     * saved under PLAYLIST_MODE with commit, which writes before returning, and a non-empty msg is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Update the loaded playlist that's connected to the UI
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                localPlaylist.shuffle();
        }

        // Update the current playing list
        Playlist currentPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (localPlaylist != null
                            ? !currentPlaylist.hasSameOrderAs(localPlaylist)
                            : true)) {
                currentPlaylist.shuffle();
            }
        }

        // And the button
        updateShuffleIndicator(mode);

        // And save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = mode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            // Send it as a toast
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with the primary color by
     * their last setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's repeat mode is set through its setter while the local playlist's field is
     * assigned directly; the mode is then saved under REPEAT_MODE, which getRepeatMode reads first
     * from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Update the current playing list
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the loaded playlist too
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // And the button
        updateRepeatIndicator(mode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = mode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            // Send it as a toast
            showToast(msg);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by which; the cancel listener
     * covers back presses and touches outside, so every way out of the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this screen's list;
     * in every other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * True for a non-null URL that differs from lastErrorPage; null gives false.
     */
    private boolean isNewErrorPage(String url) {
        // Have we already seen this page?
        return url != null
                && !url.equals(lastErrorPage);
    }

    /**
     * Used when the system does not let the app write settings. OK opens the system screen for
     * this package's write-settings permission with request code 50, and onActivityResult resumes
     * the pending set-as-sound there; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingRequestCode = type;
        pendingItemIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantavel.rickrossbestsong"));
                        Audio573395.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored, and the shared Toast is created on first use.
     */
    private void showToast(String text) {
        // Quick error checks
        if (text == null || text.length() == 0)
            return;

        // Now allocate the Toast if we haven't already
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A primary of -1 means the color is taken from the toolbar theme's style; if that theme
     * attribute does not resolve, the current primaryColor is kept. secondaryColor starts equal to
     * primary and becomes the toolbar style's text color when the theme resolves, with primary as
     * that lookup's fallback. onCreate passes -1 and onToolbarSwatchReady passes the accent.
     */
    private void applyThemeColors(int primary) {
        // Get our theme colors
        int tbThemeResId;
        if (primary == -1) {
            tbThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbThemeResId != 0) {
                primaryColor = ThemeAttrs.getColorFromStyle(
                        ThemeAttrs.obtainStyle(this, tbThemeResId));
            }
        } else {
            primaryColor = primary;
        }

        // Duplicate primary to secondary
        secondaryColor = primaryColor;

        // If appropriate, derive the secondary color from the toolbar theme
        tbThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbThemeResId != 0) {
            secondaryColor = ThemeAttrs.getTextColorFromStyle(
                    ThemeAttrs.obtainStyle(this, tbThemeResId),
                    primaryColor);
        }

        // Now set the colors on the controls
        ImageView play = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time labels take the primary color; the
        // shuffle and repeat indicators take the secondary one until updateShuffleIndicator or
        // updateRepeatIndicator retints them.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type,
     * and reports through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens
     * for.
     */
    private void startSetRingtone(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String errMsg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // TYPE_RINGTONE requires hasTelephony.
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra("com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errMsg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have labels; any other value throws
     * IllegalArgumentException, including from the error paths of startSetRingtone.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Throw an exception
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    // Hands the new playlist to the service, keeping the position of the track it's playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so matches(playlist) compares the service's list
        // with the new one. When the service's list neither matches nor is the same playlist, it
        // is left in place and nothing is handed over. With no service list the new list is handed
        // over directly, without copying the player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index kept is the service list's current index when the item there is
                    // the one playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by URL. For example, service index 2 holding the
                    // playing item gives 2; index -1 with the playing item at position 5 of the
                    // new list gives 5. An index the new list rejects is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, replaces the service's list, and
                // the auto-forward timer restarts from 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.autoForwardTimer = 0;
        }
    }

    /**
     * On connection it opens the shared cache file, calls mergeAndDelete with this screen's own
     * cache file name, and starts a CacheSyncTask tied to this activity. The task reads
     * audioCacheService, which is why the assignment comes before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binding = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) binding.serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio573395_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio573395.this;
            cacheTask.execute();
        }

        // Only the flags change; audioCacheService keeps its last reference, and with
        // cacheServiceBound false the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbind
            cacheServiceBound = false;
            // Avoid leaks
            cacheServiceHandle = null;
        }
    };

    /**
     * On connection the activity and service settle which list to use: a service with no list or
     * an empty one gets this screen's list, and a service already on the same playlist gives its
     * instance to the screen, so both share one object. Auto-play is switched off in both of those
     * cases; then a track requested by autoPlayTrack, or track 0 when refreshPending is set, is
     * played.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binding = (ServiceBinder)binder;
            audioService = (AudioService) binding.serviceRef.get();
            serviceBound = true;

            // Initialize state
            updateSeekBar();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Disable the auto-forward timer
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Update local one from the service if they match
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance keeps both sides on one object, which
                        // syncServicePlaylist later recognises through matches.
                        playlist = currentPlaylist;
                        audioService.autoForwardTimer = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                // Play the item if necessary
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // The indicators are drawn once the list is settled, from the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; bindRequested stays set and audioService keeps its last
        // reference until onStop and onDestroy clear them.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbind
            serviceBound = false;
        }
    };

    /**
     * RepeatingTask reruns this runnable on its own schedule between start and stop; each run
     * flips the current-time view between visible and invisible, flashing a paused position.
     * stopBlinkingText stops it and makes the view visible.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Runs every 1000 ms while the service is playing, by posting itself on the seek bar again; it
     * stops rescheduling once isPlaying is false or the service or seek bar is gone. A position of
     * -1 sets the bar to -1, which ProgressBar clamps to its minimum, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next update if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist accepts the
     * service's list; a service without a list hands isSamePlaylist a null.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            // See if the playlist that's playing right now is the same as this one
            Playlist currentList = audioService.getPlaylist();
            return playlist.isSamePlaylist(currentList);
        } else {
            // If the service isn't bound, assume the current list isn't playing.
            return false;
        }
    }

    /**
     * The total-time view is looked up once and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * position is a row index in the adapter and also becomes the local playlist's current index.
     * The list is handed to the service, auto-play is switched off and the timer reset, and a play
     * intent carrying TRACK_INDEX starts the service. Before the service is bound, the same intent
     * binds it; otherwise the seek bar is refreshed at once. Nothing is sent when the adapter has
     * no item there or the service is not connected.
     */
    private void playTrackAt(int position) {
        // Make sure the playlist is correct
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.setCurrentIndex(position);
        }

        // Get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            // Play it
            audioService.setPlaylist(playlist);
            // Disable the auto-forward timer
            audioService.autoForwardTimer = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio573395.this,
                    audioService.getClass());
            intent.putExtra(
                    "com.lantavel.rickrossbestsong.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // Clear the title view so it gets looked up again
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the service if it isn't bound yet
                bindRequested = true;
                bindService(intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so comparisons elsewhere and the
     * saved state still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to build the playlist from the four track resource arrays and save it to
     * Audio573395_playlist.json. Before starting, a list built from an expander with no tracks
     * added but the current modes and this class name is stored as the manager's loaded playlist;
     * the manager answers with PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, both of
     * which stop the spinner started here.
     */
    private void requestPlaylistExpand() {
        // Start the service
        Intent expandIntent = new Intent(
                "com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio573395_PlaylistManager.class);

        // Create the PlaylistExpander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio573395/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Store the playlist in the manager as the loaded playlist
        Audio573395_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573395_track_files);
        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573395_track_titles);
        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573395_track_descriptions);
        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573395_track_types);
        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME",
                "Audio573395_playlist.json");
        // Indicate that the expanded result should be saved
        expandIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Make sure the refresh button is spinning for a while
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the row layout;
     * later calls only swap the playlist. The saved scroll position is restored each time. A
     * pending autoPlayTrack, or refreshPending, plays its track only when the service is stopped,
     * or paused on another list, so a playing service is left alone; the request is consumed
     * either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // Set up the RecyclerView's adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio573395));
        } else {
            // Just update the Adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved scroll position
        restoreListScroll();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * This is a named preferences file in MODE_PRIVATE, not getPreferences, so repeat and
     * shuffle are not tied to this activity class. The list scroll position uses getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.rickrossbestsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first. loadRepeatPref returns OFF when the key is absent, so the playlist,
     * service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the default stored value.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * getPreferences is private to this activity class, so the scroll position is kept per screen.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default is 0, i.e. the first position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1, under listIndex for restoreListScroll; the player state name and current index
     * are stored alongside when a playlist exists. commit writes before returning.
     */
    private void saveListState() {
        // We need the LayoutManager for this
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1)
            index = 0;

        // We need a reference to Shared Preferences too
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Save the index and the player state if there is a playlist
            editor.putInt("listIndex", index);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }
    
    /**
     * From API 23 writing system settings needs a grant the user gives on a settings screen;
     * earlier versions need none, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If it didn't work assume that we do have telephony capability.
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the seek bar up afresh each time, since onStop clears the field. For the service's own
     * list it enables the bar, sets its maximum to the duration, restores the position, total time
     * and possibly the title, starts progressUpdater while playing, and installs a listener that
     * seeks only on user drags. Otherwise it disables and zeroes the bar, shows 0:00 and the
     * no-track title, stops blinking and redraws the rows.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null
                && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // Set the track info if probably haven't already
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // The title comes from the service only when none is set yet or the no-track
                    // string is showing, so an error message already in the title is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set to current position
                int current = audioService.getPosition();
                // A position or duration of -1 from the service is shown as 0:00.
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set total time text
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }

                // Start the updater if playing
                if (audioService.isPlaying()) {
                    // Each call posts another progressUpdater run, which then reschedules itself
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // No track loaded
                seekBar.setProgress(0);
            }

            // Add in a seekbar change listener
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only changes made by the user are acted on, so the bar's own
                            // setProgress calls do not seek. A drag while another list plays only
                            // updates the time label.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable and reset the seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The Playlist travels to the manager through its static loaded-playlist reference, which is
     * set before the SAVE intent starts the service; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start the service
        Intent saveIntent = new Intent(
                "com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.action.SAVE",
                null, this, Audio573395_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME",
                "Audio573395_playlist.json");
        // Hand our playlist to the manager through its static reference
        Audio573395_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until setCurrentTimeText or a similar lookup has found currentTimeView; the
     * view is made visible so the time is not left hidden mid-flash.
     */
    private void stopBlinkingText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter callback for a tapped row; a negative index is ignored, any other is played through
     * playTrackAt.
     */
    @Override
    public void onItemSelected(int index) {
        // Some quick checks in
        // case the list wasn't ready
        if (index < 0)
            return;

        // Start it playing
        playTrackAt(index);

        String eventKey = Audio573395.getEventKey();
        String screenName = this.getActivityTitleForAnalytics();
    }

    /**
     * The row's position becomes each menu item's id and the group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * position adds nothing; a null item gets the generic header and no info entry. The ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Always use the default behavior,
        //  don't handle this manually
        return false;
    }

    /**
     * Class names of the screens that can act as this one's parent, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared themeChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant was given and a request is pending, setAsSoundWithPermission runs again and now
     * checks storage permission; otherwise the pending pair is cleared. Every result also reaches
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    // Complete the pending set as sound operation
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                } else {
                    // Clear the pending values
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and plays its current index, or 0 without a
     * list. Pause and stop go to the service as intents. Previous and next go to the service when
     * it plays this list; otherwise they only move the local list's current index and redraw the
     * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Reset the auto-forward timer
                    audioService.setPlaylist(playlist);
                    audioService.autoForwardTimer = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra(
                            "com.lantavel.rickrossbestsong.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra(
                            "com.lantavel.rickrossbestsong.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    String eventKey = Audio573395.getEventKey();
                    String screenName = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Move to the previous item
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Move within the local copy
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Move to the next item
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Move within the local copy
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index and the group id the action; an id of -1 is left
     * to the superclass. Unknown groups also go to the superclass, while every handled group
     * returns true even when its preconditions failed and nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Track info, the item index is set as the item id
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                        // pendingTrackInfoItem, so the item is set first.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: {
                // Each set-as-sound group goes to the system write-settings screen first when
                // writing settings is not allowed, and otherwise straight to the storage
                // permission check; groups 2 and 3 follow the same pattern.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A row's share text comes from buildNowPlayingText; when it is empty,
                            // the app name fills the listening_to string instead.
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                String appName = AppInfo.getName(this,
                                        shareFallbackId);
                                messageText = getString(R.string.listening_to, appName);
                            }
                            // Fill in and send the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Send it
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Play once cached, the item index is set as the item id
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // The PLAY intent is handed to the cache service,
                        // which starts it once the download is done
                        int pendingPlayRequestCode = RequestCodes.next();
                        Playlist pendingPlaylist = playlist;
                        String pendingPlayTitle = audioItem.title;
                        Intent pendingPlayIntent = new Intent(
                                "com.lantavel.rickrossbestsong.audio.action.PLAY",
                                null, this, AudioService.class);
                        pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", index);
                        pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE",
                                0);
                        if (pendingPlaylist != null) {
                            pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_ID",
                                    pendingPlaylist.id);
                        }
                        pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573395_PlaylistManager.getPrefix());
                        if (pendingPlayTitle != null && !pendingPlayTitle.isEmpty()) {
                            pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.TITLE",
                                    pendingPlayTitle);
                        }
                        Intent loadIntent = Audio573395_PlaylistManager.createLoadIntent(this,
                                "Audio573395_playlist.json");
                        // Include a load intent so that the playlist can
                        // be re-loaded when the service starts
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPending = PendingIntent.getService(this,
                                loadRequestCode, loadIntent, 0);
                        pendingPlayIntent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYLIST_LOAD_INTENT",
                                loadPending);
                        PendingIntent playPending = PendingIntent.getService(
                                this, pendingPlayRequestCode, pendingPlayIntent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the same PendingIntent asks the service to
                            // do the same once started.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        playPending);
                            } else {
                                // Ask the cache service to download
                                // the file and autoplay it
                                Intent serviceIntent = new Intent(
                                        "com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(serviceIntent);
                            }

                            String eventKey = Audio573395.getEventKey();
                            String screenName = this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the row.
                playTrackAt(index);

                String eventKey = Audio573395.getEventKey();
                String screenName = this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current item of the list the service
                // is playing; auto-play and the auto-forward timer are reset first.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.autoForwardTimer = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio573395.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null
                        && playlist != null) {
                    // The service seeks to 0 when the row is the playing item, and the cache
                    // record's progress is set to 0 when the cache service is bound; the rows are
                    // redrawn if either happened.
                    boolean didStopService = false;
                    boolean didZeroProgress = false;
                    // If selected item is current item, stop it
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.autoForwardTimer = 0;
                        audioService.setAutoPlay(false);
                        didStopService = true;
                        // Zero the current progress on the service side
                        audioService.seekTo(0);
                    }
                    // Zero the cache progress if possible
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUrl(index), 0);
                        didZeroProgress = true;
                    }
                    // Update the adapter if anything changed
                    if (didStopService || didZeroProgress) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null)
                            rvAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // The item index is set as the item id
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting a cached file goes through a DELETE intent when the cache
                        // service is not bound, or a direct call otherwise. Download, group 12,
                        // follows the same split, while cancel, group 13, runs only while the
                        // service is bound.
                        if (audioCacheService == null) {
                            // Call the service to delete the file
                            Intent serviceIntent = new Intent(
                                    "com.lantavel.rickrossbestsong.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
                                    audioItem.url);
                            startService(serviceIntent);
                        } else {
                            // Delete it
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // The item index is set as the item id
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 12: {
                // The item index is set as the item id
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Live streams and non-downloadable items are skipped; AUTOPLAY false
                        // means the file is only cached, not played.
                        if (audioCacheService == null) {
                            // Call the service to download the file
                            Intent serviceIntent = new Intent(
                                    "com.lantavel.rickrossbestsong.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.FROM_URI",
                                    audioItem.url);
                            serviceIntent.putExtra("com.lantavel.rickrossbestsong.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Steps run in this order: inflate the music controls into their ViewStub and wire the
     * buttons, set up the recycler, restore saved state, read AutoPlayTrack on a fresh start,
     * obtain the playlist, route volume keys to the music stream, load the content ad and color
     * the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We need a broadcaster
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        // Set the ActionBar/Toolbar title
        setToolbarTitle(R.string.Audio573395_activity_title);

        // Embed the now playing widget
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter without
        // a null check.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager);

        // Cache the short description for possible
        // share action/menu use
        if (shareFallbackId == -1) {
            shareFallbackId = AppInfo.getNameResId(this);
        }

        // Initialize state
        boolean trackInfoActive = false;
        // Restores the dialog, title and refresh state. trackInfoActive becomes true if the info
        // dialog was showing or a fetch was under way, which makes the playlist load below pass a
        // max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo", false);
            trackInfoActive = showingTrackInfo;
            lastErrorPage = savedInstanceState
                    .getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;

            // Restore elements showing any displayed track info
            // and the info display scroll position
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore the refresh action state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        // Get the parameters passed to this Activity
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the launching intent names no track. A recreated screen has started it
            // already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);

        }

        // Initialize the playlist and its adapter
        refreshPending = false;
        // Make sure the PlaylistManager isn't mid-load first
        if (!Audio573395_PlaylistManager.isLoading(this)) {
            // With the manager idle, an expandable list is loaded from its saved file, falling
            // back to expansion if none is usable; otherwise the list is built at once from the
            // four resource arrays and shown. While the manager is still loading, its broadcasts
            // deliver the list, and the spinner restarts if it is expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573395_track_types,
                    R.array.Audio573395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load it
                loadPlaylistService((showingTrackInfo || trackInfoActive) ? 0 : (24 * 60) * (60 * 1000)); // 24 hrs
            } else {
                // Create the PlaylistExpander object
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio573395/playlist_0";
                expander = expander.addTracks(
                        this,
                        R.array.Audio573395_track_files,
                        R.array.Audio573395_track_titles,
                        R.array.Audio573395_track_descriptions,
                        R.array.Audio573395_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                // Set the adapter content
                refreshPlaylistAdapter();
            }
        } else {
            // Make sure the current value gets set
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio573395_track_types,
                    R.array.Audio573395_track_files);
            if (Audio573395_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Make sure volume applies to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color the controls
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
     * next showDialog(3) builds it anew. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only for expandable lists; a spin requested before the menu existed starts now
     * that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Enable the share action if requested
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Only keep the Refresh menu item for
        // expandable playlists
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch, stops the blinker and drops the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        // Cancel a pending track info load if necessary
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinker.stop();

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set result and return true; the rest go to the superclass. The shuffle cases
     * leave result false, so after changing the mode they are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This screen answers Go to current track with a toast only.
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                result = true;
                // The scroll position is saved before re-expanding so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListState();
                requestPlaylistExpand();
                String eventKey = Audio573395.getEventKey();
                String screenName = this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist localPlaylist = playlist;
                if (localPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist localPlaylist = playlist;
                if (localPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist localPlaylist = playlist;
                if (localPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";

                if (audioService != null
                        && audioService.isTrackLoaded()) {
                    // With a loaded track the text is the service's now-playing text, unless it is
                    // the no-track string, followed by the current item's URL when shareable;
                    // now-playing "T" and URL "u" give listening_to("T") then " u". Without a
                    // loaded track the local list's current item is described by
                    // buildNowPlayingText, and if nothing results the app name is used.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += current.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Default to using the app description
                // if we can't dig anything up
                if (message.length() == 0) {
                    String appName = AppInfo.getName(this,
                            shareFallbackId);
                    message = getString(R.string.listening_to, appName);
                }
                // Fill in and send the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            }
            default:
                break;
        }

        // Let the parent handle anything not handled here
        if (result) {
            return result;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the list position when leaving the foreground, for a later refresh to restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the info view from the trackInfo fields while the info dialog shows, hiding each
     * heading, line and text whose value is empty.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Set the title text
            TextView text = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (text != null) {
                text.setText((trackInfoTitle != null && trackInfoTitle
                        .length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Set the whole Artist row
            View heading = trackInfoView
                    .findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            // Set the whole Album row
            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            // Set the whole Year row
            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            // Set the whole Shoutcast row
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            // Set the whole Description row
            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);

                    // Restore the last scroll position once the view is laid out
                    final ScrollView scroller = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Posting defers the scroll until after layout, when the content height is
                        // known and scrollTo can reach the saved offset.
                        scroller.post(new Runnable() {

                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (descText != null)
                    descText.setVisibility(View.GONE);
            }
        }
    }

    /** Forgets the finished lookup, so a later cancel of the progress dialog finds no task. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For dialog 2 this fills the info view from the trackInfo fields. For dialog 3 it starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched with TrackLoader unless their URL equals lastErrorPage;
                // then the info dialog opens with the empty result, showing only the item's own
                // title.
                if (item.trackType.isLiveStream()) {
                    if (isNewErrorPage(item.url)) {
                        pendingTrackInfoItem = item;
                        // Fetch the stream details
                        TrackLoader trackInfoLoader = new TrackLoader(
                                new Audio573395_TrackLoadListener(this, item));
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[] {item.url});
                    } else {
                        // Nothing new to fetch this time
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio573395_TrackInfoCallback(this, item);

                    // Read the details from the asset or from the stream
                    if (item.isAsset()) {
                        // Asset tracks are opened with the playlist folder prefixed when
                        // non-empty, so folder "audio" and url "a.mp3" open "audio/a.mp3". openFd
                        // throws IOException for a missing asset and for one stored compressed in
                        // the package, and the dialog then falls back to the item's own details.
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            // Resolve the path inside the audio folder
                            String localPath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                localPath = folder + "/" + localPath;
                            infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(localPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clear out the now-done task reference
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The progress dialog gives way to the info dialog with the item's own
                            // title and description.
                            if (handler != null) {
                                handler.post(new Audio573395_ShowBasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other tracks are read from their URL by StreamInfoTask, whose callback
                        // fills the dialog.
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.url});
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed and a toast tells that
                // there is no track info.
                if (handler != null) {
                    handler.post(new Audio573395_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes, preferences first; an unknown repeat
     * mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu subMenu = shuffleParent.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu subMenu = repeatParent.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound type codes sent by setAsSoundWithPermission; a grant sets
     * the sound for pendingItemIndex, and an empty result array, as for a cancelled request, does
     * nothing. The pending pair is cleared afterwards in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the task
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the task
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the task
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists the manager's stored status decides the reload: EXPANDED triggers a new
     * expansion, SAVED a load of a file up to 86,400,000 ms (24 hours) old, and any other status
     * leaves the list as it is. The content ad is refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573395_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the stored playlist
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylistService(24 * (60 * 60) * 1000); // 24 hrs
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained, a flag onPause clears.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match those read in onCreate. The info dialog's scroll offset is taken from its
     * ScrollView only while the dialog shows; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we're getting track online info, save it
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);

        // Save any detected error page
        // that was encountered
        outState.putString("LastBad7Html", lastErrorPage);

        // Save elements showing any displayed track info, and
        // the info display scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        // Save the refresh value so we can restore the animation if it's on
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save any status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless bound or binding, binds the cache service,
     * registers the three receivers on the local broadcast manager, then draws the seek bar; the
     * playback connection callback redraws it once the service is available.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);
        // Bind to the audio service if not bound or binding already
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.lantavel.rickrossbestsong.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.lantavel.rickrossbestsong.extra.PLAYER_TYPE",
                    0);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up the AudioService receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.rickrossbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.rickrossbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.rickrossbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.rickrossbestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new receiver to register
            audioReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Set up the SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rickrossbestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new receiver to register
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Set up the PlaylistManager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rickrossbestsong.Audio573395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new receiver to register
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Set the seekBar
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters all three receivers and drops cached views, undoing
     * onStart. bindRequested is cleared with serviceBound, so the next onStart binds again even if
     * the connection never completed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable && !Audio573395_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbind from the service
            unbindService(playbackConnection);
            // Unset the bound flag
            serviceBound = false;
            // Allow it to bind again next time
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Clear up the audioReceiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Clear up the ringtoneReceiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Clear up the playlistReceiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the views
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh animation stops
        stopRefreshAnimation();
    }

    /**
     * A primary of -1 leaves the controls background alone; otherwise it is cached and painted on
     * the music controls. The accent goes to applyThemeColors, where -1 again means taking the
     * color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // Set the controls background to match the toolbar if necessary
        if (primary != -1) {
            // Cache the new toolbar color
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) this
                    .findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Color the button controls
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount has a
     * different state string and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Before the menu item exists, the spin is recorded in refreshAnimating and started later by
     * onCreateOptionsMenu; once the action view is expanded the flag is cleared.
     */
    private void startRefreshAnimation() {
        // If the menu item isn't there yet, start once it is
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred spin, so a later menu
     * creation does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }
}
