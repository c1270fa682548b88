/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is recorded as a PlaylistStatus, kept
 * both in a volatile field and in private SharedPreferences. Other components can therefore query
 * it through the static is* helpers without a reference to the service. The static loadedPlaylist
 * holds the shared result: a successful load or expand replaces it, and a save request writes
 * whatever it holds. Cancel requests are handled on the main thread in onStartCommand, which
 * signals the loader or expander that the worker is using.
 */
package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573395_PlaylistManager extends IntentService {
	public Audio573395_PlaylistManager() {
		super("Audio573395_PlaylistManager");
	}

	/**
	 * Shared across service instances and callers; it is set by sendBroadcastPlaylistLoaded,
	 * sendBroadcastPlaylistExpanded and setLoadedPlaylist, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread creates them while onStartCommand and
	 * onDestroy, which run on the main thread, cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; nothing in this class resets it, so later expand or load requests
	 * handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request; the cancel intent is still passed to
		// super and reaches onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING so the write can finish, whereas an
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private static final String PACKAGE = "com.lantavel.rickrossbestsong.Audio573395.PlaylistManager";
	
	// intent extras use their own prefix
	private static final String EXTRA_PREFIX = "com.lantavel.rickrossbestsong.PlaylistManager.extra.";
	
	public static String getPrefix() {
		return PACKAGE + ".";
	}

    /**
     * Action used to get instructions to save our current playlist to some file
     */
    private static final String ACTION_SAVE = PACKAGE+".action.SAVE";

    /**
     * Action used to load an playlist file. A filename must be supplied as an intent extra
     * identified by the constant EXTRA_FILENAME.
     */
    static private final String ACTION_LOAD = PACKAGE+".action.LOAD";
    
    /**
     * Action used to turn a provisional playlist into a full playlist. The provisional playlist 
     * must exist.
     */
    static private final String ACTION_EXPAND = PACKAGE+".action.EXPAND";
    
    /**
     * Action used to cancel any loading or expanding in progress.
     */
    static private final String ACTION_CANCEL = PACKAGE+".action.CANCEL";
    
    // Broadcast sent when a playlist has or has not been loaded
    static public final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    
    // Broadcast sent when a playlist has been saved
    static public final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
    
    // Broadcast sent when loading, expanding or saving fails or is cancelled
    static public final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";
    
    // Broadcast sent when a playlist has been expanded
    static public final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";

    static public final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * Intent extra containing the filename to either read or write to
     */
    static public final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

    /**
     * Intent extra containing the maximum age in milliseconds the file can be
     * since it was last written
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    /**
     * Intent extra containing the id of the playlist which has been either loaded or expanded
     */
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    
	/**
	 * Intent extra telling whether the playlist is to be saved after expanding it
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Resource ids of the string arrays used to expand the playlist
	 */
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	/**
	 * Every status change is also persisted, so readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS",status);
	}
	
	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously on the calling thread, which for every setStatus
				// caller here is the worker thread, so the value is stored before the matching
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		// Returns UNKNOWN until a status has been written; the stored string must be an enum
		// constant name, as writeStatus stores it.
		if (preferences != null && preferences.contains("STATUS")) {
			returnVal = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnVal;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand
		// request can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Receivers tell failures apart by the EXTRA_STATUS name, which is the status set just before
	 * this call; the filename and playlist id are attached only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		//how we want this received
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		//how we want this received
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573395_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent without
		// this extra, which gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // never expire
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist returnVal = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before reading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistFile.readFile(this,filename);
				// A cancelled read returns null without changing the status; only a failed read
				// records ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return returnVal;
				} else {
					long age = now - playlistFile.timestamp;
					// A stored timestamp in the future (negative age) also counts as stale; e.g.
					// with maxAge 86400000, a file written two days earlier has an age of
					// 172800000, so the method returns null with STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return returnVal;
					}
					returnVal = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(returnVal);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnVal;
	}
	
	// builds the full playlist from the given provisional one and the string array resources
	private Playlist expandPlaylist(Playlist source, int playlistFilesId, int trackTitlesId, int trackDescsId, int trackTypesId) {
		Playlist expanded = null;
		Resources resources = getResources();
		if (resources != null) {
			// Kept in the field before expanding so that a cancel from the main thread can reach
			// it.
			expander = new Playlist.PlaylistExpander(source.id,source.name);
			if (expander != null) {
				String[] playlistFiles = resources.getStringArray(playlistFilesId);
				String[] trackTitles = resources.getStringArray(trackTitlesId);
				String[] trackDescs = resources.getStringArray(trackDescsId);
				String[] trackTypes = resources.getStringArray(trackTypesId);
				// Only the id, name, description, attributes, settings and metadata come from the
				// provisional playlist; the tracks come from the four string arrays.
				expander.description = source.description;
				expander.attributes = source.attributes;
				expander.settings = source.settings;
				expander.metadata = source.metadata;
				expanded = expander.expand(playlistFiles, trackTitles, trackDescs, trackTypes).build();
			}
		}
		return expanded;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = loadedPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					String playlistId = current.id;
					int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expanding; a null filename with the
					// extra set still calls savePlaylist, which then reports ERROR_SAVING.
					boolean blank = "".equals(filename);
					boolean saveAfter = !blank && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// Checked before the expand step so that a cancel already received skips it;
					// the expander's own flag is checked afterwards to catch a cancel that arrives
					// during expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,current.id);
						return;
					} else {
						playlist = expandPlaylist(current,playlistFilesId,trackTitlesId,trackDescsId,trackTypesId);
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and the broadcast get the expanded playlist, which also
						// becomes loadedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						sendBroadcastPlaylistExpanded(playlist);
						if (saveAfter) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a file older than one day (86400000 ms) is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				boolean blank = filename == null || "".equals(filename);
				boolean error = false;
				if (blank) {
					error = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename,maxAge);
					// Checked after loadPlaylist returns, so a cancel overrides even a successful
					// load: the playlist is dropped and loadedPlaylist is left unchanged.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
						error = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
				if (error) {
				} else if (playlist == null) {
					// NOT_LOADED carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND
					// or ERROR_LOADING, or LOADING if the loader was cancelled while opening.
					error = true;
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(newIntent);
				}
				// The error flag keeps the LOADED broadcast from following an ERROR or NOT_LOADED
				// broadcast, so each load request yields exactly one outcome broadcast.
				if (error) {
				} else {
					sendBroadcastPlaylistLoaded(playlist,filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// saved starts as the precondition check and is cleared on an IOException, so a request
		// ends in either a SAVED broadcast or an ERROR_SAVING error broadcast.
		boolean saved = playlist != null && filename != null && !"".equals(filename);
		if (saved) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy leaves it running because the status is
			// SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private void sendBroadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Storing the result here lets later expand and save requests use it.
			loadedPlaylist = playlist;

			//Attach (put) the filename and the ID of the newly loaded playlist
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			//Send broadcast
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendBroadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = playlist;
			
			//Attach (put) the ID of the newly expanded playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			//Send broadcast
			broadcastManager.sendBroadcast(intent);
		}
	}
}
