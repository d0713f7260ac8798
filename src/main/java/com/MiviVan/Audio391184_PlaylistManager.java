/*
 * Loads, expands and saves one playlist on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Every status change is also written to SharedPreferences, so
 * the static helpers can poll it without a service instance. onStartCommand sees ACTION_CANCEL on
 * the main thread at once: it sets a flag and cancels the live loader and builder, while
 * onHandleIntent handles the other actions one at a time. The last loaded or expanded playlist
 * sits in a static field, and expand and save read it, so a load or setCurrentPlaylist must come
 * first. Loaded and expanded playlists are also handed to AudioService.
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

public class Audio391184_PlaylistManager extends IntentService
{
    // constants

    /* Intent actions intercepted by PlaylistManager */
    final static String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    /**
     * Actions share the prefix from getActionPrefix, so ACTION_SAVE is that prefix followed by
     * action.SAVE. The static call works during field initialisation because the method only
     * returns a literal.
     */
    final static String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /* Intent extras received by PlaylistManager */
    final static String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file. Zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are resource ids of string arrays used by ACTION_EXPAND. A missing extra
     * reads as 0.
     */
    final static String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for ACTION_EXPAND, together with EXTRA_FILENAME as the target file.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Broadcasts by PlaylistManager */
    final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null without a cancellation, with EXTRA_STATUS saying why.
     */
    final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Every error broadcast carries EXTRA_STATUS, plus the filename or playlist id when known.
     */
    final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /* Intent extras broadcasted by PlaylistManager */
    final static String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant's name(), not the enum itself.
     */
    final static String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";

    /* SharedPreferences keys used by PlaylistManager */
    final static String PREFS_NAME = "com.MiviVan.Audio391184.PlaylistManager";
    /**
     * The status is stored as the enum name string, which getStatus turns back with valueOf.
     */
    final static String PREFS_STATUS_KEY = "STATUS";

    // volatile members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and writes the loader's and
	 * builder's state while the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for this service
	 * instance.
	 */
	private volatile boolean cancelled;

    // non-volatile member
    private LocalBroadcastManager broadcastManager;

    // class members
    private static Playlist currentPlaylist;

    // methods:
	public Audio391184_PlaylistManager() 
	{
		// Names the worker thread that IntentService creates.
		super("Audio391184_PlaylistManager");
	}
 
    // static methods
	static Intent createLoadIntent(Context context, String filename)
    {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio391184_PlaylistManager.class);    	    	
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so any file age is accepted. Without this
        // extra, onHandleIntent would default to 24 hours.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }
		
	/**
	 * Returns the read playlist or null, and sets status to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader ends cancelled or failed without throwing, status stays LOADING
	 * and the caller checks for cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
    	Playlist newplaylist = null;
    	
		try
		{
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null)
			{
                // Time is taken before the load, so the load's own duration does not add to the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				
	    		if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
	    		{
	    			long fileAccessTimeMillis = playlistFile.timestamp, ageMillis = currentTimeMillis - fileAccessTimeMillis;
	    			
	    			// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
	    			// the age is over the limit, so it is STALE. A timestamp in the future gives a
	    			// negative age, which is also STALE unless maxAge <= 0.
	    			if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {
	    		    	newplaylist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newplaylist);
                    }
					else
					{
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// tell a missing file apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
        catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	
		return newplaylist;
	}
    	
    public static String getActionPrefix()
    {
        return "com.MiviVan.Audio391184.PlaylistManager.";
    }

    /**
     * Reads the stored status rather than the instance field, so any Context can query it. If
     * nothing was ever stored, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper target)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences data = target.getSharedPreferences(PREFS_NAME, 0);
        if ((data != null) && data.contains(PREFS_STATUS_KEY))
            result = PlaylistStatus.valueOf(data.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }
    
    // initiates an internal save;
    // the playlist remains active in variable @currentPlaylist
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean failed;
        // Null or empty arguments skip the SAVING status and go straight to ERROR_SAVING with an
        // error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
        	failed = true;
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    // SAVED and its broadcast happen only if save returned without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    failed = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    failed = true;
                }
            }
            else
            {
                return;
            }
        }
        
    	// Reached on either failure, the bad arguments or an IOException, and both report
    	// ERROR_SAVING.
    	if (failed)
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field, used in broadcasts, and the stored copy, used by the static
     * queries, in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the new status can be read by getStatus before the worker
     * goes on. Blocking is acceptable on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences data = getSharedPreferences(PREFS_NAME, 0);
        if (data != null)
        {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller runs setStatus first; every call in this
     * class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the stored status, so they reflect the last value written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper target)
    {
        return getStatus(target) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper target)
    {
        PlaylistStatus status = getStatus(target);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
        // a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper target)
    {
        PlaylistStatus status = getStatus(target);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is delivered, and every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
		// A save in progress is left to finish; only a loader that is still loading or saving is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
        {
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isRunning() || playlistBuilder.isPending())
				playlistBuilder.cancel();
		}
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
    	{
			String action = intent.getAction();
			
		    if (ACTION_LOAD.equals(action))
		    {
		    	Intent i;
                // Setting LOADING first makes isLoading true for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);

		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	// The default of 86,400,000 ms applies only to intents built without
		    	// createLoadIntent, which always supplies 0.
		    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // 24 hours

		    	if ((fileName != null) && !"".equals(fileName))
		    	{
	    			Playlist pl = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over any result, so a playlist read before the cancel
					// arrived is neither published nor stored.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
                    }
		    		else if (pl != null)
		    		{
		    			if (pl != null)
		    			{
		    				i = new Intent();
			                i.setAction(BROADCAST_PLAYLIST_LOADED);
			                i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist available for expand and save.
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			    			broadcastManager.sendBroadcast(i);
			            }
		    		}
					else
					{
		    			i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
		                i.putExtra(EXTRA_FILENAME, fileName);
		    			broadcastManager.sendBroadcast(i);
					}
	    		}
		    	else
		    	{
					// A null or empty filename is reported as a loading error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
		    	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by the last load or
                // setCurrentPlaylist.
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                if (inputPlaylist != null)
                {
                    String playlistId = inputPlaylist.id;
                    boolean needsSaving;
                    int files_res, titles_res, descriptions_res, trackTypes_res;

                    files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                	// True only when the flag is true and the filename is not the empty string. A
                	// null filename with the flag set still gives true, and savePlaylist then
                	// reports ERROR_SAVING.
                	needsSaving = !("".equals(saveFileName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived earlier stops the build before any resources are read.
					if (cancelled)
                    {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
                    }
					else if (inputPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
	                        playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);

	                        if (playlistBuilder != null)
                            {
                                String[]
                                        files = resources.getStringArray(files_res),
                                        titles = resources.getStringArray(titles_res),
                                        descriptions = resources.getStringArray(descriptions_res),
                                        trackTypes = resources.getStringArray(trackTypes_res);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Header, settings, metadata and extras are copied from the input,
                                // so the expanded playlist keeps them while tracks are added.
                                builder.header = inputPlaylist.header;
                                builder.settings = inputPlaylist.settings;
                                builder.metadata = inputPlaylist.metadata;
                                builder.extras = inputPlaylist.extras;
                                outputPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
			
					// This status was already broadcast in the cancel branch above, so nothing
					// more is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (!((playlistBuilder == null) || !playlistBuilder.isCancelled()))
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
                	else if (outputPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // Order: EXPANDED status, hand-off to AudioService, the expanded
                        // broadcast, then an optional save that moves status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(outputPlaylist);

						if (outputPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (needsSaving)
                            savePlaylist(outputPlaylist, saveFileName);
                    }
                }
				else
				{
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
                }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its arguments are valid. Setting it here
                // first covers the brief time before that check.
                setStatus(PlaylistStatus.SAVING);
                // First, get args. from Intent parameter
                Playlist playlist = currentPlaylist;
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
    	}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with a load or expand.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent. A cancel intent arrives there too
        // and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
