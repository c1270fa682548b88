/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, and later EXPAND and SAVE requests work on it, so EXPAND
 * needs a prior load or setCurrentPlaylist call. CANCEL intents are handled in onStartCommand on
 * the main thread, which flags cancellation and cancels the active loader or expander while a
 * queued request may still be running.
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

public class Audio574137_PlaylistManager extends IntentService
{
  /*
   * Contract with clients
   */
  private static final String ACTION_PREFIX =
    "com.lantavel.rickrossbestsong.Audio574137.PlaylistManager.";
  /**
   * Request actions this service accepts; createLoadIntent is the only factory here, and it builds
   * LOAD intents.
   */
  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";

  /**
   * Extra keys for request intents and outgoing broadcasts; EXTRA_STATUS carries a PlaylistStatus
   * name.
   */
  private static final String EXTRA_PREFIX =
    "com.lantavel.rickrossbestsong.PlaylistManager.";
  private static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
   * get them; all of them share BROADCAST_PREFIX, which itself starts with ACTION_PREFIX.
   */
  public static final String BROADCAST_PREFIX =
    ACTION_PREFIX + "broadcast.";
  public static final String ACTION_PLAYLIST_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
    BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
    BROADCAST_PREFIX + "ERROR";
// end of contract with clients


  private static final String PREFS =
    "com.lantavel.rickrossbestsong.Audio574137.PlaylistManager";
  /**
   * Preferences file and key that hold the name of the last status, which readStatus reads back
   * from any context.
   */
  private static final String PREF_STATUS = "STATUS";


  /**
   * Obtained in onCreate; every broadcast helper uses it, so they rely on onCreate having run
   * first.
   */
  private LocalBroadcastManager broadcastManager;  
  /**
   * The loader, expander, status and cancelled fields are volatile because onStartCommand and
   * onDestroy read or write them on the main thread while onHandleIntent uses them on the worker
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /**
   * Static, so it outlives service instances and callers reach it through getCurrentPlaylist and
   * setCurrentPlaylist; load and expand broadcasts replace it.
   */
  private static Playlist currentPlaylist;
  

  /**
   * Creates the service; the name is used for its worker thread.
   */
  public Audio574137_PlaylistManager()
  {
    super("Audio574137_PlaylistManager");
  }


