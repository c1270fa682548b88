/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Each step writes a PlaylistStatus to private
 * SharedPreferences, which readStatus and the isLoading, isExpanding and isSaving helpers read
 * back from other components. A loaded or expanded playlist is kept in the static sharedPlaylist.
 * The expand and save actions take that playlist as their input, so a load or setSharedPlaylist
 * must come first. Cancel requests are caught in onStartCommand on the main thread, which marks
 * the loader and expander; onHandleIntent checks those marks once the work returns.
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

public class Audio574146_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.lantavel.rickrossbestsong.PlaylistManager.extra.";

	private static final String STATUS_STORE_PREFIX = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	public static String getPrefix() {
		return PREFIX;
	}

	public static final String ACTION_LOAD = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.action.LOAD";
	/**
	 * Requests a load with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist, so a readable file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574146_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	public static final String ACTION_EXPAND = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.action.CANCEL";
	
	public static final String BC_ERROR = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.broadcast.ERROR";
	public static final String BC_PLAYLIST_LOADED = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_SAVED = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BC_PLAYLIST_EXPANDED = "com.lantavel.rickrossbestsong.Audio574146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * 86,400,000 ms; used only when a load intent carries no max-age extra, so intents built by
	 * createLoadIntent never get it.
	 */
	private static final int DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day
	
	public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		
	public Audio574146_PlaylistManager() {
		super("Audio574146_PlaylistManager");
		broadcastManager = null;
		status = PlaylistStatus.UNKNOWN;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus writes it together with the stored copy.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * the worker thread is running; savePlaylist also puts its own loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance: the last loaded or expanded playlist, and the
	 * input of the expand and save actions.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_STORE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
		
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is stopped by setting its state field to CANCELLED, an expander through cancel();
	 * only work that is still running or pending is touched.
	 */
	@Override
	public void onDestroy() {

		// The loader is left alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		saveStatus(STATUS_KEY, newstatus);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE; with it, a file saved 25 hours
				// ago (diff 90,000,000 ms) comes back STALE.
				final long max_age_millisec = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				// An empty or absent filename fails before any loader is created, and the error
				// broadcast carries ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {	
					Playlist loaded = loadPlaylist(filename, max_age_millisec);
					// Cancellation wins over a result: even a playlist that loadPlaylist returned
					// is reported as CANCELLED_LOADING. The expander check also sees an expander
					// left from an earlier expand on this service instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded == null) {
						// loadPlaylist has already set the status (STALE, NOT_FOUND or
						// ERROR_LOADING), and that status goes out with this broadcast. If the
						// loader was cancelled, the status is still LOADING.
						broadcastNotLoaded(filename);
					}
					else {
						broadcastPlaylistLoaded(filename, loaded);
					}
				}
			}			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on whatever sharedPlaylist holds; with none, it fails at once with
				// ERROR_EXPANDING and a broadcast without filename or id.
				final Playlist rawPlaylist = sharedPlaylist;
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				else {
					final String playlist_id = rawPlaylist.id;
					// The four ids name string arrays in the app's resources and are read in full
					// by getStringArray below, so the caller must supply all of them.
					final int files_resId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titles_resId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descrs_resId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int tracktypes_resId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String save_filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A save follows only when the flag is true and the filename is not empty; a
					// null filename passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(save_filename)
							&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					
					// Checked before any resources are read, so a cancel that arrived while this
					// intent was queued skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					else if (rawPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before expanding so that a concurrent CANCEL
							// can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
							if (expander != null) {
								String[] rawFiles = resources.getStringArray(files_resId);
								String[] rawNames = resources.getStringArray(titles_resId);
								String[] rawDescrs = resources.getStringArray(descrs_resId);
								String[] rawTracktypes = resources.getStringArray(tracktypes_resId);

								// Attributes, settings, description and metadata are carried over
								// from the raw playlist, id and name go through the constructor,
								// and the tracks come from the four arrays.
								expander.attributes = rawPlaylist.attributes;
								expander.settings = rawPlaylist.settings;
								expander.description = rawPlaylist.description;
								expander.metadata = rawPlaylist.metadata;
								expanded = expander.expand(rawFiles, rawNames, rawDescrs, rawTracktypes).build();

							}
						}
					}
					// An expander cancelled mid-run gives CANCELLED_EXPANDING even if build()
					// returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else {
						// Order matters here: AudioService gets the expanded playlist, the
						// broadcast replaces sharedPlaylist with it, and the optional save
						// then moves the status to SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding) {
							savePlaylist(expanded, save_filename);
						}
					}
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds under the given filename; savePlaylist sets
				// SAVING again and reports ERROR_SAVING if either is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before IntentService queues the intent, so a CANCEL reaches the
		// running work at once instead of waiting behind it in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader kept in the loader field, which onDestroy leaves
	 * alone while the status is SAVING. Both outcomes broadcast the filename: BC_PLAYLIST_SAVED on
	 * success, BC_ERROR with ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}
	
	/**
	 * Returns the playlist only when the file was read without failure or cancellation and is
	 * fresh enough; the other paths return null, with STALE, NOT_FOUND or ERROR_LOADING set where
	 * they apply.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisec) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before readFile, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long saved_timestamp = loader.timestamp;
	
					long diff = now - saved_timestamp;
					// A saved timestamp in the future (negative diff) also counts as stale; a max
					// age of 0 or below skips the check entirely.
					if ((max_age_millisec > 0) && ((diff < 0) || (diff > max_age_millisec))) {
						setStatus(PlaylistStatus.STALE);
					}
	
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it and sets sharedPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
	
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_STORE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * The status extra carries the status set just before the call, which tells receivers which
	 * operation failed; filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		
		if (playlist_id != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending: LocalBroadcastManager delivers later on the main thread, so
			// receivers calling getSharedPlaylist get this playlist.
			sharedPlaylist = expandedPlaylist;
			
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {

		if (loadedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BC_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaced before sending for the same reason as in broadcastPlaylistExpanded.
			sharedPlaylist = loadedPlaylist;
			
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
