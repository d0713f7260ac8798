/*
 * Runs playlist load, expand and save requests in the background, one intent at a time on the
 * IntentService worker thread, while a cancel request is acted on at once in onStartCommand. Each
 * step sets a PlaylistStatus that is kept both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read the last state from any context. Results
 * go out as local broadcasts. The loaded or expanded playlist is kept in a static field that
 * expand and save take as input, so a load or setCurrentPlaylist call must come before them.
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
 * A <code>android.app.IntentService</code> that expands a playlist using <code>Playlist.PlaylistBuilder</code>,
 * loads a playlist using <code>Playlist.PlaylistLoader.load()</code>, and saves it using
 * <code>Playlist.PlaylistLoader.save()</code>.  Status information is broadcasted through local
 * intents (<code>android.support.v4.content.LocalBroadcastManager</code>). 
 * Some status data is saved in SharedPreferences to enable the calling activity to
 * query the service (<code>getStatus()</code>), in case a local intent was missed.
 * <p>
 * Note: Partially loaded playlists are ignored 
 * (<code>Playlist.PlaylistLoader.hasFailed()</code>).
 * </p>
 *
 * @see	Playlist
 * @see PlaylistStatus
 */
public class Audio218113_PlaylistManager extends IntentService 
{	
	/**
	 * Prefix of the action and broadcast names.
	 */
	public static final String PREFIX = 
			"com.MiviVan.Audio218113.PlaylistManager.";
	/**
	 * Actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";	
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";	
	/**
	 * Cancel loading or expanding.
	 */	
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";	
	/**
	 * Name of the preferences file holding the single "STATUS" key, written by saveStatus and read
	 * by getStatus.
	 */
	private static final String PREF_NAME = "com.MiviVan.Audio218113.PlaylistManager";
	/**
	 * Playlist expand arguments.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Like EXTRA_FILES_RES_ID, these hold IDs of string-array resources read during expand; a
	 * missing extra yields 0, which is passed straight to getStringArray.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string; with a null filename the save is
	 * still attempted and ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * The maximum age of a playlist, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Filename to load from or save to; it is also echoed back in the load, save and error
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
	/**
	 * PlaylistManager status.
	 */
	public static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";	
	/**
	 * The ID of the playlist that was loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		"com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";	
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT through the LocalBroadcastManager
	 * obtained in onCreate.
	 */
	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * A playlist was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast put its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
	 * or builder the worker thread is using, so they can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander; 
	/**
	 * Set by ACTION_CANCEL and not cleared in this class, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
    /**
     * Creates an IntentService.  Necessary to invoke either this constructor or
     * the IntentService(String) constructor from the subclass constructor.
     */
    public Audio218113_PlaylistManager() 
    {
        // The string names the worker thread.
        super("Audio218113_PlaylistManager");
    }
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a load intent without
	 * this extra gets the 86400000 ms (one day) default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio218113_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when the loader finished, neither cancelled nor failed, and the file
	 * is not stale; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when the loader reported failure or cancellation. The loader is stored in the field
	 * before loading so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long millisecsStart = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) // Ignore partially loaded playlists.
				{
					// Example: start 1,000,000 ms, timestamp 900,000 gives age 100,000, fresh for
					// a one-day limit but stale for a 50,000 limit; a negative age (timestamp
					// after start) is also treated as stale.
					long age = millisecsStart - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// read runs only after the age check passes, so a stale playlist is never
						// read.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e)
			{
				// Must precede the IOException catch, since FileNotFoundException is a subclass of
				// it.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	/**
	 * Reads the persisted status, so it works when no service instance exists; UNKNOWN if the key
	 * was never written. Enum.valueOf throws IllegalArgumentException for a stored string that is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = context.getSharedPreferences(
			PREF_NAME, Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			status = PlaylistStatus.valueOf(p.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Replaces the shared playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Null playlist, null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load request.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);		
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so the stored status is current before
	 * any broadcast that follows setStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences p = getSharedPreferences(
			PREF_NAME, Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell error kinds apart by EXTRA_STATUS, since all error and cancel cases share
	 * this one action; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// Every broadcast method uses broadcaster, so it relies on onCreate running first.
		super.onCreate();
		// Obtain the helper object that sends and receives local broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel unfinished loading and expanding.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isSaving() || playlistLoader.isLoading()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// Cancels the builder only if it is still running or waiting.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sends 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// An empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// After loading, any cancel signal overrides the result and the returned
					// playlist is discarded.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Loading or expanding was cancelled.
					boolean ignore = cancelled || (playlistLoader != null && 
						playlistLoader.isCancelled()) || (playlistExpander != null && 
							playlistExpander.isCancelled());
					if (ignore)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Notify the listener.
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load.
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
						}
						else
						{
							// EXTRA_STATUS tells the receiver why: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on the shared playlist; without one it reports an error carrying
				// neither filename nor ID.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "list" with the flag true saves; filename "" never saves,
					// whatever the flag.
					boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A cancel seen before building skips the resource reads; the later
					// CANCELLED_EXPANDING check then avoids a second report.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder gets the ID and name; the other fields are copied below
							// so the expanded playlist keeps this metadata, then tracks from the
							// four resource arrays are added.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Copy the fields from the current playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.availableTracks = playlist.availableTracks;
								playlistExpander.created = playlist.created;
								expandedPlaylist = playlistExpander.addTracks(files, titles, 
									descriptions, trackTypes).build();
							}
						}
					}
					
					// Expanding was cancelled.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// The builder was cancelled while it ran, after the earlier check had
						// passed.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Saving comes after the EXPANDED broadcast, so listeners learn of the
						// expansion even if the save then fails.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Notify the listener.
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Reached when resources were null or the build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running request.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader or builder
				// again if either is still active.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
