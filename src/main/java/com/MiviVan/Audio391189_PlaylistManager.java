/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist with
 * PlaylistLoader and rejects it when it is too old, an EXPAND intent rebuilds the loaded playlist
 * with tracks from four string-array resources through PlaylistBuilder, and a SAVE intent writes
 * it to a file. The current playlist lives in the static sharedPlaylist, so EXPAND and SAVE depend
 * on an earlier LOAD or EXPAND, or on setSharedPlaylist. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, which the static readStatus helpers read from other
 * components, and outcomes go out as local broadcasts. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or building.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.MiviVan.Playlist.PlaylistBuilder;
import com.MiviVan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio391189_PlaylistManager extends IntentService {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel the loader and expander on the
	 * main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance, so once it is set, any later
	 * LOAD, or EXPAND with a shared playlist, handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Last status set through setStatus; its name is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts, so it has to be updated before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;

	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String 	
		LOAD_ACTION 								= getPrefix() + "action.LOAD",
		EXPAND_ACTION 							= getPrefix() + "action.EXPAND",
		SAVE_ACTION 								= getPrefix() + "action.SAVE",
		CANCEL_ACTION 							= getPrefix() + "action.CANCEL",
		EXTRA_FILENAME 							= "com.MiviVan.PlaylistManager.extra.FILENAME",
		PLAYLIST_LOADED_FOR_PLAYBACK 	= getPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_SAVED 									= getPrefix() + "broadcast.PLAYLIST_SAVED",
		PLAYLIST_EXPANDED 							= getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		ERROR_BROADCAST 								= getPrefix() + "broadcast.ERROR",
		EXTRA_MAX_AGE_MILLISECS 				= "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS 										= "com.MiviVan.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID 							= "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID 							= "com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID 						= "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID 			= "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID 				= "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING 			= "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public Audio391189_PlaylistManager() {
		super("Audio391189_PlaylistManager");
	}

	///////////////////////////////////////////////////////////////////////////
	// Static methods
	///////////////////////////////////////////////////////////////////////////

	public static String getPrefix() {
		// Shared prefix of every action and broadcast name; with its trailing dot removed it also
		// names the preferences file that holds the status, e.g.
		// com.MiviVan.Audio391189.PlaylistManager.
		return "com.MiviVan.Audio391189.PlaylistManager.";
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist value) {
		sharedPlaylist = value;
	}

	/**
	 * Reads the status last written by writeStatusPref from the same preferences file, falling
	 * back to UNKNOWN when no status was ever stored. Stored values are enum names, so valueOf
	 * maps them back; a string that names no constant would make it throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here because an expansion may end by saving the expanded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	///////////////////////////////////////////////////////////////////////////
	// Audio391189_PlaylistManager destructor
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, since status is SAVING during it; a load is marked
		// cancelled so onHandleIntent reports CANCELLED_LOADING once the loader returns.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancelling a running or pending build lets the EXPAND branch report CANCELLED_EXPANDING.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////
	// Audio391189_PlaylistManager methods
	///////////////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(LOAD_ACTION, null, context, Audio391189_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist, which only runs for positive
		// values, so the saved playlist is used however old it is; a LOAD intent without this
		// extra gets one day instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent; these broadcasts
		// reach only receivers in this process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			Playlist loadedPlaylist;

			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Written to preferences before any work, so readStatus callers see LOADING while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String resourceFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Null and empty names both fail; for a null name the error broadcast carries no
				// filename extra.
				if (resourceFilename == null || "".equals(resourceFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(resourceFilename, null);
				}
				else {

					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null
					// unless the playlist was fresh.
					loadedPlaylist = loadPlaylist(resourceFilename, maxAgeMilliseconds);

					// Cancellation is checked only after the load returns. An expander left
					// cancelled by an earlier EXPAND on this instance also makes this load report
					// CANCELLED_LOADING.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))

					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(resourceFilename, null);
					}
					else {
						if (loadedPlaylist != null) {
							// done loading playlist
							if (loadedPlaylist != null) {
								Intent loadedPlaylistIntent = new Intent();
								loadedPlaylistIntent.setAction(PLAYLIST_LOADED_FOR_PLAYBACK);
								loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getSharedPlaylist gets this playlist.
								sharedPlaylist = loadedPlaylist;
								loadedPlaylistIntent.putExtra(EXTRA_FILENAME, resourceFilename);
								loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedPlaylistIntent);
							}
						}
						else { // loaded playlist is null
							// EXTRA_STATUS gives the reason: STALE when the timestamp is outside
							// the max age, NOT_FOUND or ERROR_LOADING after an exception, or still
							// LOADING when the loader reported failure without throwing.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, resourceFilename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist from an earlier LOAD or EXPAND; this error broadcast
				// carries neither a filename nor an id.
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else {
					// Kept so the later error broadcasts name the playlist that was being
					// expanded.
					final String playlistId = sharedPlaylist.id;
					// All four must name string-array resources: the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for an id
					// it can't find.
					final int
									filesResId 							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
									titlesResId 						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
									descrResId 							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
									trackTypesResId 				= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist
						expandedPlaylist 						= null;

					final String playlistDestinationFilename 	= intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the name isn't empty. A null name passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterLoading 				= (!("".equals(playlistDestinationFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 

					// A cancel that arrived before this point skips the build; the check further
					// down then sees CANCELLED_EXPANDING and sends nothing more.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sharedPlaylist.id);
					}
					else if (sharedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts from the shared playlist's id and name and copies
							// its source file, description, title and track type, so only the
							// tracks come from the resources.
							playlistExpander = new PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] desc = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.sourceFile = sharedPlaylist.sourceFile;
								playlistExpander.description = sharedPlaylist.description;
								playlistExpander.title = sharedPlaylist.title;
								playlistExpander.trackType = sharedPlaylist.trackType;
								expandedPlaylist = playlistExpander
											.addTracks(files, titles, desc, trackTypes)
											.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}

					else {
						if (expandedPlaylist != null) {
							// EXPANDED is recorded before the optional save, which then moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// This call receives the expanded playlist, although sharedPlaylist is
							// only replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent expandedPlaylistIntent = new Intent();
								expandedPlaylistIntent.setAction(PLAYLIST_EXPANDED);
								expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedPlaylistIntent);
							}

							if (saveAfterLoading) {
								savePlaylist(expandedPlaylist, playlistDestinationFilename);
							}
						}
						else {
							// Reached when getResources returned null or build produced no
							// playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds; a null playlist or a missing name ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}

	/**
	 * Each call sends one broadcast: PLAYLIST_SAVED on success, or an error broadcast with
	 * ERROR_SAVING when the playlist or name is missing or save throws IOException.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		boolean saveSuccessful = false;
		if (playList == null || filename == null || "".equals(filename)) {
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so CANCEL can mark it cancelled; onDestroy leaves it alone while
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playList);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is written to preferences before the saved broadcast, which itself
					// carries only the filename.
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					saveSuccessful = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saveSuccessful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored preference in step, so readStatus in other components sees
	 * the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent finishedSavingIntent = new Intent();
		finishedSavingIntent.setAction(PLAYLIST_SAVED);
		finishedSavingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedSavingIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(finishedSavingIntent);
	}

	/**
	 * Reads the status field, so callers set the status first. Filename and id extras are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void sendErrorBroadcast(String filename, String objectId) {
		Intent loadingFailedIntent = new Intent();
		loadingFailedIntent.setAction(ERROR_BROADCAST);
		loadingFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadingFailedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) loadingFailedIntent.putExtra(EXTRA_FILENAME, filename);
		if (objectId != null) loadingFailedIntent.putExtra(EXTRA_PLAYLIST_ID, objectId);
		broadcastManager.sendBroadcast(loadingFailedIntent);
	}

	private void writeStatusPref(String prefName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when it loads without cancellation or failure and its age passes
	 * the check; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent in load doesn't add to the age.
				final long present = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = present - playlistLoader.timestamp;
					// With a max age of one day (86400000 ms), a playlist saved two days ago has
					// age 172800000 and is STALE; a timestamp ahead of the clock gives a negative
					// age and is STALE too. A max age of 0 or less skips the check.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
}
