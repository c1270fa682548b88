/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file and judging it
 * fresh or stale by its age, expanding the current playlist with entries from resource string
 * arrays, and saving a playlist to a file. Each job records its outcome as a PlaylistStatus, both
 * in a field and in shared preferences, where the static readStatus and is* helpers read it, and
 * announces the result through local broadcasts. A loaded or expanded playlist is kept in a static
 * field and passed to AudioService. A cancel intent is handled in onStartCommand: it flags the
 * running job and stops the service.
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

public class Audio574037_PlaylistManager extends IntentService
{
	/** loading */
	private static final String ACTION_LOAD = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.LOAD";
	/** saving */
	private static final String ACTION_SAVE = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.SAVE";
	/** expanding */
	private static final String ACTION_EXPAND = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.EXPAND";
	/**
	 * Cancel requests are acted on in onStartCommand, so they take effect even while another job
	 * is still running on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the expand intent carries a file name other than the empty string; the
	 * expanded playlist is then written to that file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rickrossbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent after a load that produced no playlist, with the status extra giving the reason.
	 */
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_LOADED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the status name, plus the file name or playlist id when the failing job knows them.
	 */
	private static final String BCAST_ERROR = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lantavel.rickrossbestsong.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns the age check off; when the extra is absent, a load uses one
	 * day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.rickrossbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** the status is saved here */
	private static final String SHARED_PREFS_KEY = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager";
	/** the status is saved under this key */
	private static final String STATUS = "STATUS";
	
	/**
	 * Assigned in onCreate, so it is null until the service has been created.
	 */
	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * Static so it outlives each service instance; the static getter and setter and the load,
	 * expand and save jobs all use it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Mirrors the value persisted by setStatus; broadcasts read this field to fill their status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent, and checked by the load and expand jobs.
	 */
	private volatile boolean cancelled;
	
	private static final String WORKER_CLASS_NAME_STR = "Audio574037_PlaylistManager";
	private static final String PREFIX = "com.lantavel.rickrossbestsong.Audio574037.PlaylistManager.";
	
