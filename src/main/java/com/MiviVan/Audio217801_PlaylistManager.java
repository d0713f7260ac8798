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
 * Helper to create, expand and load playlists.
 */
public class Audio217801_PlaylistManager extends IntentService
{
	// Action prefix
	private static final String	ACTION_PREFIX = "com.MiviVan.Audio217801.PlaylistManager.";

	// Extra prefix
	private static final String	EXTRA_PREFIX = "com.MiviVan.PlaylistManager.";

	// Name of the shared preferences holding the status
	private static final String	PREFERENCES_NAME = "com.MiviVan.Audio217801.PlaylistManager";

	// Default maximum age of a loaded playlist (one day)
	private static final long	DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Return the action prefix.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
	{
		return Audio217801_PlaylistManager.ACTION_PREFIX;
	}

	// Private members
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * store and builder are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent works on the worker thread. Each load, save or expand replaces
	 * the one in use.
	 */
	private volatile Playlist.PlaylistLoader	store;
	private volatile Playlist.PlaylistBuilder	builder;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers. EXPAND and SAVE take their playlist from here, not from an
	 * extra.
	 */
	private static Playlist					currentPlaylist;
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	private volatile boolean				cancelled;	// set when a cancel request arrives

	public Audio217801_PlaylistManager()
	{
		super("Audio217801_PlaylistManager");
	}

