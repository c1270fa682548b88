/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist's tracks from four string-array resources, and saving the current playlist to a
 * file. Every step calls setStatus, which stores the status both in a field and in shared
 * preferences, so readStatus and the is… helpers can poll progress from any context. Success and
 * failure are reported through local broadcasts, and a successful load or expand replaces the
 * static current playlist. Expand and save work on that playlist, so a load (or
 * setCurrentPlaylist) must come first. A cancel intent is handled in onStartCommand, not on the
 * worker thread.
 */
package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads a playlist from a file, expands its track information from
 * string array resources, and can save the expanded playlist to a file.
 * 
 * The current status is kept in shared preferences, and results are reported
 * through local broadcasts.
 */

public class Audio574151_PlaylistManager extends IntentService {
	
	/**
	 * Name of the shared-preferences file that holds the status under STATUS_KEY; saveStatus
	 * writes it and readStatus reads it, both with MODE_PRIVATE.
	 */
	public static final String PREFS_FILE = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager";
	
	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is only acted on in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys leave out the Audio574151 segment that action and broadcast names carry, so they
	 * do not start with getPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; when absent, a load uses one day, and a value of 0 or less turns off the
	 * staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_ERROR = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The value stored under this key is the status enum's name().
	 */
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to preferences; broadcastError and
	 * broadcastPlaylistNotLoaded put its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so every later load or expand handled by the
	 * same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio574151_PlaylistManager() {
		// Names the worker thread that IntentService creates.
		super("Audio574151_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, so a load started with this intent accepts a file of any age instead
	 * of the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio574151_PlaylistManager.ACTION_LOAD, null, context, Audio574151_PlaylistManager.class);
		loadIntent.putExtra(Audio574151_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio574151_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads the playlist from the given file.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillis The maximum age of the playlist; 0 or less means any age.
	 * @return The loaded playlist, or null if it is stale, was cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus currentStatus;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so age is measured from when loading began.
				long startMillis = System.currentTimeMillis();
				this.loader.readFile(this, filename);
				// If the read was cancelled, null is returned and the status is left as the caller
				// set it (LOADING); a failed read sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long lastModified = this.loader.timestamp;
					// Example: with the one-day default (86,400,000 ms), a file stamped two days
					// earlier has an age of 172,800,000 ms and is STALE; a timestamp in the future
					// gives a negative age, which is also stale.
					long playlistAge = startMillis - lastModified;
					// A playlist older than maxAgeMillis is treated as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The playlist is only built after the age check passes, so a stale file is
					// never parsed into a Playlist.
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException catch because it is a subclass; a missing file
				// is reported as NOT_FOUND, not ERROR_LOADING.
				currentStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				currentStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(currentStatus);
		}
		return playlist;
	}
	
	/**
	 * Find out what the PlaylistManager is doing, or error status.
	 * @param context The ContextWrapper that has the status saved.
	 * @return The status retrieved from the SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved; otherwise the stored name is
		// turned back into the enum with valueOf.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Audio574151_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audio574151_PlaylistManager.STATUS_KEY)) {
			String statusName = settings.getString(Audio574151_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}
		return readStatus;
	}
	
	/**
	 * Matches the prefix shared by the action and broadcast names.
	 */
	public static String getPrefix() {
		return "com.lantavel.rickrossbestsong.Audio574151.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio574151_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		// A null playlist or a null or empty filename fails at once; broadcastError then omits the
		// filename extra when it is null.
		if (toSave == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces this.loader with one wrapping the playlist, so a cancel or onDestroy acts
			// on the saving loader; onDestroy skips it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Field and preferences are updated together, so the in-service value and what readStatus
	 * returns stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent saveCompleteIntent = new Intent();
		saveCompleteIntent.setAction(Audio574151_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveCompleteIntent.putExtra(Audio574151_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(saveCompleteIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus aStatus) {
		// The same preferences file and mode that readStatus opens.
		SharedPreferences settings = getSharedPreferences(Audio574151_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, aStatus.name());
				// commit writes before returning, so a readStatus call right after setStatus sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio574151_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure happened, for example NOT_FOUND
		// against CANCELLED_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio574151_PlaylistManager.currentPlaylist;
	}
	/**
	 * These helpers read preferences rather than the status field, so components outside the
	 * service instance can use them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio574151_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadingStatus = Audio574151_PlaylistManager.readStatus(context);
		return (loadingStatus == PlaylistStatus.LOADING ||
				loadingStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savingStatus = Audio574151_PlaylistManager.readStatus(context);
		return (savingStatus == PlaylistStatus.SAVING ||
				savingStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so no intent can be handled before onCreate
		// has run.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			// The loader is cancelled by setting its state directly; readFile is expected to
			// notice this and stop.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService passes queued intents here one at a time on its worker thread, so load,
		// expand and save never overlap within one service.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a one-day limit; see createLoadIntent for the 0 case.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// A cancel may arrive through the flag, the loader state or the expander, so
					// all three are checked before reporting a result.
					if (!this.cancelled && !(this.loader != null && this.loader.isCancelled())
							&& !(this.expander != null && this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							this.broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							this.broadcastPlaylistNotLoaded(filename);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio574151_PlaylistManager.getCurrentPlaylist();
				String id = null;
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					Resources resources = null;
					// Missing ids default to 0; the four ids are expected to name string arrays
					// read by getStringArray below.
					int filesResourceId = intent.getIntExtra(Audio574151_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Audio574151_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Audio574151_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Audio574151_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped when the filename is an empty string or the flag is
					// absent; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !(("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							resources = this.getResources();
						}
						if (resources != null) {
							// The expander starts from the current playlist's id and name, and the
							// lines below give it that playlist's attributes, settings,
							// description and metadata.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								// Resources for the playlist tracks.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								this.expander.attributes = currentPlaylist.attributes;
								this.expander.settings = currentPlaylist.settings;
								this.expander.description = currentPlaylist.description;
								this.expander.metadata = currentPlaylist.metadata;
								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expander counts as not cancelled; with no resources the playlist
					// stays null and the outcome is ERROR_EXPANDING.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// Order: AudioService is told first, then the broadcast replaces the
							// current playlist with the expanded one, then the optional save
							// writes that playlist.
							AudioService.onPlaylistExpanded(playlist);
							this.broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						}
					} else { // The expander was cancelled.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no id, so the error broadcast carries no
					// playlist id extra.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever is the current playlist at this moment, loaded or expanded.
				this.savePlaylist(Audio574151_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio574151_PlaylistManager.EXTRA_FILENAME));
			} else {
				// Cancelling is handled in onStartCommand; other actions are ignored.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a job that is
		// already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then ignores it as
		// an unknown action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent loadCompleteIntent = new Intent();
			loadCompleteIntent.setAction(Audio574151_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			Audio574151_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
			loadCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			this.broadcastManager.sendBroadcast(loadCompleteIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(Audio574151_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND or ERROR_LOADING.
		notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent expandCompleteIntent = new Intent();
			expandCompleteIntent.setAction(Audio574151_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are told.
			Audio574151_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			expandCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(expandCompleteIntent);
		}
	}
}
