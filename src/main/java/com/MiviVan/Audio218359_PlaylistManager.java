/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * reports each step twice: as a status name stored in private SharedPreferences and as a broadcast
 * through LocalBroadcastManager. onHandleIntent picks the job from the intent action. Load reads a
 * file through a Playlist.PlaylistLoader and checks its age. Expand rebuilds the static
 * loadedPlaylist from four string-array resources with a Playlist.PlaylistBuilder and can save the
 * result afterwards. Save writes loadedPlaylist to a file, so expand and save need an earlier load
 * or setLoadedPlaylist. Cancel requests are handled in onStartCommand, which sets volatile fields
 * that the worker checks.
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

public class Audio218359_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader is created for each load and each save. onStartCommand and onDestroy mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance and can be read by other code through
	 * getLoadedPlaylist. It is set by a successful load or expand, and read by expand and save.
	 */
	private static Playlist loadedPlaylist; 
	/**
	 * Set only by a cancel request, and it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio218359_PlaylistManager()
	{
		super("Audio218359_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	//	Static methods to build and send intents.
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio218359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests maxAgeMS > 0.
		// An intent without this extra gets onHandleIntent's one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus==PlaylistStatus.LOADING || currentStatus==PlaylistStatus.EXPANDING) return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus==PlaylistStatus.SAVING || currentStatus==PlaylistStatus.EXPANDING) return true;
		return false;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus==PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs!=null && sharedPrefs.contains(STATUS))
		{
			String sCode = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sCode);
		}
		return status;
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
		// Only this app's registered receivers get the broadcasts sent through this manager.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

    @Override public void onDestroy()
    {
    	// While status is SAVING the loader is left alone, so a save in progress is not marked
    	// CANCELLED here.
    	if (status!=PlaylistStatus.SAVING && loader!=null)
		{
    		if (loader.isLoading() || loader.isSaving())
    		{
    			loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	 
    	if (expander!=null)
    	{
    		if (expander.isRunning() || expander.isPending())
    		{
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * Intents arrive on the worker thread one at a time, so a load, expand or save runs to
     * completion before the next one starts.
     */
    @Override protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*3600*24 = 86,400,000 ms, one day; the int product fits
				// without overflow.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*3600*24);
				Playlist p = null;
				if (fileName==null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				p = loadPlaylist(fileName, maxAge);
				// Any of the three cancel flags turns the result into CANCELLED_LOADING, even if a
				// playlist was read.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (p!=null)
				{
					if (p!=null)
					{
						Intent loadDone = new Intent();
						loadDone.setAction(BROADCAST_PLAYLIST_LOADED);
						loadDone.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers that call
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = p;
						loadDone.putExtra(EXTRA_FILENAME, fileName);
						loadDone.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(loadDone);
					}
				}
				else
				{
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING when the loader reported failure without an
					// exception.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p =  loadedPlaylist;
				String id = null;
				if (p!=null)
				{
					Playlist expandedPlaylist=null;
					
					id = p.id;
					// Missing ids default to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					final int resIdFileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables autoSave. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(fileName));
				
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p!=null)
					{
						Resources res = getResources();
						if (res!=null)
						{
							// The builder takes the source's id and name. The four playback
							// settings are copied from the source below.
							expander = new Playlist.PlaylistBuilder(p.id, p.name);
							if (expander!=null)
							{
								final String[] fileNames = res.getStringArray(resIdFileNames);
								final String[] trackTitles = res.getStringArray(resIdTitles);
								final String[] trackDescriptions = res.getStringArray(resIdDescriptions);
								final String[] trackTypes = res.getStringArray(resIdTrackTypes);
								expander.ordering = p.ordering;
								expander.autoPlay = p.autoPlay;
								expander.scheduleMode = p.scheduleMode;
								expander.loopMode = p.loopMode;
								expandedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// The cancellation was already broadcast with CANCELLED_EXPANDING, so
					// returning avoids a second report.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
						return;
					}
					if (expander!=null)
					{
						if (expander.isCancelled())
						{
							//	The expansion was cancelled.
							
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
							return;
						}
					}
					
					if (expandedPlaylist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the EXPANDED broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist!=null)
						{
							Intent expandDone = new Intent();
							expandDone.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandDone.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandDone.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandDone);
						}
						if (autoSave)
						{
							// The save runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				else 
				{
					// No playlist was loaded, so id is still null and the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing was loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist p = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job still running
     * in onHandleIntent. The cancel intent is still passed to super and later reaches the empty
     * branch there.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {	
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader!=null) loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Updates both copies, so readStatus in other components agrees with the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs!=null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor!=null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	private Playlist loadPlaylist(String fileName, long maxAgeMS)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null)
		{
			try
			{
				// now is taken before loading, so the time spent in load does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled())
				{
					//	Cancelled.
				}
				else
				if (loader.hasFailed())
				{
					//	Bail out.
				}
				else
				{
					long created = loader.timestamp;
					long age = now - created;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit and the result is STALE and null. A timestamp in the
					// future gives a negative age and is stale too.
					if (maxAgeMS > 0)
					{
						if (age < 0 || age > maxAgeMS)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The playlist is read only after the age check passes, so a stale file is
					// never parsed.
					result = loader.read(this);	
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException fnf)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist==null || fileName==null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means a cancel or onDestroy during the save reaches this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader==null)
		{
			return;
		}
		
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current field value, so every caller sets the status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId!=null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the STATUS
	 * key.
	 */
	private final static String PREFS_NAME = "com.MiviVan.Audio218359.PlaylistManager";

	private final static String PACKAGE_PREFIX = "com.MiviVan.Audio218359.PlaylistManager.";

	/**
	 * Extras use a different prefix from the action and broadcast names.
	 */
	private final static String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.extra.";

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	public static final String STATUS = "STATUS";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX
			+ "action"
			+ "."
			+ "LOAD";	

	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	
	public static final String ACTION_SAVE = PACKAGE_PREFIX
			+ "action"
			+ "."
			+ "SAVE";	

	public static final String ACTION_EXPAND = PACKAGE_PREFIX
			+ "action"
			+ "."
			+ "EXPAND";	

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";	

	public static final String ACTION_CANCEL = PACKAGE_PREFIX
			+ "action"
			+ "."
			+ "CANCEL";	

	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	/**
	 * Every broadcast action shares this prefix, which is built from PACKAGE_PREFIX.
	 */
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX
			+ "broadcast"
			+ ".";
			
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

}
