/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each stage records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers such as isLoading can query
 * progress without a service instance. A successful load or expansion goes into a static field,
 * and later expand and save requests start from it. Cancel requests are caught in onStartCommand
 * on the main thread, which flips volatile flags on the current loader or builder while the worker
 * is still busy.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio218120_PlaylistManager
	extends IntentService
{
    // Defining broadcasts
    public static String getActionPrefix()
    {
    	// Every action and broadcast name below is this prefix plus a suffix, so receivers and
    	// senders must use the full concatenated string.
    	return "com.MiviVan.Audio218120.PlaylistManager.";
    }
    
	/**
	 * onHandleIntent dispatches on these strings with equals, and onStartCommand checks
	 * ACTION_CANCEL before the intent is queued.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD", ACTION_EXPAND = getActionPrefix() + "action.EXPAND", ACTION_SAVE = getActionPrefix() + "action.SAVE", ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED", BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED", BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED", BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	public static final String
		EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SETTINGS = "com.MiviVan.Audio218120.PlaylistManager";
	
	private static final String
		SETTING_STATUS = "STATUS";
			
	/**
	 * 86,400,000 ms, one day; used as the load age limit only when the intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
     * on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistCache = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

	/**
	 * Set when a cancel request arrives
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Last loaded or expanded playlist, shared with other components
	 */
	private volatile static Playlist loadedPlaylist = null;
	
	/**
	 * Mirrors the value setStatus last wrote to preferences; broadcastError and the not-loaded
	 * broadcast copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * constructor
     */
    public Audio218120_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio218120_PlaylistManager");
    }

    /**
     * create an intent that loads the playlist from the given file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio218120_PlaylistManager.class);
        intent.putExtra(Audio218120_PlaylistManager.EXTRA_FILENAME, filename);

        intent.putExtra(Audio218120_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// 0: no age limit

        return intent;
    }

    /**
     * load playlist; returns null if it is missing, stale, cancelled or failed to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		Playlist playlist = null;
		
		// the loader is kept in a field so that it can be cancelled
		playlistCache = new Playlist.PlaylistLoader();
		
		if (playlistCache != null)
		{
			try
			{
				// The time is taken before load runs, so the age compared below is measured from
				// the start of this load.
				long playlistCreationTimeMillis = System.currentTimeMillis();
				
				playlistCache.load(this, filename);
				
				// Neither branch changes status here, so it stays LOADING from onHandleIntent; a
				// failed, uncancelled load is later reported as not loaded with that status.
				if (playlistCache.isCancelled() || playlistCache.hasFailed())
				{
					// operation cancelled while loading
					// -> return null
				}
				else
				{
					// Example: with the default limit of 86,400,000 ms and a stored timestamp
					// 90,000,000 ms before now, the age exceeds the limit, so the status is STALE
					// and the method returns null; with a limit of 0 the age is not checked at
					// all.
					long playlistAgeMillis = playlistCreationTimeMillis - playlistCache.timestamp;

					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
						// return null if the playlist is older than the accepted limit or its creation time lies in the future
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// only get playlist if it didn't fail to load
						playlist = playlistCache.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass; it lets a not-loaded broadcast report NOT_FOUND instead of
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS, MODE_PRIVATE);

        if (settings != null)
	    {
	    	if (settings.contains(SETTING_STATUS))
	    	{
	    		// Stored values are enum names written by saveStatus; a name that matches no
	    		// constant makes valueOf throw IllegalArgumentException.
	    		status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
    	
    	return status;
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	// EXPANDING counts as loading here and as saving in isSaving; an expand request may end
    	// with a save.
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * save playlist to file
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and leaves
    	// playlistCache unchanged.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		// setStatus must come before broadcastError, which copies the current status field
    		// into the broadcast.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);

        	// The playlist is wrapped in a new loader held in playlistCache, so a cancel request
        	// or onDestroy can reach the save while it runs.
        	playlistCache = new Playlist.PlaylistLoader(playlist);
        	if (playlistCache != null)
        	{
        		try
        		{
        			playlistCache.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(filename);
        		}
        		catch (IOException e)
    			{
        			e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
    			}
        	}
    	}
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	saveStatus(SETTING_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
		Intent broadcast = new Intent();
		
		broadcast.setAction(Audio218120_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		
		// LocalBroadcastManager matches intents with IntentFilter, so a receiver's filter must
		// list CATEGORY_DEFAULT for these broadcasts to reach it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
    }
    
    private void saveStatus(String settingName, PlaylistStatus settingValue)
    {
    	// This is the same private preference file that readStatus opens.
    	SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
    	
	    if (settings != null)
	    {
	        SharedPreferences.Editor editor = settings.edit();

		    if (editor != null)
	    	{
		        editor.putString(settingName, settingValue.name());	    	
		        // commit writes synchronously, so the status is stored before any broadcast that
		        // follows it.
		        editor.commit();
	    	}
	    }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
		
		broadcast.setAction(Audio218120_PlaylistManager.BROADCAST_ERROR);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_STATUS, status.name());
		
		// Filename and playlist id are added only when they are non-null, so receivers must treat
		// both as optional.
		if (filename != null)
	    {
	    	broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_FILENAME, filename);
	    }
		
		if (playlistId != null)
	    {
	    	broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    }
		
		broadcastManager.sendBroadcast(broadcast);    		
    }
    
    @Override
    public void onCreate()
    {
    	// The broadcast helpers depend on broadcastManager, which is assigned only here; onCreate
    	// runs before any intent is handled.
    	super.onCreate();
    	
        // When you want to broadcast an event to components within your application, an effective way is
        // to use LocalBroadcastManager, available in the v4 support library.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// While status is SAVING, the loader is left alone, so destroying the service does not
    	// mark a save as cancelled; otherwise an active load or save is flagged CANCELLED.
    	if (status != PlaylistStatus.SAVING && playlistCache != null)
    	{
    		if (playlistCache.isLoading() || playlistCache.isSaving())
    		{
    			// operation cancelled while loading
    			playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    			
    		}    		
    	}

    	if (playlistExpander != null)
    	{
    		if (playlistExpander.isRunning() || playlistExpander.isPending())
    		{
    			// operation cancelled while expanding
    			playlistExpander.cancel();   			
    		}    		
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // LOADING is set before the filename is checked, so even a rejected request passes
            // through it.
            if (ACTION_LOAD.equals(action))
            {
	        	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent sets 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
		        
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);    			
            		broadcastError(filename, null);
		        }
		        else
		        {
				    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				    
		    		// Any of three sources of cancellation overrides a loaded playlist: the flag,
		    		// the loader, or an expander left from an earlier expand request; a FRESH
		    		// status is overwritten here.
		    		if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
		    		{
		    			// operation cancelled while loading
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		    		}
		    		else if (playlist != null)
		    		{
		    	    	if (playlist != null)
		    	    	{
		        			Intent broadcast = new Intent();
		        			
		        			broadcast.setAction(Audio218120_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		        			
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		        			// set loadedPlaylist so that other components can use it
		        			loadedPlaylist = playlist;
		        			broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_FILENAME, filename);
		        			broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        			
		        			// loadedPlaylist is assigned before sending, so a receiver that calls
		        			// getLoadedPlaylist gets this playlist.
		        			broadcastManager.sendBroadcast(broadcast);
		        		}		    	    		
		    		}
		        	else
		    		{
		        		Intent broadcast = new Intent();
		        		
		        		broadcast.setAction(Audio218120_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		        		
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		        		// This status is whatever loadPlaylist left: STALE, NOT_FOUND,
		        		// ERROR_LOADING, or still LOADING when the loader failed.
		        		broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_STATUS, status.name());
		        		broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_FILENAME, filename);
		        		
		        		broadcastManager.sendBroadcast(broadcast);    		
		    		}
		        }
            }
            else if (ACTION_EXPAND.equals(action))
            {
        		setStatus(PlaylistStatus.EXPANDING);
            	
		    	// use PlaylistBuilder to be able to cancel expanding the playlist
		        final Playlist playlistShell = loadedPlaylist;
		        
		        // Expansion starts from the playlist set by the last successful load or expansion,
		        // or by setLoadedPlaylist; with none, it fails straight away with ERROR_EXPANDING.
		        if (playlistShell != null)
		        {
		        	final String playlistId = playlistShell.id;
		        	
		            // Each of the four array ids reads as 0 when its extra is absent; the four
		            // arrays are fetched and passed to addTracks together.
		            final int filesResId = intent.getIntExtra(Audio218120_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(Audio218120_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(Audio218120_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(Audio218120_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving needs both the flag and a filename other than the empty string.
			        final boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio218120_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
			        
	            	Playlist playlist = null;
	            	
			        // A cancel that arrived before this point skips building entirely and is
			        // reported with the shell's id.
			        if (cancelled)
    	        	{
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistShell.id);
    	        	}
    	        	else if (playlistShell != null)
			        {
			        	Resources resources = getResources();
			        	if (resources != null)
			        	{
		        			// The builder is stored in the field before any tracks are added, so
		        			// onStartCommand can cancel it while addTracks or build runs.
		        			playlistExpander = new Playlist.PlaylistBuilder(playlistShell.id, playlistShell.name);
		        			if (playlistExpander != null)
		        			{
		    					String[] files = resources.getStringArray(filesResId);
		    					
		    	    			String[] titles = resources.getStringArray(titlesResId);
		    	    			String[] descriptions = resources.getStringArray(descriptionsResId);
		    	    			String[] trackTypes = resources.getStringArray(trackTypesResId);
		    	    			
		    	    			// set playlist attributes
		    	    			playlistExpander.type = playlistShell.type;
		    	        		playlistExpander.description = playlistShell.description;
		    					playlistExpander.title = playlistShell.title;
		    					playlistExpander.category = playlistShell.category;
		    					
		    	    			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
			        	}
				    }			        	
			        
		    		// Checked first so that a cancel already reported above is not broadcast a
		    		// second time.
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING)
		    		{
		    			// Already reported before building.
		    		}
		    		else if (playlistExpander != null && playlistExpander.isCancelled())
		    		{
		    			// operation cancelled while expanding
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		    		}
		    		else if (playlist != null)
		    		{
		        		// With saving requested, status then moves from EXPANDED to SAVING and
		        		// then to SAVED or ERROR_SAVING, after the expanded broadcast has been
		        		// sent.
		        		setStatus(PlaylistStatus.EXPANDED);

		    			// hand the expanded playlist to AudioService
		    			AudioService.onPlaylistExpanded(playlist);
		
			        	if (playlist != null)
			        	{
		        			Intent broadcast = new Intent();
		        			
		        			broadcast.setAction(Audio218120_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		        			
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		        			// set loadedPlaylist (expanded) so that other components can use it
		        			loadedPlaylist = playlist;
		        			broadcast.putExtra(Audio218120_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        			
		        			broadcastManager.sendBroadcast(broadcast);
			        	}
				        
			        	// save after expanding
				        if (savePlaylistAfterExpanding)
				        {
				        	savePlaylist(playlist, filename);
				        }
		    		}
		    		else
		        	{
		        		// Reached when resources were null or build returned no playlist.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
            }
            else if (ACTION_SAVE.equals(action))
            {
        		// With no loaded playlist, savePlaylist replaces this status with ERROR_SAVING and
        		// broadcasts an error that carries the filename.
        		setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(loadedPlaylist, intent.getStringExtra(Audio218120_PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
            final String action = intent.getAction();
            
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still inside a load, save or expand; it does not wait behind
            // that work in the queue.
            if (ACTION_CANCEL.equals(action))
            {
    			cancelled = true;
    			
    			// stop a running load or save
    	    	if (playlistCache != null)
    	    	{
    	    		playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	    	}
    	    	
    	    	// stop a running expansion
    	    	if (playlistExpander != null)
    	    	{    		
    	    		playlistExpander.cancel();
    	    	}

    			stopSelf();
            }
		}

		// The cancel intent is still queued through super, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
