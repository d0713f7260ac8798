/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step sets a status that is kept in a
 * volatile field and also written to private shared preferences under the key "STATUS", so the
 * static isX helpers can read it from any context. Loading reads a file through a PlaylistLoader
 * and stores the result in the static currentPlaylist. Expanding builds a new playlist from that
 * current playlist plus four resource string arrays, replaces currentPlaylist with it and may save
 * it. Cancel intents are acted on in onStartCommand before the queue reaches them, and expand and
 * save both depend on an earlier load or setCurrentPlaylist.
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
 * Playlist manager.
 * Handles loading, expanding and saving playlists; uses background threads.
 */
public class Audio217835_PlaylistManager extends IntentService
{
	// Intent actions:
	private static final String
	Action_Prefix = "com.MiviVan.Audio217835.PlaylistManager.",
	Action_Load    = Action_Prefix + "action.LOAD",
	Action_Expand  = Action_Prefix + "action.EXPAND",
	Action_Save    = Action_Prefix + "action.SAVE",
	Action_Cancel  = Action_Prefix + "action.CANCEL";

	// Extras for actions:
	public static final String
	Extra_Prefix             = "com.MiviVan.PlaylistManager.extra.",

	Extra_Filename           = Extra_Prefix + "FILENAME", // load or save

	Extra_FilesResId         = Extra_Prefix + "FILES_RES_ID",
	Extra_TitlesResId        = Extra_Prefix + "TITLES_RES_ID",
	Extra_DescriptionsResId  = Extra_Prefix + "DESCRIPTIONS_RES_ID",
	Extra_TrackTypesResId    = Extra_Prefix + "TRACK_TYPES_RES_ID",

	Extra_SaveAfterExpanding = Extra_Prefix + "SAVE_AFTER_EXPANDING",

	Extra_MaxAgeMillisecs    = Extra_Prefix + "MAX_AGE_MILLISECS",

	// broadcasts
	Extra_Status             = Extra_Prefix + "STATUS",
	Extra_PlaylistId         = Extra_Prefix + "PLAYLIST_ID";

	// Playlist status broadcast actions:
	private static final String
	Broadcast_Prefix          = Action_Prefix + "broadcast.",

	Broadcast_PlaylistLoaded  = Broadcast_Prefix + "PLAYLIST_LOADED",
	Broadcast_PlaylistNotLoaded = Broadcast_Prefix + "PLAYLIST_NOT_LOADED",
	Broadcast_PlaylistExpanded= Broadcast_Prefix + "PLAYLIST_EXPANDED",
	Broadcast_PlaylistSaved   = Broadcast_Prefix + "PLAYLIST_SAVED",
	Broadcast_Error           = Broadcast_Prefix + "ERROR";

	// broadcasts and intents
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// current playlist
	private static Playlist currentPlaylist;

	// current expander
	private volatile Playlist.PlaylistBuilder expander;

	// current loader
	private volatile Playlist.PlaylistLoader loader;

	// playlist manager status
	// setStatus(value) both sets and saves (to persist)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// is cancelled?
	// set when a cancel request arrives; checked by load/expand
	private volatile boolean cancelled;

	/**
	 * The name passed to super is the name of the worker thread that runs onHandleIntent.
	 */
	public Audio217835_PlaylistManager()
	{
		super("Audio217835_PlaylistManager");
	}

