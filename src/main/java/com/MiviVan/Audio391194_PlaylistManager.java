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
 * 
 * @brief loads, expands and saves playlists in a background service and reports the results with local broadcasts
 */
public class Audio391194_PlaylistManager extends IntentService
{
	/**
	 * Preferences file and key where setStatus stores the last status, so getStatus can read it
	 * from outside the service.
	 */
	final public static String PREFERENCES_FILE         = "com.MiviVan.Audio391194.PlaylistManager";
	final public static String PREFERENCES_STATUS       = "STATUS";
	final public static String EXTRA_PLAYLIST_FILENAME  = "com.MiviVan.PlaylistManager.extra.FILENAME";
	final public static String EXTRA_PLAYLIST_ID        = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_PLAYLIST_STATUS    = "com.MiviVan.PlaylistManager.extra.STATUS";
	final public static String EXTRA_MAX_AGE_MILLISECS  = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_FILES_RES_ID       = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID      = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID= "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final public static String BROADCAST_PLAYLIST_LOADED = "com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = "com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = "com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.MiviVan.Audio391194.PlaylistManager.broadcast.ERROR";
	final public static String ACTION_PREFIX            = "com.MiviVan.Audio391194.PlaylistManager.";
	final private static String ACTION_LOAD 	        = ACTION_PREFIX+"action.LOAD";
	final private static String ACTION_EXPAND 	        = ACTION_PREFIX+"action.EXPAND";
	final private static String ACTION_SAVE 	        = ACTION_PREFIX+"action.SAVE";
	final private static String ACTION_CANCEL           = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Static, so the playlist outlives one service instance and the static accessors can reach it
	 * without a running service.
	 */
	private static Playlist currentPlaylist             = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status              = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader        = null;
	private volatile Playlist.PlaylistBuilder playlistExpander  = null;
	private volatile boolean cancelled                  = false;
	private LocalBroadcastManager broadcastManager = null;

