/*
 * Queued load, expand and save requests run one at a time on the IntentService worker thread. Each
 * outcome goes out as a local broadcast and is recorded as a PlaylistStatus name in shared
 * preferences, which the static is* helpers read back. A load goes through
 * Playlist.PlaylistLoader. An expand rebuilds the in-memory playlist with Playlist.PlaylistBuilder
 * from four string-array resources and may save the result afterwards. Cancel requests skip the
 * queue in onStartCommand, so they can mark the loader or builder that is running on the worker
 * thread.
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

// Runs in background, loading, expanding and saving playlists
//
// Pass Intent (see createLoadIntent() and the actions below) to startService() to invoke
//
// The last loaded or expanded playlist is kept in memory, use getLoadedPlaylist() to access it
// (getStatus() returns the last status saved to shared preferences)
//
// Broadcasts intents: 
//		ACTION_PLAYLIST_LOADED (FILENAME_EXTRA, PLAYLIST_ID_EXTRA)
//		ACTION_PLAYLIST_NOT_LOADED (FILENAME_EXTRA, STATUS_EXTRA)
//		ACTION_PLAYLIST_SAVED (FILENAME_EXTRA)
//		ACTION_PLAYLIST_EXPANDED (PLAYLIST_ID_EXTRA)
//		ACTION_ERROR (FILENAME_EXTRA, PLAYLIST_ID_EXTRA, STATUS_EXTRA)
//
public class Audio391188_PlaylistManager extends IntentService {
	// Implicit/explicit Intent extra items
	public static final String PLAYLIST_ID_EXTRA = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILENAME_EXTRA = "com.MiviVan.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent uses a default of one day; a value of zero or less
	 * turns the age check in loadPlaylist off.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
	public static final String FILES_RES_ID_EXTRA = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID"; // int
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
	public static final String TITLES_RES_ID_EXTRA = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID"; // int
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	public static final String STATUS_EXTRA = "com.MiviVan.PlaylistManager.extra.STATUS";

	// Actions (to be paired with intent extra data)
	public static final String ACTION_LOAD = "com.MiviVan.Audio391188.PlaylistManager.action.LOAD"; // File
	/**
	 * Expands the static loadedPlaylist, so a LOAD must have succeeded first in this process.
	 */
	public static final String ACTION_EXPAND = "com.MiviVan.Audio391188.PlaylistManager.action.EXPAND"; // EXPAND intent's extras
	public static final String ACTION_SAVE = "com.MiviVan.Audio391188.PlaylistManager.action.SAVE"; // File
	public static final String ACTION_CANCEL = "com.MiviVan.Audio391188.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String ACTION_PLAYLIST_LOADED = "com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.MiviVan.Audio391188.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status is written here by setStatus and read back by getStatus, so other components can
	 * see progress without binding to the service.
	 */
	public static final String SHARED_PREFS_NAME = "com.MiviVan.Audio391188.PlaylistManager";
	public static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the static accessors and every service instance share it; it is replaced when a
	 * load or an expand broadcast succeeds.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Current load or save operation */
	private volatile Playlist.PlaylistLoader fileOperation;
	/** Current expand operation */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread; no shown code clears
	 * it for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio391188_PlaylistManager() {
		super("Audio391188_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/** Components can use intent to interact */
	static Intent createLoadIntent(Context appContext, String actionFileName) {
		Intent result = new Intent(ACTION_LOAD, null, appContext, Audio391188_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, actionFileName);
		// A zero max age disables the staleness check, so a file of any age is accepted.
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return result;
	}
	
	/** Reads the last status saved to shared preferences */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(SHARED_PREFS_STATUS_KEY))) {
			// The name is stored by saveStatusPref; a stored name that is no longer a
			// PlaylistStatus constant would make valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPackagePrefix() {
		// Matches the prefix of the ACTION_* and broadcast constants, but not the *_EXTRA keys,
		// which lack the Audio391188 segment.
		return "com.MiviVan.Audio391188.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist Playlist) {
		loadedPlaylist = Playlist;
	}
	
	private void setStatus(PlaylistStatus NewStatus) {
		// note this method and getStatus() share Shared Prefs state
		status = NewStatus;
		saveStatusPref(SHARED_PREFS_STATUS_KEY, NewStatus);
	}

	private void saveStatusPref(String prefname, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(prefname, value.name()); // saves as String name, not ordinal()
				// commit() writes synchronously, so a status is stored before the broadcast that
				// follows it is sent.
				settingsEditor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/** Causes cancellation but not cancelled status */
	@Override
	public void onDestroy() {
		// A save that is running is left to finish, while a load is cancelled; the builder is
		// cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if ((fileOperation != null) && (fileOperation.isLoading() || fileOperation.isSaving())) {
				fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
				// ago is rejected as STALE.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L);
				
				Playlist Playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					Playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading, so a playlist that finished loading just
				// as a cancel arrived is still dropped.
				if (cancelled || (fileOperation != null) && fileOperation.isCancelled() || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (Playlist != null) {
					broadcastPlaylistLoaded(Playlist, filename);
				} else {
					// A null result after loadPlaylist leaves STALE, NOT_FOUND or ERROR_LOADING in
					// status, and this broadcast passes it on as the reason.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED); // more specific error
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist retrievedPlaylist = loadedPlaylist;
				if (retrievedPlaylist != null) {
					final String playlistId = retrievedPlaylist.id;
					// The resource IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; if saving was requested, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean saveWhenFinished = (!"".equals(filename)) 
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist surrogate = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, retrievedPlaylist.id);
					} else if (retrievedPlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(retrievedPlaylist.id, retrievedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] trackInfos = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.title = retrievedPlaylist.title;
								expander.description = retrievedPlaylist.description;
								expander.imageUrl = retrievedPlaylist.imageUrl;
								expander.author = retrievedPlaylist.author;

								surrogate = expander.addTracks(files, titles, trackInfos, trackTypes).build();
							}
						}
					}
					
					// A cancel seen before building has already been broadcast, so returning here
					// avoids a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
						return;
					}
					// Catches a cancel from onStartCommand that arrived while the builder was
					// adding tracks.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (surrogate != null) {
						// The order matters: AudioService is told first, then the broadcast swaps
						// loadedPlaylist for the expanded copy, and only then can a save change
						// the status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist. The broadcast below then
						// replaces loadedPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(surrogate);
						
						if (surrogate != null)
							broadcastPlaylistExpanded(surrogate);
						if (saveWhenFinished) {
							savePlaylist(surrogate, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null loadedPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand()
			}
		}

	}

	/** Called by the system every time a client calls startService(). Paired with onDestroy() and stopSelf() */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches an operation that onHandleIntent is still running; once the cancel is
			// handled, its intent is a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileOperation != null) {
					fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent; a CANCEL intent is queued too and
		// does nothing there.
		final int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stored in the shared field before loading so that onDestroy and onStartCommand can mark
		// this loader cancelled while it runs.
		fileOperation = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (fileOperation != null) {
			try {
				long now = System.currentTimeMillis();
				fileOperation.load(this, filename);

				// A cancelled or failed load that throws no exception leaves the result null and
				// the status unchanged.
				if (!fileOperation.isCancelled() && !fileOperation.hasFailed()) {
					if (maxAgeMilliseconds > 0) {
						long filesAge = now - fileOperation.timestamp;
						// A negative age means the timestamp lies in the future, and that is
						// treated as stale as well.
						if ((filesAge < 0) || (filesAge > maxAgeMilliseconds)) {
							setStatus(PlaylistStatus.STALE);
							// Returning null here makes onHandleIntent send PLAYLIST_NOT_LOADED
							// with status STALE.
							return result; // abort loading and expansion
						}
					}
					result = fileOperation.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the load and stores
					// the playlist in loadedPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in the shared field, so a cancel now targets this save.
			fileOperation = new Playlist.PlaylistLoader(playlist);
			if (fileOperation == null) {
				return;
			}
			try {
				fileOperation.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Success returns early; every failure, including invalid arguments, falls through
				// to the single ERROR_SAVING report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistExpanded(Playlist surrogate) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (surrogate != null) {
			// loadedPlaylist is updated before sending, so receivers that call getLoadedPlaylist
			// see the expanded playlist.
			loadedPlaylist = surrogate;
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, surrogate.id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (loadedPlaylist != null) {
			// The parameter shadows the static field, so the class name is needed to assign the
			// field.
			Audio391188_PlaylistManager.loadedPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers call setStatus before this to report the
		// right reason.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null) 
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