	/**
	 * Create intent for reloading a playlist
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		// This is an explicit intent aimed at this service.
		final Intent intent = new Intent(Action_Load, null, context,
				Audio217835_PlaylistManager.class);
		intent.putExtra(Extra_Filename, filename);
		// A max age of 0 turns off the freshness check, because loadPlaylist only compares ages
		// when maxAgeMillisecs > 0.
		intent.putExtra(Extra_MaxAgeMillisecs, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file is
	 * fresh enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// load playlist
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
			try
			{
				// The clock is read before loading, so the time the load takes does not count
				// toward the file's age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
				{}
				else
				{
					// For example, a file one hour old with the one-day default gives 3,600,000 ≤
					// 86,400,000, so it is read. A negative age, meaning a timestamp in the
					// future, is treated as stale.
					final long fileAgeMillisecs =
							nowMillisecs - loader.timestamp;
					if(maxAgeMillisecs > 0 &&
							(fileAgeMillisecs < 0 ||
							fileAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService is notified here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(final FileNotFoundException e)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/** Read status; should use 'isX' methods instead when possible. */
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		// Uses the same preferences name and "STATUS" key that saveStatus writes. UNKNOWN is
		// returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				cw.getSharedPreferences(Action_Prefix, MODE_PRIVATE); 
		if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result =
			PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix()
	{
		return Action_Prefix;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio217835_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast, and so does an IOException. Only a successful save returns early.
	 */
	private void savePlaylist(final Playlist playlistToSave,
			final String filename)
	{
		// don't save empty playlist
		if(playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or onDestroy acts on this save.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError reads it for the status extra. The value
	 * is also persisted so that readStatus in other components sees it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcast_PlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra_Filename, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(
				Action_Prefix, MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename,final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcast_Error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra_Status, status.name());
		if(filename != null)
			broadcastIntent.putExtra(Extra_Filename, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(Extra_PlaylistId, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw)
	{
		// Reads the persisted value rather than the instance field, so it works without a
		// reference to the running service.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		// The broadcast helpers use broadcastManager, so they rely on onCreate having run first.
		super.onCreate();
		// initialize broadcasts and intents
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running load or save is marked cancelled unless the status is SAVING. A pending or running
	 * expander is also cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// if not saving, cancel loading, expanding
		if
		(
			status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())
		)
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if
		(
				expander != null &&
				(
						expander.isPending() ||
						expander.isRunning()
				)
		)
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * called on background thread
	 * 
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Intents arrive here one at a time, in queue order, on the worker thread.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Action_Load.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra_Filename);
				// If the extra is absent, the default is 86,400,000 ms, which is one day.
				// createLoadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(Extra_MaxAgeMillisecs,
						// default: 1 day
						1l * 24 * 60 * 60 * 1000);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Cancellation is checked before the result. That covers the flag from
					// onStartCommand, the loader's own state and any expander left over from an
					// earlier expand.
					final Playlist foundPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					// if cancelled, or the loader or expander was
					// cancelled, report it
					if
						(
								cancelled
								||
								(
										loader != null &&
										loader.isCancelled()
								)
								||
								(
										this.expander != null &&
										this.expander.isCancelled()
								)
						)
					{
						// must set status before broadcasting it inside error
						// broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// not cancelled
					else
					{
						if(foundPlaylist != null)
						{
							// broadcast result
							if(foundPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Broadcast_PlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = foundPlaylist;

								broadcastIntent.putExtra(Extra_Filename, filename);
								broadcastIntent.putExtra(Extra_PlaylistId,
										foundPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// This broadcast carries the status, so receivers can tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistNotLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Extra_Status,
									status.name());
							broadcastIntent.putExtra(Extra_Filename, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if(Action_Expand.equals(action))
			{
				String savedPlaylistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				// expanding playlist
				if(sourcePlaylist != null)
				{
					savedPlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(
							Extra_FilesResId, 0);
					final int titlesResId = intent.getIntExtra(
							Extra_TitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(
							Extra_DescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(
							Extra_TrackTypesResId, 0);
					final String expFilename =
							intent.getStringExtra(Extra_Filename);
					// A null filename passes this test, because !"".equals(null) is true.
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean doSavePlaylist =
							!"".equals(expFilename) &&
							intent.getBooleanExtra(Extra_SaveAfterExpanding,
									false);
					if(cancelled)
					{
						// must set status before broadcasting it inside
						// error broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								sourcePlaylist.id);
					}
					else if(sourcePlaylist != null)
					{
						final Resources res = getResources();
						if(res != null)
						{
							expander =
									new Playlist.PlaylistBuilder(
											sourcePlaylist.id,
											sourcePlaylist.name);
							if(expander != null)
							{
								// expand sourcePlaylist
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								// Id and name come from the constructor, and the remaining
								// metadata is copied here, so the expanded playlist keeps the
								// source's identity.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.version = sourcePlaylist.version;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions,
												trackTypes)
												.build();
							}
						}
					}

					// Checking the status separates a cancel seen before building, which has
					// already been broadcast, from a cancel that happened during building. This
					// keeps the error from being broadcast twice.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before building.
					}
					// if the expander was cancelled, report it
					else if
						(
								(
										expander != null &&
										expander.isCancelled()
								)
						)
					{
						// must set status before broadcasting it inside
						// error broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								savedPlaylistId);
					}
					// not cancelled
					else
					{
						// On success, AudioService is notified before the PLAYLIST_EXPANDED
						// broadcast.
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, savedPlaylistId);
						}
						if(expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, and the optional
							// save runs afterwards, so both receivers and the save see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Extra_PlaylistId,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(expandedPlaylist != null && doSavePlaylist)
							savePlaylist(expandedPlaylist,
									expFilename);
					}
				}
				else
				{
					// With no current playlist there is no filename or id to report, so both are
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Action_Save.equals(action))
			{
				// savePlaylist sets SAVING again itself, and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(Extra_Filename));
			}
			else if(Action_Cancel.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents
	 * are processed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// This runs on the main thread while onHandleIntent may be working on the worker thread.
		// That is why cancelled, loader and expander are volatile.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Action_Cancel.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// The intent is still passed to super afterwards, so the cancel is also queued,
				// and onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