	// Actions supported by PlaylistManager
	public static final String	ACTION_LOAD = Audio217801_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_EXPAND = Audio217801_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE = Audio217801_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL = Audio217801_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	/**
	 * Create an intent for loading a playlist.
	 * 
	 * @param context
	 *            the context of application package implementing this class.
	 * @param fileName
	 *            the name of the file storing the playlist.
	 * @return an intent object.
	 */
	static Intent createLoadIntent(final Context context, String fileName)
	{
		Intent intent = new Intent(Audio217801_PlaylistManager.ACTION_LOAD, null, context, Audio217801_PlaylistManager.class);
		intent.putExtra(Audio217801_PlaylistManager.EXTRA_FILENAME, fileName);
		// 0 turns the age check in loadPlaylist off, so a file of any age is read.
		intent.putExtra(Audio217801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Extras used by PlaylistManager
	public static final String	EXTRA_FILENAME = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_FILES_RESID = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RESID = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RESID = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RESID = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Broadcasts sent on various events by PlaylistManager
	public static final String	BROADCAST_PLAYLIST_LOADED = Audio217801_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED = Audio217801_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED = Audio217801_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED = Audio217801_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR = Audio217801_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

	// Data provided by intent broadcast
	public static final String	EXTRA_STATUS = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID = Audio217801_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the store is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.store != null)
			{
				if (this.store.isLoading() || this.store.isSaving())
				{
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (this.builder != null)
		{
			if (this.builder.isRunning() || this.builder.isPending())
			{
				this.builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. A null
	 * intent is ignored. Every branch but CANCEL sets a status first and ends in a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio217801_PlaylistManager.ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
 
				final String fileName = intent.getStringExtra(Audio217801_PlaylistManager.EXTRA_FILENAME);
				// The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// extra is absent. createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(Audio217801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio217801_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				// Null and empty names both skip loading and report ERROR_LOADING. broadcastError
				// leaves EXTRA_FILENAME out when the name is null.
				if (fileName != null && !"".equals(fileName))
				{
					// Loads and parses the playlist
					Playlist playlist = this.loadPlaylist(fileName, maxAge);

					// Cancellation wins over the result: a fully loaded playlist is discarded when
					// the flag, the loader or a builder left from an earlier expand reports
					// cancelled.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null) 
							{
								// Create broadcast intent
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio217801_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the intent is passed on, so getCurrentPlaylist
								// already returns it by then.
								Audio217801_PlaylistManager.currentPlaylist = playlist;

								// put the name of the file 
								broadcastIntent.putExtra(Audio217801_PlaylistManager.EXTRA_FILENAME, fileName);
								// put the playlist id
								broadcastIntent.putExtra(Audio217801_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcast the intent
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Create broadcast intent
							Intent broadcastIntent = new Intent();
							// A null playlist means loadPlaylist read nothing. EXTRA_STATUS
							// carries the status it left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.setAction(Audio217801_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// put the status
							broadcastIntent.putExtra(Audio217801_PlaylistManager.EXTRA_STATUS, this.status.name());
							// put the name of the file
							broadcastIntent.putExtra(Audio217801_PlaylistManager.EXTRA_FILENAME, fileName);

							// Broadcast the intent
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if (Audio217801_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Without a current playlist, normally set by an earlier LOAD, this reports
				// ERROR_EXPANDING with neither file name nor id.
				final Playlist playlist = Audio217801_PlaylistManager.currentPlaylist;

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Each id defaults to 0, which is never a valid resource, so getStringArray
					// throws Resources.NotFoundException unless all four extras are supplied.
					final int filesResId = intent.getIntExtra(Audio217801_PlaylistManager.EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(Audio217801_PlaylistManager.EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio217801_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio217801_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
					final String fileName = intent.getStringExtra(Audio217801_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio217801_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else
					{
						Resources resources;

						if (playlist != null && ((resources = this.getResources()) != null))
						{
							this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.builder != null)
							{
								String[] albumFiles = resources.getStringArray(filesResId);
								String[] albumTitles = resources.getStringArray(titlesResId);
								String[] albumDescriptions = resources.getStringArray(descriptionsResId);
								String[] albumTypes = resources.getStringArray(trackTypesResId);
								// Artist, year, album and genre come from the loaded playlist. The
								// entries come only from the four string arrays.
								final Playlist.PlaylistBuilder playlistBuilder = this.builder;
								playlistBuilder.artist = playlist.artist;
								playlistBuilder.year = playlist.year;
								playlistBuilder.album = playlist.album;
								playlistBuilder.genre = playlist.genre;
								expandedPlaylist = playlistBuilder
										.addTracks(albumFiles, albumTitles, albumDescriptions, albumTypes)
										.build();
							}
						}
					}

					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (this.builder != null && this.builder.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null) 
						{
							this.setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) 
							{
								// Create broadcast intent
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio217801_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded entries.
								Audio217801_PlaylistManager.currentPlaylist = expandedPlaylist;

								// put the playlist id
								broadcastIntent.putExtra(Audio217801_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								// Broadcast the intent
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving follows the EXPANDED broadcast, so receivers see EXPANDED
							// first, then SAVED or ERROR.
							if (saveAfterExpanding)
							{
								this.savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio217801_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio217801_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(Audio217801_PlaylistManager.EXTRA_FILENAME);

				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(playlist, fileName);
			}
			else if (Audio217801_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load the playlist using the file name.
	 * 
	 * @param fileName
	 *            the file name that stores the playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Returns null unless the file is read and fresh. The reason is left in status.
		Playlist playlist = null;

		this.store = new Playlist.PlaylistLoader();
		if (this.store != null)
		{
			// The FileNotFoundException catch must stay ahead of the IOException one.
			// FileNotFoundException is its subclass, so in reverse order the second catch is
			// unreachable and does not compile.
			try
			{
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				final long currentTime = System.currentTimeMillis();

				// Load and parse the playlist file
				this.store.load(this, fileName);

				// A cancelled or already loaded store yields no playlist and leaves status
				// unchanged.
				if (this.store.isCancelled() || this.store.hasFailed())
				{
					; // nothing to read: cancelled or already loaded
				}
				else
				{
					// With a one-day limit, a timestamp 25 hours old gives 90,000,000 ms >
					// 86,400,000, so STALE. A negative age, meaning a timestamp in the future, is
					// stale too. A maxAge of 0 or less accepts any age.
					long playlistAge = currentTime - this.store.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Retrieve the parsed playlist from the file
						playlist = this.store.read(this);

						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save playlist.
	 * 
	 * @param playlist
	 *            the playlist object to be saved.
	 * @param fileName
	 *            the file name for storing the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty name, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// Needed again here because the save-after-expand path arrives with status EXPANDED.
			// onDestroy spares the store only while the status is SAVING.
			this.setStatus(PlaylistStatus.SAVING);

			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null)
			{
				return;
			}

			try
			{
				this.store.save(this, fileName);

				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				// Returning keeps a successful save from reaching the error tail below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Return the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio217801_PlaylistManager.currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio217801_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Set the playlist status.
	 * 
	 * @param status
	 *            the status of playlist:
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted so readStatus and the static checks can follow progress from outside this
		// service. commit() writes before returning.
		this.persistStatus(STATUS, status);
	}

	/**
	 * Signal that the save has completed.
	 * 
	 * @param fileName
	 *            the file name where the playlist is saved.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		// Create broadcast intent
		Intent intent = new Intent();
		intent.setAction(Audio217801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// put the name of the file
		intent.putExtra(Audio217801_PlaylistManager.EXTRA_FILENAME, fileName);

		// Broadcast the intent
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Signal an error together with the current status.
	 * 
	 * @param fileName
	 *            the file name of the playlist, may be null.
	 * @param playlistId
	 *            the id of the playlist, may be null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// Create broadcast intent
		Intent intent = new Intent();
		intent.setAction(Audio217801_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// put the status
		intent.putExtra(Audio217801_PlaylistManager.EXTRA_STATUS, this.status.name());
		// The status name is always sent. File name and id are added only when not null.
		if (fileName != null)
		{
			// put the name of the file
			intent.putExtra(Audio217801_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			// put the playlist id
			intent.putExtra(Audio217801_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the intent
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persistent data related to status key.
	 * 
	 * @param key
	 *            the value identifying the persistent data.
	 * @param status
	 *            the value of the data persisted.
	 */
	private void persistStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(Audio217801_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS key name.
	 */
	private static final String	STATUS = "STATUS";

	/**
	 * Get the persisted status of playlist.
	 * 
	 * @param contextWrapper
	 *            an interface to global information about an application context.
	 * @return the value of the persisted status. Otherwise, the unknown status is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio217801_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS))
			{
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// PlaylistStatus constant, so renaming constants breaks values already saved.
				playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * Check whether the playlist expanding is running.
	 * 
	 * @param contextWrapper
	 *            an interface to global information about an application context.
	 * @return true, if the expand of a new playlist is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These checks read the last persisted status, which survives the process, rather than
		// inspecting a running task.
		return (Audio217801_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the playlist loading or expanding is running.
	 * 
	 * @param contextWrapper
	 *            an interface to global information about an application context.
	 * @return true, if the loading or expand of a new playlist is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio217801_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the playlist saving or expanding is running.
	 * 
	 * @param contextWrapper
	 *            an interface to global information about an application context.
	 * @return true, if the saving or expand of a new playlist is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio217801_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued. This lets
	 * CANCEL act while an earlier intent is still being handled, instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio217801_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.store != null)
				{
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.builder != null)
				{
					this.builder.cancel();
				}

				// stopSelf() ends the service, and onDestroy then runs its own cancellation
				// checks.
				stopSelf();
			}
		}

		// Every intent is still queued, CANCEL included. onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
