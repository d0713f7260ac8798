/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * action of each incoming intent, and reports each outcome as a local broadcast whose action
 * starts with getActionPrefix(). Every step records a PlaylistStatus both in the status field and
 * in private SharedPreferences, so static helpers can check progress without a service instance.
 * The last loaded or expanded playlist lives in a static field, and expand and save work only on
 * it, so a load or setCurrentPlaylist call must come first. A cancel intent is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the current loader and builder.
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

public class Audio391191_PlaylistManager extends IntentService {

	/**
	 * Also returned by getActionPrefix and put in front of every broadcast action, so receivers
	 * must filter on the joined form, such as MY_PACKAGE_NAME + "broadcast.ERROR".
	 */
	private static final String MY_PACKAGE_NAME = "com.MiviVan.Audio391191.PlaylistManager.";
	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.";
	private static final String ACTION_LOAD = MY_PACKAGE_NAME + "action.LOAD";
	private static final String ACTION_EXPAND = MY_PACKAGE_NAME + "action.EXPAND"; 
	private static final String ACTION_SAVE = MY_PACKAGE_NAME + "action.SAVE";
	private static final String ACTION_CANCEL = MY_PACKAGE_NAME + "action.CANCEL";
	
	/**
	 * Package-private so other classes can read the file name from both the request intents and
	 * the broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * SharedPreferences file holding the last status under STATUS_KEY, read back by the static
	 * helpers.
	 */
	private static final String VOLATILE_STORAGE = "com.MiviVan.Audio391191.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * These are only suffixes; each send joins them to getActionPrefix().
	 */
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onDestroy and onStartCommand can reach the work in
	 * progress and cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent on the main thread and read by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audio391191_PlaylistManager() {
		super("Audio391191_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String inputFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio391191_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inputFile);
		// A max age of 0 makes loadPlaylist skip its age check, so the file is read whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}

	/**
	 * Returns the read playlist, or null when loading is cancelled or fails, the file is stale or
	 * missing, or an IOException occurs; on cancel or failure the status is left as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAgeMillisecs) {
		Playlist pl = null;
		long curTimeMillis;
		OUTPUT:
			if ((fileStore = new Playlist.PlaylistLoader()) != null) {
				try {
					// Taken before loading, so time spent in load does not count toward the file's
					// age.
					curTimeMillis = System.currentTimeMillis();
					fileStore.load(this, inputFile);
					if (fileStore.isCancelled() || fileStore.hasFailed()) break OUTPUT;
					long ageMillisecs = curTimeMillis - fileStore.timestamp;
					// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier
					// is STALE and is not read; a negative age, meaning a timestamp in the future,
					// is stale too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return pl;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; a stored string that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(VOLATILE_STORAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	public static String getActionPrefix() {
		return MY_PACKAGE_NAME;
	}

	/**
	 * Returns a new playlist that keeps the original's id, name, description, version, source and
	 * flags but takes its tracks from four string-array resources. It returns null when the
	 * original is null, and an id of 0, the default for a missing extra, makes getStringArray
	 * throw Resources.NotFoundException.
	 */
	private Playlist expandPlaylist(Playlist original,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) 
	{
		Playlist result = null;
		if (original != null) {
			Resources resources = this.getResources();
			if (resources != null) {
				// Kept in the field so that a cancel intent or onDestroy can stop the builder.
				if ((expander = new Playlist.PlaylistBuilder(
						original.id, original.name)) != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = original.description;
					expander.version = original.version;
					expander.source = original.source;
					expander.flags = original.flags;
					result = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String outputFile) {
		// A null or empty target is reported as ERROR_SAVING without any attempt to write.
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, outputFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outputFile);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFile, null);
				}
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio391191_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory field, used for broadcast extras, and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus playlistState) {
		status = playlistState;
		writeStatus(STATUS_KEY, playlistState);	
	}

	private void writeStatus(String key, PlaylistStatus newValue) {
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = getSharedPreferences(VOLATILE_STORAGE, 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if ((editor = sharedPreferences.edit()) != null) {
				editor.putString(key, newValue.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers must call setStatus before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reflects only the last stored status, which stays in place after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
        	expanding = true;
        }
        return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        switch (readStatus(context)) {
        case LOADING: case EXPANDING:
        	loadingOrExpanding = true; break;
        default:
        	loadingOrExpanding = false; break;
        }
        return loadingOrExpanding;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        switch (readStatus(context)) {
        case SAVING: case EXPANDING:
        	savingOrExpanding = true; break;
        default:
        	savingOrExpanding = false; break;
        }
        return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any unfinished work, except a save in progress.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isLoading() || fileStore.isSaving())) {
			// The loader is marked cancelled by setting its state directly.
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day, 86,400,000 ms, applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (inputFile == null || "".equals(inputFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
				}
				else {
					final Playlist loadedPlaylist = loadPlaylist(inputFile, maxAgeMillisecs);
					// Any cancel flag outweighs the result, so a playlist already read is dropped.
					// The expander field survives from earlier expand requests, so a builder
					// cancelled before this load also counts.
					boolean interrupted =
							cancelled 
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled());
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFile, null);
					} else {
						// The status extra says why, for example STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed or was cancelled.
						if (loadedPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, inputFile);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (loadedPlaylist != null) {
					            Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared current playlist is replaced only after a successful
                                // load.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, inputFile);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared current playlist, never from a file.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name still reads the boolean extra,
					// and if that is true savePlaylist then reports ERROR_SAVING.
					boolean saveWhenDone = !"".equals(outputFile)? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, 
								descriptionsResId, trackTypesResId);
					} 
					// The checks run in order: cancel before building (already reported), then
					// builder cancelled, then a null result, so each case sends only one error
					// broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveWhenDone) {
							savePlaylist(expandedPlaylist, outputFile);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist overwrites this with ERROR_SAVING when there is no current playlist
				// or no file name.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String outputFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, outputFile);			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before the intent is queued, so a cancel
		// reaches a task that is still running.
		final String action = intent != null? intent.getAction() : null;
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
