/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the latest
 * playlist in a static field, and reports each outcome through local broadcasts. Each step sets a
 * PlaylistStatus that is held in memory and also committed to shared preferences, so other
 * components can poll it through the static getStatus helpers. Load reads a file through
 * PlaylistLoader and can reject it as stale by age. Expand appends tracks from resource string
 * arrays to the current playlist through PlaylistBuilder and may then save it. Save writes the
 * current playlist. Cancel is handled in onStartCommand, which flags the loader and builder and
 * stops the service.
 */
package com.MiviVan;

import static com.MiviVan.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MiviVan.Playlist.PlaylistBuilder;
import com.MiviVan.Playlist.PlaylistLoader;
import com.MiviVan.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio216815_PlaylistManager extends IntentService {

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Preferences file that holds the status, stored under the STATUS key as the enum constant's
	 * name.
	 */
	private static final String STORED_PREFS_NAME = "com.MiviVan.Audio216815.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.MiviVan.Audio216815.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.MiviVan.Audio216815.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.MiviVan.Audio216815.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.MiviVan.Audio216815.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED =
			"com.MiviVan.Audio216815.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.MiviVan.Audio216815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.MiviVan.Audio216815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.MiviVan.Audio216815.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.MiviVan.Audio216815.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
			"com.MiviVan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.MiviVan.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because the worker thread writes them, while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Once set by a cancel request, this stays true for the rest of this service instance, so
	 * later queued load or expand intents in the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives service instances. Load, expand and setCurrentPlaylist write it;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the stored status. broadcastError reads it for EXTRA_STATUS, so callers
	 * must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	public Audio216815_PlaylistManager() {
		super("Audio216815_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its age, overriding the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio216815_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/* Loads a playlist from the given file. If the maximum age is positive
	 * and the file is older than that, the playlist is not read. */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading starts, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status stays LOADING
				// and null is returned. onHandleIntent then reports cancellation or not-loaded.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long millisecondsOld = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the file is marked STALE and not read. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if (maxAgeInMilliseconds > 0 && (millisecondsOld < 0 ||
							millisecondsOld > maxAgeInMilliseconds)) {
						setStatus(STALE);
					} else {
						playlist = loader.read(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.MiviVan.Audio216815.PlaylistManager.";
	}

	/* Returns the stored playlist status. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(
				Audio216815_PlaylistManager.STORED_PREFS_NAME, 0);
		if (playlistPrefs != null && playlistPrefs.contains(STATUS)) {
			String stateString = playlistPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			// Mode 0 is MODE_PRIVATE. valueOf throws IllegalArgumentException if the stored string
			// is not the name of a PlaylistStatus constant.
			statusResult = PlaylistStatus.valueOf(stateString);
		}
		return statusResult;
	}

	/* Saves the given playlist with the given name. */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		// A null playlist or a null or empty name skips writing, sets ERROR_SAVING and sends an
		// error broadcast carrying whatever name was given.
		if (playlist != null && saveFilename != null &&
				!"".equals(saveFilename)) {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, saveFilename);
					setStatus(SAVED);
					broadcastPlaylistSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String saveFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Every change is committed synchronously, so other components reading through getStatus see
	 * it at once. The commit blocks the calling thread on the disk write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String statusType, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(
				Audio216815_PlaylistManager.STORED_PREFS_NAME, 0);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor =
					playlistPrefs.edit();
			if (playlistPrefsEditor != null) {
				playlistPrefsEditor.putString(statusType, status.name());
				playlistPrefsEditor.commit();
			}
		}
	}

	/* Returns true if the playlist is in expanding state. */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	/* Returns true if the playlist is being loaded or expanded. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	/* Returns true if the playlist is being saved or expanded. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* If the loading of the playlist has started and has not been
		 * finished, cancel it. */
		if (status != PlaylistStatus.SAVING){
			if (loader != null &&
					(loader.isLoading() || loader.isSaving())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		/* If the expanding of the playlist has started and has not been
		 * finished, cancel it. */
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so even an empty name passes
				// through LOADING.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist read just before a cancel is
					// not published.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed or was cancelled without throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else { 	/* If the filename is empty store and broadcast
							the error status. */
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist builder = currentPlaylist;
				if (builder != null) {
					String playlistId = builder.id;
					Playlist playlist = null;
					// Callers must supply all four resource ids. They default to 0 and are passed
					// straight to getStringArray below.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Because "".equals(null) is false, a null filename with the flag set still
					// counts as true. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, builder.id);
					} else if (builder != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(builder.id,
									builder.name);
							if (expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions =
										resources.getStringArray(
												descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(
												trackTypesResId);
								// The current playlist's tracks are copied in first, so addTracks
								// appends the resource tracks after them.
								expander.files = builder.files;
								expander.titles = builder.titles;
								expander.descriptions = builder.descriptions;
								expander.trackTypes = builder.trackTypes;
								playlist =
									expander.addTracks(files, titles,
											descriptions, trackTypes)
											.build();
							}
						}
					}
					// CANCELLED_EXPANDING can only have been set by the cancelled check above,
					// which already broadcast, so a second error is not sent.
					if (status == CANCELLED_EXPANDING) {
						// Already reported before building.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService is told about the expanded playlist before receivers get
						// the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast. savePlaylist then moves the
						// status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or name.
				setStatus(SAVING);
				Playlist playlist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Do nothing, let onStartCommand take care of the cancelling */
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the queued
			// work, so it can reach a load or expand already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels again. The intent is
				// still passed to super, so it is queued and later reaches onHandleIntent, which
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Either extra is added only when non-null, so receivers must handle intents carrying just the
	 * status.
	 */
	private void broadcastError(String saveFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (saveFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, saveFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
