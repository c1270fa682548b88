/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in two places: the
 * volatile status field and a private SharedPreferences file. The static getStatus, isLoading,
 * isSaving and isExpanding helpers read that file from any component with a context. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests work
 * on. CANCEL is acted on at once on the main thread in onStartCommand, which flags the shared
 * loader and expander and stops the service.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573400_PlaylistManager extends IntentService {
    /**
     * Static so it outlives one service instance, since an IntentService stops itself once its
     * queue drains. It is set after a successful load or expand, or through setCurrentPlaylist,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written only by ACTION_CANCEL in onStartCommand on the main thread and read on the worker
     * thread, so volatile makes the write visible there. Nothing in this class sets it back to
     * false, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name, so it must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and expander of the current request are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can mark them cancelled while the worker thread is still
     * using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio573400_PlaylistManager() {
        super("Audio573400_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Max age 0 turns off the staleness test in
     * loadPlaylist, so the file is accepted however old it is. An intent without this extra gets
     * the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573400_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancelled
     * opens set no status, so the stored status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(null != loader) {
            PlaylistStatus status = null;
            try {
                // Taken before readFile, so the file's age is measured from when the read began.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives
                    // age 90,000,000 > maxAge, so STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. maxAge 0 skips the test entirely.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        // The fresh path stores FRESH and notifies AudioService before
                        // onHandleIntent sends the loaded broadcast. The local status stays null,
                        // so the step below does not overwrite FRESH.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if(null != status)
                setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component even after this service has
     * stopped. Returns UNKNOWN when nothing has been stored. saveStatusPref writes value.name(),
     * which valueOf maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if(null != prefs && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * MANAGER_NAME is a compile-time constant, so the static action fields can call this in their
     * initializers even though MANAGER_NAME is declared further down.
     */
    public static String getPrefix() {
        return MANAGER_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException from
     * save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy sees this save loader
            // rather than an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(null != loader) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Only broadcast results if the playlist is successfully saved
                    broadcastSaved(filename);
                    // Returning here keeps the success path away from the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Memory and preferences are updated together, so readers of the field and callers of
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        // Uses the same file that getStatus reads. commit() writes synchronously on the calling
        // thread, so the value is stored before the next step runs.
        SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private final static String PLAYLIST_SAVED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";

    private void broadcastError(String filename, String playlistIdentifier) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so every caller sets the failing status before calling. Filename
        // and id extras are added only when non-null; for example, a failed expand sends only the
        // status and the playlist id.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(null != playlistIdentifier)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final static String PLAYLIST_ERROR_BROADCAST_ACTION = getPrefix() + "broadcast.ERROR";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast method finds
        // broadcastManager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress
        if(status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expander is cancelled whatever the status is, unlike the loader
        // above.
        if(null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // intent action
    private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // intent extra
    final static String EXTRA_FILENAME = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME";
    /**
     * Together with EXTRA_FILENAME these are package-visible and name the extras on outgoing
     * broadcasts. The private extras below are read only from incoming request intents.
     */
    final static String EXTRA_STATUS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Names both the SharedPreferences file that holds KEY_STATUS and, through getPrefix, the
     * action strings.
     */
    private static final String MANAGER_NAME = "com.lantavel.rickrossbestsong.Audio573400.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * IntentService calls this on its single worker thread, one intent at a time in arrival order,
     * so each request starts only after the previous one has returned.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports a load in
                // progress even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
                // createLoadIntent sends 0 to disable the age test.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals turns the result into CANCELLED_LOADING: the
                    // service-wide flag, this request's loader, or an expander left from an
                    // earlier EXPAND in this instance.
                    if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            if(null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the target of later EXPAND and SAVE
                                // requests.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING if the loader was cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without creating a loader. When the filename
                    // was null, the error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so this branch works on one playlist even if
                // setCurrentPlaylist is called in the meantime.
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    String originalPlaylist_ID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing. The four ids
                    // select the string arrays passed to expand, in the order files, titles,
                    // descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the filename is not the empty string, so
                    // filename "" never saves. A null filename passes this test, and savePlaylist
                    // then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the original playlist's properties over to the expander
                                expander.settings = playlist.settings;
                                expander.attributes = playlist.attributes;
                                expander.description = playlist.description;
                                expander.metadata = playlist.metadata;
                                // expandedPlaylist stays null if resources or the expander were
                                // unavailable, which leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over a built result. The expanded playlist is
                    // dropped, and currentPlaylist keeps the original.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist_ID);
                    } else {
                        if (null != expandedPlaylist) {
                            // Status, AudioService notification, currentPlaylist swap and
                            // broadcast all happen before the optional save, so a failed save does
                            // not undo the expansion.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (null != expandedPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // savePlaylist stores SAVING and then SAVED or ERROR_SAVING, so the
                            // final stored status replaces EXPANDED.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylist_ID);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private final static String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_LOADED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_EXPANDED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Runs on the main thread for each start request before IntentService queues it, so CANCEL
     * takes effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Sets the flag, marks the live loader and expander cancelled, and then stopSelf
                // ends the service, which runs onDestroy.
                cancelled = true;

                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