  /**
   * Callers should obtain the intent for this service using this method.
   * @param context context to use to access resources
   * @param filename name of the file containing the playlist to load
   * @return intent to be passed to {@link startService}
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(
      ACTION_LOAD,
      null,
      context,
      Audio574137_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the staleness check in loadPlaylist, so a load through this intent accepts a
    // file of any age; without this extra, onHandleIntent would fall back to 86400000 ms, one day.
    final long maxAgeMilliSecs = 0;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

    return intent;
  }


  /**
   * Reads status of most recent manager activity
   * @param contextWrapper context to use to access resources
   * @return status or {@link PlaylistStatus#UNKNOWN} if not known
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences =
      contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if(preferences != null)
    {
      if(preferences.contains(PREF_STATUS))
      {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        value = PlaylistStatus.valueOf(preferences.getString(
          PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return value;
  }

  /**
   * Returns the prefix shared by the actions of this service
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Attempts to load playlist from specified file
   * and hands a fresh playlist to the audio service
   *
   * @param filename name of file containing data
   * @param maxAgeMilliSecsBeforeItsStale will use any age if 0
   * @return playlist or null if cannot load
   */
  private Playlist loadPlaylist(String filename,
			        long maxAgeMilliSecsBeforeItsStale)
  {
    // Returns null for a stale, missing, failed or cancelled load; a cancelled read sets no status
    // here and leaves LOADING for onHandleIntent to replace.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // The clock is read before the file, so age is measured against the moment the load
        // started.
        long currentTimeInMilliSecs = System.currentTimeMillis();

        loader.readFile(this, filename);
        if(!loader.isCancelled() && !loader.hasFailed())
        {
  	  long ageInMilliSecs =
	    currentTimeInMilliSecs - loader.timestamp;
          // Example: with a limit of 86400000 ms and a timestamp 1000 ms old, the age of 1000 is
          // in range and the playlist is FRESH; a timestamp in the future gives a negative age and
          // counts as STALE unless the limit is 0 or less.
          if(maxAgeMilliSecsBeforeItsStale <= 0 ||
            (ageInMilliSecs >= 0 &&
   	     ageInMilliSecs <= maxAgeMilliSecsBeforeItsStale))
	  {
	    playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
	    // The audio service receives the playlist here, before onHandleIntent broadcasts the load.
	    AudioService.onPlaylistLoaded(playlist);
	  }
	  else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
	e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Attempts to save playlist to specified file
   *
   * @param playlist to save
   * @param filename name of file to save to
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist or empty target is reported as a save error, with the same broadcast as
    // an I/O failure.
    if(playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel or destroy now targets this save loader; onDestroy
      // leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
     
      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
	broadcastSaved(filename);
      }
      catch(IOException e)
      {
	e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /*
   * Keeps the status in memory and in the preferences
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(PREF_STATUS, status);
  }


  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences preferences =
      getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString(name, status.name());
        // commit writes synchronously, so readStatus in another component sees the new status
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * Returns the playlist loaded or saved by last call to this service
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    final PlaylistStatus currentStatus = readStatus(contextWrapper);

    // EXPANDING is reported as loading as well.
    return
      currentStatus == PlaylistStatus.LOADING ||
      currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    final PlaylistStatus currentStatus = readStatus(contextWrapper);

    // EXPANDING also counts as saving, because an EXPAND request saves afterwards when
    // SAVE_AFTER_EXPANDING is set.
    return
      currentStatus == PlaylistStatus.SAVING ||
      currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
 
    broadcastManager = 
      LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // can't stop if service if busy saving 
    if(status != PlaylistStatus.SAVING && loader != null)
    {
      // Only a pending or running loader is marked cancelled, by setting its state field directly.
      if(loader.isRunning() || loader.isPending())
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // The expander is cancelled whatever the current status is.
    if(expander != null)
    {
      if(expander.isRunning() || expander.isPending())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Will be queued and processed in a worker thread
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // The status stays LOADING from the moment the request is dequeued until loadPlaylist or
        // an error replaces it.
        setStatus(PlaylistStatus.LOADING);

        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a stored playlist older than 86400000 ms, 24 hours, is treated as
        // stale.
        final long maxAgeMilliSecsBeforeItsStale =
	  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			      86400000L);
        if(filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
	else
	{
	  Playlist playlist =
	    loadPlaylist(filename, maxAgeMilliSecsBeforeItsStale);
   
          // Cancellation wins over a result: even a playlist that loaded just before the cancel is
          // reported as CANCELLED_LOADING and is not broadcast as loaded.
          if(cancelled 
   	     || 
   	     (
	       (loader != null && loader.isCancelled())
   	       ||
  	       (expander != null && expander.isCancelled())
   	     )
          )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
	  }
	  else if(playlist != null)
          {
            broadcastLoaded(filename, playlist);
          }
          else
	  {
            // Reached for stale, missing or failed files; the status that loadPlaylist set tells
            // receivers which of these happened.
            broadcastNotLoaded(filename);
	  }
	}
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Works on whichever playlist the last load, expand or setCurrentPlaylist call left
        // behind.
        final Playlist playlistToExpand = currentPlaylist;

        if(playlistToExpand == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Kept so that error broadcasts can name the playlist even when expansion produced
        // nothing.
        String playlistId = playlistToExpand.id;

	// Each resource id defaults to 0 when its extra is absent.
	final int resId_Files =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

	final int resId_Titles =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

	final int resId_Descriptions =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

	final int resId_TrackTypes =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  
        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);

        // A null filename passes the empty-string test, so saving then depends only on the boolean
        // extra, and savePlaylist reports ERROR_SAVING for it.
        final boolean saveAfterExpanding =
          !"".equals(filename) && 
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	Playlist playlist = null;
  	// A cancel that arrived before expansion starts stops the request here with
  	// CANCELLED_EXPANDING.
  	if(cancelled)
  	{
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
  	}
  	else if(playlistToExpand != null)
  	{
          // get resource strings 
    	  final Resources resources = getResources();
          if(resources != null)
          {
	    // The new expander is stored in the field before expanding, so onStartCommand or onDestroy
	    // can cancel it mid-run; it copies description, attributes, settings and metadata from the
	    // source playlist and builds its items from the four string arrays.
	    expander = new Playlist.PlaylistExpander(
	      playlistToExpand.id, playlistToExpand.name);
	    if(expander != null)
            {
    	      String[] filenamesResource =	
      	        resources.getStringArray(resId_Files);
    	      String[] itemTitlesResource =	
      	        resources.getStringArray(resId_Titles);
                String[] descriptionsResource =	
      	          resources.getStringArray(resId_Descriptions);
      	      String[] trackTypeResource =	
      	        resources.getStringArray(resId_TrackTypes);
              expander.description = playlistToExpand.description;
              expander.attributes = playlistToExpand.attributes;
              expander.settings = playlistToExpand.settings;
              expander.metadata = playlistToExpand.metadata;
              playlist = expander.expand(
	        filenamesResource, 
	        itemTitlesResource, 
	        descriptionsResource, 
	        trackTypeResource)
    	        .build();
            }
          }
        }

        // A cancel during expansion discards the result, even if build returned a playlist.
        if(expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
	}
        else
        {
	  if(playlist != null)
	  {
            setStatus(PlaylistStatus.EXPANDED);

            // Order: the audio service gets the expanded playlist first, then broadcastExpanded
            // makes it currentPlaylist and notifies clients, and only then is it saved, so the
            // save writes the expanded version.
            AudioService.onPlaylistExpanded(playlist);

	    
            broadcastExpanded(playlist);

            if(saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
	  }
	  else
	  {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
  	  }
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again and treats a null currentPlaylist or an empty filename as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
  
        String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

/**
 * Notify clients of errors 
 *
 * @param filename name of file containing playlist
 * @param playlistId id of playlist
 */
  private void broadcastError(String filename, String playlistId)
  {
    // Every failure uses this one action, so the status name is what tells receivers which
    // operation failed and why.
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }


/**
 * Notify clients that the playlist could not be loaded
 *
 * @param filename name of file containing playlist
 */
  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


  private void broadcastLoaded(String filename, Playlist playlistLoaded)
  {
    if(playlistLoaded != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
      // new playlist; the broadcast itself carries only the filename and id.
      currentPlaylist = playlistLoaded;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
      broadcastManager.sendBroadcast(intent);
    } 
  }

/**
 * Notify clients that expanding complete
 *
 * @param playlist expanded playlist
 */
  private void broadcastExpanded(Playlist playlist)
  {
    if(playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Same order as broadcastLoaded: currentPlaylist is set first, then the broadcast goes out
      // carrying only the id.
      this.currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Will service cancel requests
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
      // waits behind queued work, so cancelling here can interrupt a request in progress.
      if(ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // super.onStartCommand still queues this CANCEL intent, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
