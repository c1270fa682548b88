/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status saved in shared
 * preferences. A load reads a file through PlaylistLoader and accepts it only if its saved
 * timestamp is within the requested age. An expand builds a new playlist from four string-array
 * resources, using the static current playlist as its template. A save writes out the current
 * playlist or the one just expanded. All three actions and the static accessors share the static
 * currentPlaylist, which is replaced after a successful load or expansion. Cancel intents are
 * handled in onStartCommand on the main thread, which marks the loader and expander as cancelled
 * while the worker checks those flags once its work returns, so the shared fields are volatile.
 */
package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lantavel.rickrossbestsong.Playlist.PlaylistExpander;
import com.lantavel.rickrossbestsong.Playlist.PlaylistLoader;
import com.lantavel.rickrossbestsong.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding
 * playlists in a background thread.
 */
public class Audio574148_PlaylistManager extends IntentService {
    /**
     * Per-instance copy of the last status; setStatus also writes it to preferences, and
     * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;
    /**
     * Set to true only by a cancel intent in onStartCommand and never reset here, so once set it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is the template for the next expand and the
     * source for the next save.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every broadcast helper relies on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audio574148_PlaylistManager() {
        super("Audio574148_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates the Intent to use for loading a playlist.
     * @param context    The context to use to create the Intent.
     * @param filename  The name of a file to load the playlist from.
     * @return    Returns a new load Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio574148_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit: loadPlaylist accepts the file whatever its timestamp,
        // while an intent without this extra gets one day instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist.
     * @param filename   The name of the file to load playlist from.
     * @param maxAgeMillis    Only load a playlist if it was last saved to file with in this many milliseconds ago.
     * @return    Returns the playlist loaded or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onDestroy and onStartCommand can mark an
        // in-progress read as cancelled.
        playlistStore = new PlaylistLoader();

        if (null != playlistStore) {
            try {
                // The time is taken before the read, so a slow read does not make the file look
                // older than it was when the request started.
                final long now = System.currentTimeMillis();
                playlistStore.readFile(this, filename);

                // A cancelled read without failure leaves the status at LOADING; onHandleIntent
                // then sees the cancel and sets CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Return null. playlist would have been cancelled or not be a playlist.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMillis of one day (86,400,000), a file stamped
                    // 90,000,000 ms before now is STALE and one stamped 3,600,000 ms before is
                    // FRESH. A timestamp later than now gives a negative age, which is STALE
                    // unless maxAgeMillis is 0 or less.
                    final long ageOfPlaylistAsFile = now - playlistStore.timestamp;

                    if ((maxAgeMillis <= 0) || ((ageOfPlaylistAsFile >= 0) && (ageOfPlaylistAsFile <= maxAgeMillis))) {
                        // Use the saved playlist if there is no age limit or it is recent enough.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent checks
                        // for a cancel, sets currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file is its own status, so a receiver of the not-loaded broadcast can
                // tell it apart from a read error or a stale file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status of the playlist manager stored in shared preferences.
     * @param contextWrapper    The context to read the shared preferences from.
     * @return    The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        // ACTION_PREFIX doubles as the preferences file name, the same one persistStatus writes
        // to.
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

        if ((null != sharedPrefs)
                && sharedPrefs.contains(PREFERENCE_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, as persistStatus
            // writes it.
            retStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param playlist    Playlist to make the current/most recently used playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     * @param newPlaylist   The playlist to save to file.
     * @param filename  Filename to save to.
     */
    private void savePlaylist(final Playlist newPlaylist, final String filename) {
        // A null playlist, null filename or empty filename skips the write and falls through to
        // ERROR_SAVING, as an IOException from save does.
        if ((newPlaylist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(newPlaylist);
            if (null == playlistStore) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException ie) {
                ie.printStackTrace();
            }
        }
        // Reached only on rejected input or a failed write, because a successful save returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the playlist manager and saves to shared preferences.
     * @param status    The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change so the static status checks can read it without a
        // service instance.
        persistStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses commit, which writes synchronously; this is acceptable because setStatus runs on the
     * worker thread in onHandleIntent.
     */
    private void persistStatus(final String key, final PlaylistStatus keyStatus) {
        final SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

        if (null != sharedPrefs) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (null != editor) {
                editor.putString(key, keyStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so one error broadcast can stand for a failed or cancelled
        // load, expand or save.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and id extras are added only when non-null, so receivers must allow for
        // either one being absent.
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a live instance, so they work from any
     * context even when no service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);

        return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);

        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read is marked cancelled unless the status is SAVING, so the service
        // stopping does not cancel a store that is saving.
        if ((status != PlaylistStatus.SAVING)
                && (null != playlistStore)
                && ((playlistStore.isRunning() || playlistStore.isPending()))) {
            playlistStore.state = LoaderState.CANCELLED;
        }
        if ((null != expander)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day is treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result: a playlist loaded just before a cancel is
                    // still reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == newPlaylist) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (null != newPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist already get the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once so the rest of the expansion works on one
                // playlist, even though a finished expansion replaces the field.
                final Playlist templatePlaylist = currentPlaylist;

                if (null != templatePlaylist) {
                    final String newPlaylistId = templatePlaylist.id;  // Capture this now.
                    // Each resource id defaults to 0 when its extra is missing.
                    final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the flag alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point returns before any resource is read
                    // or any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (null != templatePlaylist) {
                        final Resources resources = getResources();

                        if (null != resources) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            expander = new PlaylistExpander(templatePlaylist.id, templatePlaylist.name);

                            if (null != expander) {
                                final String[] urlsArray = resources.getStringArray(urlsResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] mediaTypesArray = resources.getStringArray(mediaTypesResId);

                                // Carries the template's description, attributes, settings and
                                // metadata over to the expanded playlist; the id and name go in
                                // through the constructor.
                                expander.description = templatePlaylist.description;
                                expander.attributes = templatePlaylist.attributes;
                                expander.settings = templatePlaylist.settings;
                                expander.metadata = templatePlaylist.metadata;
                                expandedPlaylist = expander.expand(urlsArray, titlesArray, descriptionsArray, mediaTypesArray).build();
                            }
                        }
                    }

                    // The cancel check comes before the success check, so a cancelled expansion is
                    // never published, even if it produced a playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as current, so a later
                            // ACTION_SAVE or ACTION_EXPAND works on it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the persisted status ends
                        // as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this point; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService delivers onStartCommand on the main thread, so this cancel can reach a
        // load or expand still running on the worker thread.
        if ((null != intent)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (null != playlistStore) {
                playlistStore.state = LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue is empty, and onDestroy then repeats the
            // cancel on any loader or expander still running.
            stopSelf();
        }

        // The cancel intent is still queued to the worker, where onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String EXTRA_PREFIX = "com.lantavel.rickrossbestsong.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Action and broadcast names use this prefix, while extras use EXTRA_PREFIX; the two differ,
     * so the constants must be used as they stand.
     */
    private static final String ACTION_PREFIX = "com.lantavel.rickrossbestsong.Audio574148.PlaylistManager.";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String PREFERENCE_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
