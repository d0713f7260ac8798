/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Load reads a file,
 * rejects it if too old, and publishes it as the static current playlist. Expand rebuilds that
 * current playlist with tracks taken from four string-array resources and can save the result.
 * Save writes the current playlist. Every step goes through setStatus, which also stores the
 * status in private shared preferences so that the static status queries work from any component.
 * Cancel intents are caught in onStartCommand on the main thread and set volatile flags that the
 * worker checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio218346_PlaylistManager extends IntentService {

	static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";

	static final String ACTION_EXPAND_PLAYLIST = getPrefix()
			+ "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";

	static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread creates these in onHandleIntent while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and not cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that the playlist outlives the service instance, which stops when its queue
	 * empties; later expand and save intents and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, so every broadcast relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio218346_PlaylistManager() {
		super("Audio218346_PlaylistManager");
	}

	/**
	 * Creates an intent for starting this service with action {@code ACTION_LOAD_PLAYLIST}.
	 *
	 * @see Context#startService(android.content.Intent)
	 */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio218346_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// never expire
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable; the stored
	 * status tells callers which. For example, with maxAgeMillis 86400000 and a file stamped
	 * 90000000 ms before now, age exceeds the limit and the status becomes STALE. A negative age,
	 * from a future timestamp, is also stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent in load does not count toward the age.
				long now = System.currentTimeMillis();
				// read the playlist file
				loader.load(this, filename);
				// On a cancelled or failed load, no status is set here, so the status stays
				// LOADING and the method returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						// load playlist
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.MiviVan.Audio218346.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			String statusName = prefs
					.getString(SHARED_PREFERENCES_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return "com.MiviVan.Audio218346.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Success returns
	 * early, so the error lines run only after an IOException or invalid input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both copies so the field and the stored value agree; commit writes synchronously on
	 * the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(SHARED_PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.MiviVan.Audio218346.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers tell failures apart by this status, for example CANCELLED_LOADING versus
		// ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return the current playlist, or null if a playlist has not been loaded yet
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status, not a live service, so a status stays in force until
	 * the next setStatus call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel activity in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);	// one day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// The loader and expander checks also catch a cancel that arrived while this
					// intent ran, and an expander from an earlier expand that was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// broadcast ACTION_PLAYLIST_LOADED
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(ACTION_PLAYLIST_LOADED);
								intent1.addCategory("android.intent.category.DEFAULT");
								setCurrentPlaylist(playlist);
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(intent1);
							}
						} else {
							// Broadcast PLAYLIST_NOT_LOADED
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent1.addCategory("android.intent.category.DEFAULT");
							// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
							// LOADING when the loader failed or was cancelled without an
							// exception.
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent1);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Needs a playlist from an earlier load or expand. Each resource id must name a
				// string array, because getStringArray throws Resources.NotFoundException for an
				// unknown id such as the default 0.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null){
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
					Playlist expandedPlaylist;
					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id,
										playlist.name);
								if (expander != null) {
									final String[] files = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// copy fields from the current playlist
									// to the builder
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.version = playlist.version;

									// expand the playlist
									expandedPlaylist = expander.addTracks(files,
											titles, descriptions, trackTypes)
											.build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}

					// report the result
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// On success, AudioService is told first, then the playlist is published
						// and broadcast. The optional save then sends its own saved or error
						// broadcast and leaves the status SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// broadcast ACTION_PLAYLIST_EXPANDED
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_PLAYLIST_EXPANDED);
							intent1.addCategory("android.intent.category.DEFAULT");
							setCurrentPlaylist(expandedPlaylist);
							intent1.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(intent1);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; if none was loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, which is why cancellation sets flags
	 * here instead of waiting in the queue. The cancel intent still goes to super, so it is queued
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
