/*
 * Runs as a background intent service that loads a playlist from a file, expands the loaded
 * playlist with tracks taken from string-array resources, and saves a playlist to a file, one
 * queued intent at a time on a worker thread. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so static checks can read the progress without a service instance.
 * Results go out as local broadcasts carrying a filename, playlist id or status name. The latest
 * loaded or expanded playlist is kept in a static field. Cancel intents are caught in
 * onStartCommand, so they can flag the loader and builder while a job is still running.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MiviVan.Playlist.PlaylistBuilder;
import com.MiviVan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217858_PlaylistManager extends IntentService
{
	private static final String PACKAGE = "com.MiviVan.Audio217858.PlaylistManager";
	// Extras use a prefix without the "Audio217858" part
	private static final String EXTRA_PACKAGE = "com.MiviVan.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	public static final String ACTION_LOADED = PACKAGE +".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = PACKAGE +".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED = PACKAGE +".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED = PACKAGE +".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PACKAGE +".broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PACKAGE +".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE +".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE +".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE +".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE +".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE +".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE +".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE +".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE +".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is kept in a preferences file named after the action prefix, so readStatus and
	 * saveStatus share one store.
	 */
	private static final String PREFS_NAME = PACKAGE;
	private static final String KEY_STATUS = "STATUS";

	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are written on the IntentService worker thread but read in onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance within the process; broadcastLoaded and
	 * broadcastExpanded set it, and the expand and save actions read it.
	 */
	private static Playlist loadedPlaylist;

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end in a save when requested.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public Audio217858_PlaylistManager()
	{
		super("Audio217858_PlaylistManager");
		status = DEFAULT_STATUS;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = DEFAULT_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				String statusString = prefs.getString(KEY_STATUS, DEFAULT_STATUS.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is left running, so destroying the service does not cancel a
		// file write; the builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			boolean cancel = playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving());
			if (cancel)
			{
				playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		boolean cancel = playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending());
		if (cancel)
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist;
			String filename;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file up to 86,400,000 ms (24 hours) old counts as fresh.
				long msMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, msMaxAge);
					// Cancellation outranks the result, so a playlist read just before a cancel is
					// reported as an error rather than as loaded.
					boolean cancel = cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
					if (cancel)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null playlist with no cancel leaves whatever status loadPlaylist set
						// (STALE, NOT_FOUND, ERROR_LOADING), or LOADING when the loader failed
						// without throwing; the not-loaded broadcast carries that status name.
						broadcastNotLoaded(filename);
					}
					else
					{
						broadcastLoaded(playlist, filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getLoadedPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;
					// All four resource ids must be supplied: the default 0 is not a valid
					// resource id, so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a missing (null) filename with
					// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;
					Playlist expanded = null;
					// A cancel received before building sets CANCELLED_EXPANDING here, and the
					// status check below skips a second error broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ((resources = getResources()) != null)
					{
						playlistExpander = new PlaylistBuilder(playlistId, playlist.name);
						if (playlistExpander != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							PlaylistBuilder builder = playlistExpander;
							builder.url = playlist.url;
							builder.source = playlist.source;
							builder.directory = playlist.directory;
							builder.timestamp = playlist.timestamp;
							// The builder copies url, source, directory and timestamp from the
							// loaded playlist, so the expanded playlist keeps its origin; the four
							// arrays are passed as parallel per-track lists.
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Catches a cancel that arrived while the builder was running.
					boolean cancel = playlistExpander != null && playlistExpander.isCancelled();
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (cancel)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null)
					{
						// Reached when getResources returned null, so nothing was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and receivers of the broadcast get the expanded playlist,
						// which also becomes the loaded playlist.
						AudioService.onPlaylistExpanded(expanded);
						// broadcastExpanded also replaces the static loaded playlist before
						// sending, so later save intents write the expanded version.
						broadcastExpanded(expanded);
						if (saveAfterExpand)
						{
							// Saving follows the expanded broadcast, so receivers get EXPANDED
							// first and then SAVED or ERROR.
							savePlaylist(expanded, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held statically; a null playlist or a
				// missing filename produces ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel acts at once instead of
		// waiting behind the current job. The flag is never reset, so any later expand handled by
		// this instance reports CANCELLED_EXPANDING. The cancel intent is still queued, and
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Freshness example: with maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000,
	 * so the file is read. A timestamp in the future gives a negative age, which is stale unless
	 * maxAge is 0 or less, since that accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long timestamp = playlistFile.timestamp;
					long age = now - timestamp;
					boolean fresh = maxAge <= 0;
					if (age >= 0 && age <= maxAge)
					{
						fresh = true;
					}
					if (fresh)
					{
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about fresh playlists only; stale or failed loads
						// return null.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must handle either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Reports ERROR_SAVING without touching the loader when there is no playlist or no usable
		// filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader reference, so a cancel or destroy during the save targets the
			// writer.
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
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

	/**
	 * Passes a max age of 0, which makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio217858_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Actions and the preferences file use this prefix; extras use the shorter EXTRA_PACKAGE
	 * prefix instead.
	 */
	public static String getPackagePrefix()
	{
		return PACKAGE + ".";
	}
}