	public Audio391194_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super(Audio391194_PlaylistManager.class.getSimpleName());
	}

	/** 
	 * 
	 * @brief creates an Intent that will be used for loading  a playlist
	 * @param context Context
	 * @param filePathUrl String - local file path or remote file url
	 */
	static Intent createLoadIntent(Context context, String filePathUrl)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio391194_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filePathUrl);
		// 0 turns off the age check in loadPlaylist, which tests only when maxAgeMilliSecs > 0.
		// Without this extra onHandleIntent uses one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}

	/** 
	 * 
	 * @brief loads the playlist from specified local file path or remote file url.
	 * On loading is checked also the file date and if it is older than maxAgeMilliSecs
	 * it will not be taken in consideration and its status will be set to PlaylistStatus.STALE
	 * @see PlaylistStatus
	 * @see Playlist.PlaylistLoader
	 * @param filePathUrl String - local file path or remote file url
	 * @param maxAgeMilliSecs - maximum allowed age between current date and last modified date in milliseconds to take the file in consideration
	 * @return  playlist
	 */
	private Playlist loadPlaylist(String filePathUrl, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filePathUrl);

				// A cancelled or failed load changes no status and returns null, leaving the
				// status LOADING for onHandleIntent to handle.
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) 
				{
					// A negative age means the file date is in the future. Example: max 86400000
					// (24 h) with lastModified 25 h ago gives age 90000000, so the result is STALE
					// and nothing is parsed.
					long age = now - playlistLoader.timestamp;

					if (maxAgeMilliSecs >0 && (age < 0 || age > maxAgeMilliSecs)) 
					{
						// file date in the future or older than max age
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// no local or remote file found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// IO error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** 
	 * 
	 * @brief gets stored playlist processing status. It should help to know if user is waiting
	 * for a specific message / result.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status  = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains(PREFERENCES_STATUS))
			{
				String statusName = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());	
				// valueOf throws on a name that is not an enum constant, so renaming
				// PlaylistStatus constants breaks reading of stored values.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/** 
	 * 
	 * @brief get actions names prefix
	 * @return String
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/** 
	 * 
	 * @brief sets the current playlist
	 * @param playlist Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{	
		currentPlaylist = playlist;
	}

	/** 
	 * 
	 * @brief saves the playlist to the given file
	 * @param playlist Playlist
	 * @param filePath String
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{	
		// A null or empty path is reported as ERROR_SAVING. The error broadcast gets the path as
		// given, which may be null.
		if (playlist == null || filePath == null || "".equals(filePath))
		{// no playlist or no file path
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader means a later cancel or onDestroy acts on this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null)
		{
			try {
				playlistLoader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filePath);
			} catch (IOException e) {
				// IO error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filePath, null);
			}
		}
	}

	/** 
	 * 
	 * @brief stores playlist processing status in memory and in preferences, so that it can be read
	 * also from outside of the service
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is set in memory first. commit() writes synchronously, so getStatus sees the
		// new value once setStatus returns.
		saveStatus(PREFERENCES_STATUS, status);
	}

	/** 
	 * 
	 * @brief sends broadcast related to end of playlist saving
	 * @param fileName String 
	 */
	private void sendSavedBroadcast(String fileName)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);

		// broadcastManager is set only in onCreate.
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/** 
	 * 
	 * @brief store playlist loading or expanding status in preferences
	 * @param key String
	 * @param status PlaylistStatus
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/** 
	 * 
	 * @brief send broadcast related to errors
	 * @param fileName String
	 * @param playlistId String - identifier of loaded playlist
	 */
	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the status field at send time, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/** 
	 * 
	 * @return currentPlaylist Playlist
	 */

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** 
	 * 
	 * @return true if any stored playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return  expanding;
	}

	/** 
	 * 
	 * @return true if any stored playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving, so both return true during
		// expansion.
		boolean loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return loading;
	}

	/** 
	 * 
	 * @return true if any stored playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return  saving;
	}

	@Override
	public void onCreate() 
	{	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader running a save is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING) 
		{
			if (playlistLoader != null) 
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) 
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) 
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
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
			String action =intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filePathUrl = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// 86400000 ms is one day (24 × 60 × 60 × 1000). createLoadIntent always sends 0
				// instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				Playlist playlist = null;

				if (filePathUrl != null && ! "".equals(filePathUrl))
				{
					playlist  = loadPlaylist(filePathUrl, maxAgeMilliSecs);
				}
				else
				{
					// Without a path no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filePathUrl, null);
					return;
				}

				// cancelled is set by onStartCommand and never cleared, so every later LOAD in
				// this service instance also ends here.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{// if loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filePathUrl, null);
					return;
				}

				if (playlist != null)
				{
					// playlist was loaded
					if (playlist != null) 
					{
						// send broadcast with loaded playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePathUrl);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// send not loaded broadcast with Status enum value
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed without an exception.
					notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filePathUrl);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids must be given. With the default 0, getStringArray throws
					// Resources.NotFoundException.
					int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePathUrl     = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// reports ERROR_SAVING.
					boolean save           = ! "".equals(filePathUrl) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{// if expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The expander takes id and title here; the other metadata is copied
							// below.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (playlistExpander != null)
							{
								String[] files        = res.getStringArray(filesResId);
								String[] titles       = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes   = res.getStringArray(trackTypesResId);

								playlistExpander.creator     = playlist.creator;
								playlistExpander.info        = playlist.info;
								playlistExpander.annotation  = playlist.annotation;
								playlistExpander.image       = playlist.image;
								expandedPlaylist           = playlistExpander.
									addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after addTracks, because a cancel from onStartCommand can arrive
					// while tracks are being added.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{// Already reported before building.
					}
					else if  (playlistExpander != null && playlistExpander.isCancelled())
					{// if expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced with the expanded one below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) 
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);

						}

						if (save) 
						{
							// Saving happens after the EXPANDED broadcast. The status then moves
							// to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filePathUrl);
						}
					}
					else
					{// if any other error occurred than cancel
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				// A null current playlist or path ends as ERROR_SAVING with an error broadcast.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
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
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread, so this flag is raised while an earlier
				// intent may still be handled on the worker thread.
				cancelled = true;

				if (playlistLoader != null) 
				{
					// The loader is cancelled by setting its state directly.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) 
				{
					playlistExpander.cancel();
				}

				// stopSelf() without a start id stops the service even if other intents are
				// queued. onDestroy then cancels a running expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
