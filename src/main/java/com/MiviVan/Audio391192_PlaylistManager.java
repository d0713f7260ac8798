/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age. EXPAND rebuilds the current playlist from four string-array resources and
 * can save the result. SAVE writes the current playlist to a file. Every step stores a
 * PlaylistStatus in private shared preferences, which the static query helpers read, and reports
 * its outcome as a local broadcast. The static currentPlaylist is read by EXPAND and SAVE and
 * replaced after a successful load or expansion. A CANCEL intent is acted on in onStartCommand as
 * soon as it arrives, not when the worker reaches it.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio391192_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives any one service instance for as long as the process lives; LOAD,
	 * EXPAND and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes the cancel state from the main thread while
	 * onHandleIntent uses the loader on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only in onStartCommand and never cleared in this class, so later intents handled by the
	 * same instance also take the cancelled branches.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra, and
	 * EXPAND reads it to tell whether a cancellation was already reported.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Updates memory and preferences together, so the static helpers and broadcast receivers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Helper method for creating a Load operation Intent.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		// The explicit max age of 0 turns the age check off; without this extra, onHandleIntent
		// would fall back to a one-day limit.
		Intent intent = new Intent("com.MiviVan.Audio391192.PlaylistManager.action.LOAD", null, context,
				Audio391192_PlaylistManager.class);
		intent.putExtra(
				"com.MiviVan.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra(
				"com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filePath
	 *            the name of the playlist file
	 * @param maxAge
	 *            the maximum accepted age in milliseconds, or 0 for any age
	 */
	private Playlist loadPlaylist(String filePath, long maxAge)
	{
		// Stored in the field rather than a local so that a CANCEL arriving mid-load can mark this
		// loader as cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( playlistLoader != null )
		{
			try
			{
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				// If the loader reports cancelled or failed, no status is set and null is
				// returned, so the status stays LOADING.
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 3600000 and a timestamp 5400000 ms old, age > maxAge
					// gives STALE and a null result; a timestamp in the future (negative age) is
					// also stale whenever maxAge > 0.
					if ( maxAge <= 0 || ( age >= 0 && age <= maxAge) )
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exception)
			{
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.MiviVan.Audio391192.PlaylistManager", Context.MODE_PRIVATE);
		if ( preferences != null && preferences.contains("STATUS") )
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		// Prefix shared by the action and broadcast strings, e.g.
		// "com.MiviVan.Audio391192.PlaylistManager.action.LOAD".
		return "com.MiviVan.Audio391192.PlaylistManager" + ".";
	}
	/**
	 * Lets other components choose the playlist that EXPAND and SAVE will use without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Saves the playlist to a file.
	 * 
	 * @param filename
	 *            the name of the playlist file
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing
		// is written.
		if ( currentPlaylist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field; onDestroy leaves it alone while the status is SAVING, so a
		// save in progress is not cancelled.
		playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
		if ( playlistLoader != null )
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
	private void broadcastPlaylistSaved(String filePath) {
		Intent broadcastIntent = new Intent();
		// Sets the filter's action
		broadcastIntent.setAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filePath);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The STATUS extra comes from the current status, so callers set the failure status before
	 * calling this; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		// Sets the filter's action
		broadcastIntent.setAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", status.name());
		if ( filePath != null )
		{
			broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filePath);
		}
		if ( playlistId != null )
		{
			broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Like the two helpers below, reads the persisted status, so the answer reflects the last
	 * recorded step even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		boolean expanding = false;
		PlaylistStatus status = getStatus(wrapper);
		if ( status == PlaylistStatus.EXPANDING )
		{
			expanding = true;
		}
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		boolean progressing = false;
		PlaylistStatus status = getStatus(wrapper);
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
		{
			progressing = true;
		}
		return progressing;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		boolean progressing = false;
		PlaylistStatus status = getStatus(wrapper);
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
		{
			progressing = true;
		}
		return progressing;
	}
    /**
     * Creates the service; the name is used for the worker thread.
     */
    public Audio391192_PlaylistManager() {
        super("Audio391192_PlaylistManager");
    }
    /**
     * Init
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

		// Every broadcast method needs this manager; onCreate runs before onHandleIntent, so it is
		// set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    /**
     * Cleanup
     */
    @Override
    public void onDestroy()
    {
		// Marks a loading loader as cancelled unless a save is under way, and stops an expander
		// that is pending or running.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isLoading() || playlistLoader.isSaving() ) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
    
    /**
     * Handles the cancel action immediately, before the queued intents are processed.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if ( intent != null )
    	{
    		String action = intent.getAction();
    		// Runs on the main thread, so the flag and the loader and expander states change while
    		// the worker may still be inside loadPlaylist or the builder.
    		if ( "com.MiviVan.Audio391192.PlaylistManager.action.CANCEL".equals(action) ) {
        		cancelled = true;
    			if ( playlistLoader != null ) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if ( playlistExpander != null ) {
    				playlistExpander.cancel();
    			}
    			// Asks the system to stop the service, which leads to onDestroy and its own
    			// cancellation checks.
    			stopSelf();
    		}
    	}
        // The CANCEL intent is still queued here; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.MiviVan.Audio391192.PlaylistManager", Context.MODE_PRIVATE);
		if ( preferences != null )
		{
			SharedPreferences.Editor edit = preferences.edit();
			if ( edit != null )
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				edit.commit();
			}
		}
	}
    /**
     * Intent action handling.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Playlist playlist = null;
        // Gets data from the incoming Intent
        String action = null;
        if ( intent != null )
        {
        	action = intent.getAction();
        	if ( "com.MiviVan.Audio391192.PlaylistManager.action.LOAD".equals(action) )
        	{
		        setStatus(PlaylistStatus.LOADING);
		        
				String filePath = intent
						.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Fails before any loader is created.
				if ( filePath == null || "".equals(filePath) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath,null);
					return;
				}
				playlist = loadPlaylist(filePath, maxAge);
				// Checked after loading, so a playlist read just before a cancel is neither stored
				// in currentPlaylist nor broadcast.
				if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath,null);
					return;
				}
				else if ( playlist != null )
				{
					if ( playlist != null )
					{
				        Intent broadcastIntent = new Intent();
						// Sets the filter's action
						broadcastIntent.setAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filePath);

						broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        // Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
			        // Covers STALE, NOT_FOUND, ERROR_LOADING, and a silent loader failure that
			        // leaves LOADING; the STATUS extra tells receivers which one happened.
			        Intent broadcastIntent = new Intent();
						// Sets the filter's action
					broadcastIntent.setAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.MiviVan.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
						"com.MiviVan.PlaylistManager.extra.FILENAME",
							filePath);
						
					broadcastManager.sendBroadcast(broadcastIntent);
				}
        	}
    		else if ( "com.MiviVan.Audio391192.PlaylistManager.action.EXPAND".equals(action) )
    		{
		        setStatus(PlaylistStatus.EXPANDING);
        		// Expands whatever playlist is current; with none, the final else reports
        		// ERROR_EXPANDING without an id.
        		playlist = getCurrentPlaylist();
        		int filePathId;
                String parametersList = null;
        		if ( playlist != null )
        		{
            		parametersList = playlist.id;
	        		// Each resource id defaults to 0 when its extra is absent.
	        		filePathId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with SAVE_AFTER_EXPANDING true, save is
                    // true and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                    		&& intent.getBooleanExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		Playlist result = null;
	        		if ( cancelled )
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        		}
	        		else if ( playlist != null )
	        		{
	        			Resources resources = getResources();
	            		if ( resources != null )
	            		{
	            			// Kept in the field so that a cancel or onDestroy can stop the build;
	            			// the new playlist keeps the old id and name.
	            			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	            			if ( playlistExpander != null )
	            			{
	        		            String[] loadedFiles = resources.getStringArray(filePathId);
	        		            String[] loadedTitles = resources.getStringArray(titlesResId);
	        		            String[] loadedDescriptions = resources.getStringArray(descResId);
	        		            String[] loadedTrackTypes = resources.getStringArray(trackTypeResId);
	        		            
	        		            Playlist.PlaylistBuilder builder = playlistExpander;
	        		            // Carries the original playlist's metadata over to the rebuilt
	        		            // one.
	        		            builder.description = playlist.description;
	        		            builder.genre = playlist.genre;
	        		            builder.author = playlist.author;
	        		            builder.language = playlist.language;
	        		            
	        		            result = builder.addTracks(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
	            			}
	            		}
	        		}
	        		// This status means the early cancel branch has already broadcast an error, so
	        		// nothing more is sent.
	        		if ( status == PlaylistStatus.CANCELLED_EXPANDING )
	        		{
	        			// Already reported before building.
	        		}
	        		else if ( playlistExpander != null && playlistExpander.isCancelled() )
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        		}
	        		else if (result != null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
		        		// Receives the expanded playlist. currentPlaylist switches to
		        		// result just below.
		        		AudioService.onPlaylistExpanded(result);
	        			if ( result != null )
	        			{
					        Intent broadcastIntent = new Intent();
							// Sets the filter's action
							broadcastIntent.setAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Switched before the broadcast, as in LOAD, so receivers see the
							// expanded playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", result.id);

					        // Broadcasts the Intent to receivers in this app.
							broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			
	        			if ( save )
	        			{
	        				// Runs after the EXPANDED broadcast, so the status then moves on to
	        				// SAVING and then SAVED or ERROR_SAVING.
	        				savePlaylist(result, filename);
	        			}

	        		}
	        		else
	        		{
	        			// The build returned nothing; the original playlist id is reported.
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, parametersList);
	        		}
	        		
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
    		}
    		else if ( "com.MiviVan.Audio391192.PlaylistManager.action.SAVE".equals(action) )
    		{
		        // savePlaylist may replace this with ERROR_SAVING at once when there is no current
		        // playlist or no filename.
		        setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
	        	savePlaylist(getCurrentPlaylist(),filename);
    		}
    		else if ( "com.MiviVan.Audio391192.PlaylistManager.action.CANCEL".equals(action) )
    		{
    			// Cancellation is handled in onStartCommand.
    		}
        }

    }
}
