/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each step is recorded as a PlaylistStatus in private SharedPreferences, so other components can
 * query progress through the static helpers even when the service is not running. Outcomes are
 * reported as local broadcasts. A loaded or expanded playlist is kept in a static field, so an
 * expand or save intent works on whatever the last load or expand produced. Cancel intents are
 * handled in onStartCommand on the main thread, which sets volatile flags and cancels the loader
 * or builder that the worker thread is using.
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

public class Audio218357_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand when a cancel intent arrives. The worker thread checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so onStartCommand and onDestroy always reach the most recent
	 * loader.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives individual service instances and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static final String ACTION_LOAD = "com.MiviVan.Audio218357.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.MiviVan.Audio218357.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.MiviVan.Audio218357.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.MiviVan.Audio218357.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.MiviVan.Audio218357.PlaylistManager.broadcast.ERROR";
	private static final String PREFERENCES = "com.MiviVan.Audio218357.PlaylistManager";
	private static final String STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 86,400,000 ms, used as the maximum age when a load intent carries no max-age extra.
	 */
	private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;
	
	public static String getPrefix() {
		return PREFERENCES + ".";
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers correctly from any
	 * component. Expanding counts as loading.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences 
				= c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void saveStatus(String preference, PlaylistStatus status) {
		SharedPreferences sharedPreferences 
				= getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts read the field, so setStatus must run before broadcastError for the broadcast to
	 * carry the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	public Audio218357_PlaylistManager() {
		super("Audio218357_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// While saving, the loader is left alone so an in-progress save is not marked cancelled.
		// The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading()
					|| playlistStore.isSaving())) {
				// marks the running load or save as cancelled
				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context c, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio218357_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// the value is greater than zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
			// Intents built without this extra treat files older than 24 hours as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
			
			// With a null name, broadcastError omits EXTRA_FILENAME. With an empty name, the empty
			// string is sent.
			if (playlistName == null || "".equals(playlistName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistName, maxAgeMillisecs);
			
			// Checked after the load finishes, so a cancel that arrived during loading discards
			// even a successfully read playlist.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistName, null);
				return;
			}
			
			// The broadcast's status explains the miss: STALE, NOT_FOUND or ERROR_LOADING. It
			// stays LOADING if the loader failed or was cancelled without throwing.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, playlistName);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, playlistName);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// All four IDs default to 0, which names no resource. Callers must supply every one
			// for getStringArray to succeed.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes through, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename)) ? false 
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
			Playlist expandedPlaylist = null;
			// A cancel that arrives before building is reported here. The status check below then
			// returns without building a second report.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// Kept in a field so onStartCommand and onDestroy can cancel it while
					// addTracks or build is running.
					expander = new PlaylistBuilder(
							playlist.id, playlist.name);
					if (expander != null) {
						final String[] files  = resources.getStringArray(filesResourceId);
						final String[] titles  = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes  = resources.getStringArray(trackTypesResourceId);
						// The builder starts from the current playlist's lists; addTracks adds
						// the resource arrays.
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				// Already reported before building.
				return;
			}
			// Catches a cancel that arrived during addTracks or build.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist switches to it
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				
				// Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
				// second broadcast follows the expanded one.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last load or expand left. With no playlist, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is done in onStartCommand
		}
	}
	

	/**
	 * Returns null on staleness, cancellation, loader failure or exception. In each case the
	 * persisted status tells which.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Captured before loading, so age is measured from when the request started, not
				// after a slow load.
				final long now = System.currentTimeMillis();
				
				playlistStore.load(this, playlistName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long lastModified = playlistStore.timestamp;
					final long age = now - lastModified;
					// Example: with a max age of 86,400,000 and a file timestamp 25 hours old, age
					// is 90,000,000, so the playlist is STALE. A timestamp in the future gives a
					// negative age, which is also treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Reading happens only after the freshness check, so stale files are never
						// parsed. AudioService is told before the broadcast goes out.
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	/**
	 * The only successful path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets onDestroy see that this loader is saving.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Receivers get the current status name. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcast.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
}
