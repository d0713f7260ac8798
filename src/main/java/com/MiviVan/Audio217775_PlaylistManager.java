/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so readStatus and the is* helpers can query progress
 * from any component. A load reads a file through Playlist.PlaylistLoader with an optional age
 * check. An expand rebuilds the static lastPlaylist from four string-array resources and may then
 * save it. A save writes lastPlaylist to a file. Cancel intents are caught in onStartCommand,
 * which sets flags that the worker checks once its current step finishes.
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

/*
onHandleIntent runs on the service's worker thread; onStartCommand runs on the main thread and handles cancellation right away.
*/

public class Audio217775_PlaylistManager extends IntentService
{
	// The same prefix is shared by all actions and broadcasts.
	private static final String ACTIONPREFIX = "com.MiviVan.Audio217775.PlaylistManager.";

	// Actions.
	private static final String ACTION_LOAD = ACTIONPREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX+"action.CANCEL";

	// Broadcasts.
	private static final String BROADCASTPREFIX = ACTIONPREFIX+"broadcast.";

	/**
	 * LOADED carries the filename and playlist id; NOT_LOADED carries the status name and the
	 * filename.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX+"PLAYLIST_SAVED";
	/**
	 * Carries the status name, plus the filename and playlist id whenever these are non-null.
	 */
	private static final String BROADCAST_ERROR = BROADCASTPREFIX+"ERROR";

	private static final String TAG = "Audio217775_PlaylistManager";

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// GENERAL EXTRAS

	private static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";

	/**
	 * Holds PlaylistStatus.name() as it stood when the broadcast was sent, so receivers can turn
	 * it back with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// ACTION_LOAD EXTRAS

	/**
	 * The maximum age, in milliseconds, which the playlist file can have for it to be read.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// ACTION_EXPAND EXTRAS

	private static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Each of these holds the id of a string-array resource read during an expand; the four arrays
	 * go to addTracks in the order files, titles, descriptions, track types, and each defaults to
	 * 0 when the extra is absent.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Only honoured when the filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Obtained in onCreate; every broadcast method sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the value persisted under "STATUS".
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio217775_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	/**
	 * Builds an explicit intent for this service; onHandleIntent reads the filename and maximum
	 * age back from it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio217775_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so an existing playlist file is always read.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * These fields are set on the worker thread but read or cancelled from onStartCommand and
	 * onDestroy on the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status is
	 * set in each of those cases except cancelled or failed, where it stays LOADING for the caller
	 * to resolve. Example: with maxAge 86400000 and a file stamped 100000000 ms before startTime,
	 * the age 100000000 exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
			try
			{
				// Taken before load, so the age is measured from the start of the load.
				long startTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// A negative age (a file dated in the future) also counts as stale.
					long rPAAgeMillisecs = startTime - playlistFile.timestamp;
					if(maxAgeMillisecs > 0		// 0 disables the age check.
						&& (rPAAgeMillisecs < 0 || rPAAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Reading happens only after the age check, so a stale file is never parsed,
					// and AudioService learns only of fresh playlists.
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads what saveStatus writes, and returns UNKNOWN if nothing was ever saved. The file name
	 * and the "STATUS" key must match saveStatus, and the stored string must be a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus	DEFAULT_STATUS = PlaylistStatus.UNKNOWN,
			result = DEFAULT_STATUS;
		String	PLAYLISTMANAGER_PREFERENCES_FILE = "com.MiviVan.Audio217775.PlaylistManager";
		SharedPreferences ps = c.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(ps != null && ps.contains("STATUS"))
			result = PlaylistStatus.valueOf(ps.getString("STATUS", DEFAULT_STATUS.name()));
		return result;
	}

	/**
	 * Returns the prefix shared by this service's actions and broadcasts.
	 *
	 * @return The prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}

	/**
	 * Static, so it outlives each service instance. broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it, and it is the source for both expand and save.
	 */
	private static Playlist lastPlaylist;
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast,
	 * and so does an IOException. The early return on success skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean filenameInvalid = filename == null || "".equals(filename);
		if(playlist != null && !filenameInvalid)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status comes from preferences, so these work from any component even when the service is
	 * not running; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Unless a save is under way, a loader that is still loading or saving is marked CANCELLED. A
	 * pending or running builder is always cancelled.
	 */
	@Override public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String	filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
				// always sets 0, which skips the check.
				long	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				boolean filenameInvalid = filename == null || "".equals(filename);
				if(filenameInvalid)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation overrides the result. A playlist read before the flag was seen is
				// not broadcast, although AudioService was already told of it inside loadPlaylist.
				if(cancelled || playlistFile != null && playlistFile.isCancelled()
					|| this.playlistBuilder != null && this.playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the NOT_LOADED
				// broadcast tells them apart by status.
				if(playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else broadcastPlaylistNotLoaded(filename);
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setLastPlaylist cannot swap the source partway
				// through.
				Playlist sourcePlaylist = lastPlaylist;
				if(sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts after building can still name the source.
				String playlistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it. Example: a null
				// filename with the extra set to true yields EXPANDED followed by ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
				}
				else if(sourcePlaylist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						// Stored in the field so onStartCommand and onDestroy can cancel it
						// mid-build.
						playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if(playlistBuilder != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.title = sourcePlaylist.title;
							builder.subtitle = sourcePlaylist.subtitle;
							builder.description = sourcePlaylist.description;
							builder.imageUrl = sourcePlaylist.imageUrl;
							// Build the expanded playlist from the resource arrays.
							playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
						else playlist = null;
					}
					else playlist = null;
				}
				else playlist = null;
				if(status == PlaylistStatus.CANCELLED_EXPANDING)
				{
					// Already reported before building.
					return;
				}
				// Catches a cancel that arrived while the builder was running.
				if(this.playlistBuilder != null && this.playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and lastPlaylist get the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// The save runs right away on the same worker thread, and its SAVING then
					// SAVED or ERROR_SAVING replaces EXPANDED.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// lastPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
	 * worker is still busy. The intent still goes to super, so it is queued and later reaches
	 * onHandleIntent as a no-op. The cancelled flag is never cleared in this instance.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Callbacks.

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Updating lastPlaylist here makes the loaded playlist the source for later expand and
		// save requests.
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set first, so broadcasts sent after this carry the new status. commit writes
	 * synchronously, so readStatus sees the change at once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String attributeName, PlaylistStatus attributeValue)
	{
		String	PLAYLISTMANAGER_PREFERENCES_FILE = "com.MiviVan.Audio217775.PlaylistManager";
		SharedPreferences ps = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(ps != null)
		{
			SharedPreferences.Editor ed = ps.edit();
			if(ed != null)
			{
				ed.putString(attributeName, attributeValue.name());
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistNotLoaded
		(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the source, so a later expand or save works on the expanded playlist.
		lastPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
