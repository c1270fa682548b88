/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * queued intents one at a time. onHandleIntent dispatches on the intent action and reports each
 * result as a local broadcast. Progress goes through updateStatus, which sets the instance field
 * and also persists it so the static is… helpers can query it from any context. The last loaded or
 * expanded playlist is kept in a static field that expand and save read, so expanding needs an
 * earlier load or setCurrentPlaylist. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, so it can interrupt an intent that is already being handled.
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

public class Audio574140_PlaylistManager extends IntentService
{
	private static final String BASE_LOCATION =
		"com.lantavel.rickrossbestsong.Audio574140.PlaylistManager.";
	// Extras use a prefix without the "Audio574140" part
	private static final String EXTRA_LOCATION =
		"com.lantavel.rickrossbestsong.PlaylistManager.";

	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand, and receivers must
	 * register for the broadcast names with LocalBroadcastManager.
	 */
	public static final String ACTION_CANCEL = BASE_LOCATION + "action.CANCEL";
	public static final String ACTION_EXPAND = BASE_LOCATION + "action.EXPAND";
	public static final String ACTION_LOAD = BASE_LOCATION + "action.LOAD";
	public static final String ACTION_SAVE = BASE_LOCATION + "action.SAVE";
	public static final String BROADCAST_ERROR = BASE_LOCATION + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_LOCATION + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_LOCATION + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_LOCATION + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_LOCATION + "broadcast.PLAYLIST_SAVED";

	/**
	 * The same extra keys are used in request intents and in the broadcasts; for example,
	 * EXTRA_FILENAME appears in both.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_LOCATION + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_LOCATION + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_LOCATION + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_LOCATION + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_LOCATION + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_LOCATION + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_LOCATION + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_LOCATION + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_LOCATION + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Names the SharedPreferences file; PERSIST_STATUS is the key under which the status enum's
	 * name() is stored.
	 */
	private static final String PERSIST_LOCATION = "com.lantavel.rickrossbestsong.Audio574140.PlaylistManager";
	private static final String PERSIST_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String fileName)
	{
		// Construct an intent that will execute the load handler
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574140_PlaylistManager.class);

		// Add extras
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist; if this extra were absent, onHandleIntent
		// would use a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static public String getPrefix()
	{
		// Only the ACTION_ and BROADCAST_ names start with this prefix; the EXTRA_ keys use a
		// different one.
		return BASE_LOCATION;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These checks read the persisted status, so they return the last value set by any
		// instance, even when no service is running.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no preferences are available or no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get access to persistent storage
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(
				PERSIST_LOCATION, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PERSIST_STATUS)))
		{
			String statusName =
				preferences.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// Turns the stored name, written by persistStatus with name(), back into the enum.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; it is never reset, so later load and expand intents handled by the
	 * same instance take the cancelled paths.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Holds the loader during a load and the saver during a save, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio574140_PlaylistManager()
	{
		super("Audio574140_PlaylistManager");
	}

	/**
	 * Returns a playlist only if the read neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// The time is taken before the read, so the read's own duration does not count
				// toward the file's age.
				long currentMillis = System.currentTimeMillis();
				fileTask.readFile(this, fileName);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long ageMillis = currentMillis - fileTask.timestamp;
					// For example, with maxAgeMillis 86,400,000 (one day) and a timestamp two days
					// old, ageMillis is 172,800,000, which marks the file STALE; a timestamp in
					// the future gives a negative age and is also STALE; a maxAgeMillis of 0
					// accepts the file.
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
					{
						// If the file is too old, don't load it
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileTask.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets the current playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileTask.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast uses this instance; onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any background loading or expansion tasks
		if ((status != PlaylistStatus.SAVING) && (fileTask != null))
		{
			if (fileTask.isRunning() || fileTask.isPending())
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent does nothing.
		if (intent != null)
		{
			// Get running status, then act according to request
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Setting the status before the parameters are checked makes isLoadingOrExpanding
				// true at once.
				updateStatus(PlaylistStatus.LOADING);

				// Get parameters
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// If needed parameters were provided, continue
				if ((!"".equals(fileName)) && (fileName != null))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancellation sources sends the request to
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled
						&& (fileTask == null || !fileTask.isCancelled())
						&& (expandTask == null || !expandTask.isCancelled()))
					{
						if (playlist != null)
						{
							// Tell the world that we've got a playlist
							if (playlist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is set before sendBroadcast, so receivers that call
								// getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							// Tell the world that we couldn't create the playlist
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get the reason set by loadPlaylist, such as STALE or
							// NOT_FOUND.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else
					{
						// Cancelled loading
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError puts the status field into the broadcast, so updateStatus
						// has to run first.
						broadcastError(fileName, null);
					}
				}
				else
				{
					// Tell the world that we couldn't create the playlist
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// Uses the playlist from an earlier load, expansion or setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					// The id is captured before expansion, so the error broadcasts name the
					// original playlist.
					String playlistId = playlist.id;

					// Get parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand only if we didn't get cancelled
					Playlist expandedPlaylist;
					if (!cancelled)
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the current id and name and copies the
								// attributes, settings, description and metadata, so the expanded
								// playlist keeps them.
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expandTask != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expandTask.attributes = playlist.attributes;
									expandTask.settings = playlist.settings;
									expandTask.description = playlist.description;
									expandTask.metadata = playlist.metadata;
									expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
								else
								{
									expandedPlaylist = null;
								}
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						// Cancelled before expanding
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returning here skips the result checks and the save.
						return;
					}
					// A cancellation during expansion is checked first, so any partial result is
					// dropped.
					if (expandTask != null && expandTask.isCancelled())
					{
						// Cancelled expanding
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// We've got an expanded playlist
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Tell the world that we've got an expanded playlist
						if (expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs on the same worker thread, so status moves from EXPANDED
						// to SAVING to SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding)
						{
							// Save the expanded playlist
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						// Tell the world that we couldn't create the playlist
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Tell the world that we don't have a playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do because the cancelled flag is already set.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so it can stop work already in
		// progress; super still queues the intent, which then reaches the empty CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			// Stop the service cold
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the value once
	 * updateStatus returns.
	 */
	private void persistStatus(String name, PlaylistStatus status)
	{
		// Get access to persistent storage
		SharedPreferences preferences =
			getSharedPreferences(PERSIST_LOCATION, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Save our status
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast; success sends SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here skips the error tail below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The broadcast carries the current status name; null arguments are left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		// Tell the world that we've saved the playlist
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * The field feeds this instance's broadcasts, and the persisted copy feeds the static readers.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PERSIST_STATUS, status);
	}
}