	public Audio574037_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super( WORKER_CLASS_NAME_STR );
	}
	
	public static String getPrefix() 
	{
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is mapped
	 * back with valueOf. Reading from preferences lets other components see the state without a
	 * reference to the service.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
				
		SharedPreferences prefs = context.getSharedPreferences( Audio574037_PlaylistManager.SHARED_PREFS_KEY, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( Audio574037_PlaylistManager.STATUS ) ) 
		{
			status = PlaylistStatus.valueOf( prefs.getString( Audio574037_PlaylistManager.STATUS, status.name() ) );
		}
		
		return status;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller that guards either activity also
	 * waits for an expansion.
	 */
	static boolean isLoading( ContextWrapper context ) 
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper context ) 
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( ContextWrapper context ) 
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent( Context context, String filename ) 
	{ 
		// Explicit intent that targets this service with the load action.
		Intent playlistManagerIntent = new Intent( ACTION_LOAD, null, context, Audio574037_PlaylistManager.class );
		playlistManagerIntent.putExtra( Audio574037_PlaylistManager.EXTRA_FILENAME, filename );
		//0: a saved file of any age is accepted
		playlistManagerIntent.putExtra( Audio574037_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return playlistManagerIntent;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish, while a pending or running load or expansion is
		// marked cancelled, since the worker thread may still be inside it.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) 
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( builder != null && ( builder.isPending() || builder.isRunning() ) ) 
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) 
	{
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			
			//load
			if ( ACTION_LOAD.equals( action ) ) 
			{
				// Set first, so readers see LOADING for the whole read.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( Audio574037_PlaylistManager.EXTRA_FILENAME );
				// default maximum age: one day
				final long maxAge = intent.getLongExtra( Audio574037_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L );
				// A missing or empty name fails at once with ERROR_LOADING and an error broadcast,
				// and no loader is created.
				if ( filename == null || "".equals( filename ) ) 
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				else 
				{
					final Playlist playlist = loadPlaylist( filename, maxAge );
					
					// Checked after the load returns, because cancellation only flags the loader
					// or builder. A cancelled read leaves the status at LOADING, so it is replaced
					// here before the error broadcast.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) 
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return;
					}
					
					if ( playlist != null )
					{ 
						if ( playlist != null ) 
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction( Audio574037_PlaylistManager.BCAST_PLAYLIST_LOADED );
							playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist becomes current before the broadcast, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_FILENAME, filename );
							playlistLoadedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( playlistLoadedIntent );
						}
						return;
					} 
					else 
					{
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction( Audio574037_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED );
						playlistNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// the status tells the listener why nothing was loaded
						playlistNotLoadedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_STATUS, status.name() );
						playlistNotLoadedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( playlistNotLoadedIntent );
						return;
					}
				}
			}
			
			//expand
			else if ( ACTION_EXPAND.equals( action ) ) 
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Read once into a local, so a later setCurrentPlaylist does not change which
				// playlist this job expands.
				Playlist currentPl = currentPlaylist;
				
				if ( currentPl == null ) 
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				
				String playlistId = currentPl.id;
				boolean save = false;
				// Each resource id is 0 when its extra is missing.
				int filesResId = intent.getIntExtra( Audio574037_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( Audio574037_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
				int descsResId = intent.getIntExtra( Audio574037_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( Audio574037_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( Audio574037_PlaylistManager.EXTRA_FILENAME );
				// A null file name also passes this check, so only an empty string turns saving
				// off here; savePlaylist then rejects a null name with ERROR_SAVING.
				if ( !"".equals( filename ) ) 
				{
					save = intent.getBooleanExtra( Audio574037_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
				}
				
				Playlist expandedCurrent;
				if ( cancelled ) 
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPl.id );
					return;
				} 
				else if ( currentPl == null ) 
				{
					expandedCurrent = null;
				} 
				else 
				{
					final Resources resources = getResources();
					if ( resources != null ) 
					{
						// The expander starts from the current playlist's id, name and four lists,
						// and expand then receives the four resource arrays in the same order:
						// files, titles, descriptions, track types.
						builder = new Playlist.PlaylistExpander( currentPl.id, currentPl.name );
						if ( builder != null ) 
						{
							final String[] files = resources.getStringArray( filesResId );
							final String[] titles = resources.getStringArray( titlesResId );
							final String[] descs = resources.getStringArray( descsResId );
							final String[] trackTypes = resources.getStringArray( trackTypesResId );
							
							builder.files = currentPl.files;
							builder.titles = currentPl.titles;
							builder.descriptions = currentPl.descriptions;
							builder.trackTypes = currentPl.trackTypes;

							expandedCurrent = builder.expand( files, titles, descs, trackTypes ).build();
						} else {
							expandedCurrent = null;
						}
					} else {
						expandedCurrent = null;
					}
				}
				
				// A builder.cancel() from another thread is only seen here, after expand returns,
				// and the built result is dropped.
				if ( builder != null && builder.isCancelled() ) 
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				if ( expandedCurrent != null ) 
				{
					setStatus( PlaylistStatus.EXPANDED );
					
					// AudioService is told first; the static playlist is replaced and the
					// broadcast is sent after.
					AudioService.onPlaylistExpanded( expandedCurrent );
					
					//now, announce new playlist
					if ( expandedCurrent != null ) 
					{
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction( Audio574037_PlaylistManager.BCAST_PLAYLIST_EXPANDED );
						playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = expandedCurrent;
						playlistExpandedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_PLAYLIST_ID, expandedCurrent.id );
						broadcastManager.sendBroadcast( playlistExpandedIntent );
					}
					
					if ( save ) 
					{
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist( expandedCurrent, filename );
						return;
					}
				} 
				else 
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
			}
			//save
			else if ( ACTION_SAVE.equals( action ) ) 
			{
				setStatus( PlaylistStatus.SAVING );
				
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra( Audio574037_PlaylistManager.EXTRA_FILENAME ) );
				return;
			}
			else if ( ACTION_CANCEL.equals( action ) ) 
			{
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		// Runs on the main thread before the intent is queued, which is why cancel works while a
		// job blocks the worker. The cancel intent still goes on to super and reaches
		// onHandleIntent, where it does nothing.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) 
		{
			cancelled = true;
			
			if ( loader != null ) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( builder != null ) 
			{
				builder.cancel();
			}
			
			// Stopping the service leads to onDestroy, which checks the loader and builder again.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * loads the playlist file; a file older than cacheMaxAge (if positive) is stale
	 * @param filename file name
	 * @param cacheMaxAge maximum age in milliseconds
	 * @return the playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist( String filename, long cacheMaxAge ) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) 
		{
			try 
			{
				// The start time is taken before the read, so the age is measured from when
				// loading began.
				long startMillis = System.currentTimeMillis();
					
					loader.readFile( this, filename );
					
					// A cancelled read that did not fail sets no status here and returns null;
					// onHandleIntent turns that into CANCELLED_LOADING.
					if ( !loader.isCancelled() && !loader.hasFailed() ) { 
						final long age = startMillis - loader.timestamp;
						// With the one-day default of 86400000 ms, a file stamped two hours before
						// the start has an age of 7200000 and is FRESH. A stamp 25 hours old, or
						// one later than the start (negative age), is STALE. A cacheMaxAge of 0
						// accepts any age.
						if ( cacheMaxAge <= 0 || ( age >= 0 && age <= cacheMaxAge ) ) 
						{
							playlist = loader.getPlaylist( this );
							setStatus( PlaylistStatus.FRESH );
							AudioService.onPlaylistLoaded( playlist );
						} 
						else 
						{
							setStatus( PlaylistStatus.STALE );
						}
					} else if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				
			} 
			catch ( FileNotFoundException ex ) 
			{
				// A missing file gets its own status, so listeners can tell it apart from a read
				// error.
				setStatus( PlaylistStatus.NOT_FOUND );
			} 
			catch ( IOException ex ) 
			{
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename ) 
	{
		if ( playlist == null || filename == null || "".equals( filename ) ) 
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// Saving goes through a loader built from the playlist. Storing it in the field exposes it
		// to cancel, while onDestroy skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null ) 
		{
			return;
		}
		try 
		{
			loader.save( this, filename );
			// The status is committed before the saved broadcast, so receivers that read it see
			// SAVED.
			setStatus( PlaylistStatus.SAVED );
			
			//announce
			broadcastSaved( filename );

			return;
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		} 
		
		// Reached only after an IOException from save.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	private void setStatus( PlaylistStatus newValue ) 
	{
		status = newValue;
		putStatus( Audio574037_PlaylistManager.STATUS, newValue );
	}
	
	/**
	 * save status for activities to read
	 * @param key
	 * @param newValue
	 */
	private void putStatus( String key, PlaylistStatus newValue ) 
	{
		final SharedPreferences prefs = 
				getSharedPreferences( Audio574037_PlaylistManager.SHARED_PREFS_KEY, Context.MODE_PRIVATE );
		if ( prefs != null ) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) 
			{
				editor.putString( key, newValue.name() );
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved( String filename ) 
	{
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction( Audio574037_PlaylistManager.BCAST_PLAYLIST_SAVED );
		playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		playlistSavedIntent.putExtra( Audio574037_PlaylistManager.EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( playlistSavedIntent );
	}
	
	private void broadcastError( String filename, String playlistId ) 
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction( Audio574037_PlaylistManager.BCAST_ERROR );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// the status tells the listener what went wrong
		errorIntent.putExtra( Audio574037_PlaylistManager.EXTRA_STATUS, status.name() );
		// Receivers must treat both extras as optional: each is added only when it is non-null.
		if ( filename != null ) errorIntent.putExtra( Audio574037_PlaylistManager.EXTRA_FILENAME, filename );
		if ( playlistId != null ) errorIntent.putExtra( Audio574037_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( errorIntent );
	}
	
}
