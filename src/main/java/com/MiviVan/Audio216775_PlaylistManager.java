/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current status is kept in a field and also in
 * SharedPreferences, so other components can read it through readStatus and the is* helpers. A
 * load reads a file through Playlist.PlaylistLoader, checks its age and keeps the result in the
 * static loadedPlaylist. An expansion builds a new playlist from loadedPlaylist plus four
 * string-array resources, and a save writes loadedPlaylist to a file. The loader, expander and
 * cancelled fields are written by main-thread callbacks (onStartCommand, onDestroy) and read on
 * the worker thread, which is why they are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio216775_PlaylistManager extends IntentService 
{
	/**
	 * Each action selects one branch of onHandleIntent; ACTION_CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.MiviVan.Audio216775.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.MiviVan.Audio216775.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.MiviVan.Audio216775.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.MiviVan.Audio216775.PlaylistManager.action.CANCEL";

	/**
	 * Every result broadcast is sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
	 * ACTION_PLAYLIST_ERROR covers both failures and cancellations, and receivers tell them apart
	 * by the status name in EXTRA_PLAYLIST_STATUS.
	 */
	private static final String PLAYLIST_BROADCAST_PREFIX = "com.MiviVan.Audio216775.PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";
		
	/**
	 * Stores the status under KEY_STATUS, so the value outlives this service instance and can be
	 * read statically without a running service.
	 */
	private static final String PREFERENCES_FILENAME = "com.MiviVan.Audio216775.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";	

	// One day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Static, so it survives from one request or instance to the next. It is written by a
	 * successful load, a successful expansion and setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * In-memory copy of the status; setStatus keeps it and the stored copy in step, and the error
	 * and not-loaded broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand when a cancel request arrives, and checked on the
	 * worker thread by the load and expand branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Max age 0 turns off the staleness check, because loadPlaylist only applies it when
	 * maxAgeMillis > 0, so any readable file is accepted. Load intents without this extra get
	 * DEFAULT_MAX_AGE_MILLIS instead.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio216775_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}
	
	public Audio216775_PlaylistManager()
	{
		super("Audio216775_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load finishes without cancellation or failure and the data
	 * is fresh; otherwise it returns null. The status left behind (STALE, NOT_FOUND,
	 * ERROR_LOADING, or LOADING after a cancel or failure) is what the caller's not-loaded
	 * broadcast reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist result = null;

		PlaylistStatus newStatus=null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (null!=this.loader)
		{
			try 
			{	
				// Taken before the load, so the time the load itself takes does not count towards
				// the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					result = null;
				}
				else
				{
					long ageMillis = now - this.loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit, so the result is STALE and null. A timestamp in
					// the future gives a negative age, which is also treated as stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{					
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e2) 
			{
				newStatus = PlaylistStatus.NOT_FOUND;				
			} catch (IOException e3) 
			{
				e3.printStackTrace();

				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if (null!=newStatus)
		{
			setStatus(newStatus);
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name does not match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (null!=settings && settings.contains(KEY_STATUS))
		{
			String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}
	
	/**
	 * Every action and broadcast string above begins with this prefix, so a receiver can match all
	 * of them by it.
	 */
	public static String getActionPrefix()
	{
		return "com.MiviVan.Audio216775.PlaylistManager.";		
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) 
	{	
		loadedPlaylist = newLoadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails before any file access. Success broadcasts
	 * PLAYLIST_SAVED; an IOException broadcasts an error with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (null==playlist || null==filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);								
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	
			loader = new Playlist.PlaylistLoader(playlist);
			if (null!=loader)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
										
				} catch (IOException e1) 
				{
					e1.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);								
				}
			}
		}					
	}
	
	/**
	 * Every status change goes through here, so the field and the preferences agree.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) 
	{		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value once
	 * this returns.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) 
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (null!=settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null!=editor)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (null!=filename)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null!=playlistId)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}	

	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) 
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus==PlaylistStatus.LOADING || playlistStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) 
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus==PlaylistStatus.SAVING || playlistStatus==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// While the status is SAVING, a running loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (null!=loader && (loader.isLoading() || loader.isSaving()))
			{
				// Stop the running load
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (null!=expander)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the worker thread and handles queued intents one at a time, in arrival order.
		if (null!=intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// Stored first, so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
					
				Playlist playlist = null;
								
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);								
					// Any one of the three cancellation signals reports CANCELLED_LOADING, even
					// when a playlist was read.
					if (false == cancelled
						&& (null==loader || false == loader.isCancelled())
						&& (null==expander || false == expander.isCancelled()))
					{
						if (null != playlist)
						{		
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
								loadedPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}														
						}
						else
						{
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
							broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = loadedPlaylist;
				if (null==basePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String basePlaylistPlaylistId = basePlaylist.id;
					
					Playlist resultingPlaylist = null;
					// A missing extra gives 0. An id that is not a string-array resource makes
					// getStringArray throw Resources.NotFoundException.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveResult = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building skips construction. The
					// CANCELLED_EXPANDING status set here lets the check below avoid reporting it
					// a second time.
					if (false!=cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);	
					}
					else
					{					
						Resources res = getResources();
						if (null!=res)
						{
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (null != expander)
							{
								final String[] resolvedMediaFileUris = res.getStringArray(filesArrayResId);
								final String[] resolvedTitles = res.getStringArray(titlesArrayResId);
								final String[] resolvedDescriptions = res.getStringArray(descriptionsArrayResId);
								final String[] resolvedTrackTypes = res.getStringArray(trackTypesArrayResId);
								
								Playlist.PlaylistBuilder builder = expander;
								// The metadata is copied from the base playlist; only the tracks
								// come from the resources.
								builder.description = basePlaylist.description;
								builder.imageUri = basePlaylist.imageUri;
								builder.author = basePlaylist.author;
								builder.language = basePlaylist.language;
								resultingPlaylist = builder.addTracks(resolvedMediaFileUris,
															   resolvedTitles,
															   resolvedDescriptions,
															   resolvedTrackTypes)
														.build();
							}
						}
					}
					
					// The checks run in order: an early cancel, then a cancel seen by the builder,
					// then success or failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (null!=expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistPlaylistId);
					}
					else
					{					
						if (null != resultingPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(resultingPlaylist);
							
							if (null!=resultingPlaylist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expansion replaces the loaded playlist, so a later SAVE
								// writes the expanded version.
								loadedPlaylist = resultingPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (false!=saveResult)
							{
								// The status then goes EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING; PLAYLIST_EXPANDED has already been sent.
								savePlaylist(resultingPlaylist, outputFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistPlaylistId);
						}
					} 
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// On valid input, savePlaylist sets SAVING again.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * request is still running on the worker. stopSelf then leads to onDestroy. The cancel intent
	 * is still passed to super, and onHandleIntent receives it and does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null!=intent)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null!=loader)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null!=expander)
				{
					expander.cancel();
				}
				
				stopSelf();		
			}
		}

		int result = super.onStartCommand(intent, flags, startId);

		return result;
	}
}
