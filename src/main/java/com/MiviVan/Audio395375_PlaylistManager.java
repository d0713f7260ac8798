/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. Each step also writes a PlaylistStatus name to private
 * SharedPreferences, so other components can poll progress through readStatus and the is… helpers.
 * LOAD reads a file through PlaylistLoader, checks its age and, once broadcast, stores the result
 * in the static currentPlaylist. EXPAND and SAVE both work from currentPlaylist, so a load or
 * setCurrentPlaylist must come first. CANCEL intents are caught in onStartCommand on the main
 * thread and set flags that the worker checks after loading or building.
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

public class Audio395375_PlaylistManager extends IntentService {
	/**
	 * Static field initializers below call this, so actions and broadcasts share one prefix.
	 */
	public static String getActionPrefix()
		{ return "com.MiviVan.Audio395375.PlaylistManager."; }

	private static final
	String ACTION_PREFIX = getActionPrefix();

	/**
	 * Names the preferences file whose one key, "STATUS", is written by setStatus and read by
	 * readStatus.
	 */
	private static final
	String PREFS_NAME = "com.MiviVan.Audio395375.PlaylistManager";

	private static final String
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String
	BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	private static final String
	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String
	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String
	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String
	EXTRA_PREFIX = "com.MiviVan.PlaylistManager.extra.";

	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
	 */
	public static final String
	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The filename is read by the LOAD, EXPAND and SAVE actions and echoed on broadcasts; the
	 * playlist id goes on loaded, expanded and some error broadcasts.
	 */
	public static final String
	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Age limit in milliseconds; zero or negative turns the age check off.
	 */
	private static final String
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * This id and the three below name string-array resources passed to PlaylistBuilder.addTracks;
	 * each defaults to 0 when absent.
	 */
	private static final String
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private
	LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile
	PlaylistLoader loader;

	private volatile
	PlaylistBuilder expander;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker.
	 */
	private volatile
	boolean cancelled;

	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static
	Playlist currentPlaylist;

	public
	Audio395375_PlaylistManager()
		{ super("Audio395375_PlaylistManager"); }

	/**
	 * Puts a max age of 0, so the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent r = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio395375_PlaylistManager.class);
		r.putExtra(EXTRA_FILENAME, filename);
		r.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return r;
	}

	/**
	 * commit() writes synchronously, so the new value is visible to readStatus as soon as this
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		final
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
		{
			final
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and its stored copy in step; the broadcast methods read the field, so call
	 * this before them.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone while status is SAVING; any other load or save is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING
		&&	loader != null
		&&	(loader.isLoading()
				||	loader.isSaving()))
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		if (expander != null
		&&	(expander.isPending()
				||	expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
				final
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
				// A missing or empty name is reported as ERROR_LOADING without touching the
				// loader.
				if (filename == null
				||	"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading returns, so this overrides a FRESH status already set by
				// loadPlaylist with CANCELLED_LOADING.
				if (cancelled
				||	(loader != null
					&&	loader.isCancelled())
				||	(expander != null
					&&	expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means loadPlaylist did not read the file, and the not-loaded
				// broadcast carries whatever status it left.
				if (playlist != null)
					broadcastPlaylistLoaded(
						filename,
						playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist, expansion fails with ERROR_EXPANDING and an error
				// broadcast carrying no ids.
				final
				Playlist playlistSource = currentPlaylist;
				if (playlistSource != null)
				{
					final
					String id = playlistSource.id;
					final
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
					final
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
					final
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
					final
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(filename) == false
						&&	intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSource.id);
					}
					else
					{
						if (playlistSource != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Stored in the field so that onStartCommand can cancel it while
								// addTracks runs.
								expander = new PlaylistBuilder(
									playlistSource.id,
									playlistSource.name);
								if (expander != null)
								{
									// A missing id extra leaves 0, for which
									// Resources.getStringArray throws Resources.NotFoundException,
									// and nothing here catches it.
									final
									String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypes = res.getStringArray(trackTypesResId);
									expander.author = playlistSource.author;
									expander.version = playlistSource.version;
									expander.description = playlistSource.description;
									expander.options = playlistSource.options;
									playlist = expander
										.addTracks(
											files,
											titles,
											descriptions,
											trackTypes)
										.build();
								}
							}
						}
					}
					// This status is only possible here when the cancelled branch above has
					// already broadcast the error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					else if (expander != null
					&&	(expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the result before listeners do;
						// broadcastPlaylistExpanded then makes the new playlist current, replacing
						// the source.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (save)
							savePlaylist(
								playlist,
								filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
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
				// Saves whatever is current; a null playlist or filename ends as ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or builder
	 * while onHandleIntent is still busy with earlier work. The intent is still passed to super
	 * and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				Audio395375_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final
				long now = System.currentTimeMillis();
				loader.load(
					this,
					filename);
				if (!(loader.isCancelled()
					||	loader.hasFailed()))
				{
					// With a one-day limit, a timestamp one hour old gives an age of 3,600,000 ms
					// and FRESH. A timestamp in the future gives a negative age and STALE unless
					// the limit is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0
					||	age >= 0 && age <= maxAgeMillisecs)
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
		&&	filename != null
		&&	"".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and CANCEL act on this save.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Success returns here; every other path falls through to ERROR_SAVING.
				return;
			}
			catch (IOException e)
				{ e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			final
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Loading becomes visible to EXPAND and SAVE only through this assignment.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		final
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_FILENAME,
			filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_STATUS,
			status.name());
		if (filename != null)
			intent.putExtra(
				EXTRA_FILENAME,
				filename);
		if (playlistId != null)
			intent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Works from any context because it reads only preferences; an unset key gives UNKNOWN, and a
	 * stored string that names no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		final
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME,
			ContextWrapper.MODE_PRIVATE);
		return
			prefs == null ? defaultValue
			: !prefs.contains("STATUS") ? defaultValue
			: PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
		{ return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers supply the source for EXPAND and SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist value)
		{ currentPlaylist = value; }

	static Playlist getCurrentPlaylist()
		{ return currentPlaylist; }
}
