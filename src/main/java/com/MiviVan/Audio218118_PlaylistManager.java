/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step is written by setStatus to a field
 * and to private SharedPreferences, so the static helpers can query progress from other
 * components. The loaded or expanded playlist lives in a static field that outlives the service
 * instance: LOAD fills it, EXPAND reads it and replaces it, and SAVE writes it out. A CANCEL
 * intent is handled first in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader and builder while the worker thread may still be busy.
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

public class Audio218118_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate and used by every broadcast method, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist survives after the service stops, for getCurrentPlaylist,
     * setCurrentPlaylist and later EXPAND or SAVE requests.
     */
    private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; setStatus mirrors it
	 * into SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save; volatile so onStartCommand and onDestroy on the
     * main thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared, so LOAD and EXPAND requests this instance handles
     * afterwards report cancellation.
     */
    private volatile boolean cancelled;

    public Audio218118_PlaylistManager() {
        super("Audio218118_PlaylistManager");

    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist, so
     * the one-day default in onHandleIntent applies only to intents built elsewhere.
     */
    static Intent createLoadIntent(Context cw, String url) {
        Intent intent = new Intent(
                "com.MiviVan.Audio218118.PlaylistManager.action.LOAD",
                null, cw, Audio218118_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", url);
        intent.putExtra(
                "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read;
     * cancel and failure leave the status at LOADING, and the other cases set a status naming the
     * reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist plist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // With a maxAge of 86400000 and a timestamp 90000000 ms before now, age 90000000
                // exceeds maxAge and the result is STALE; a negative age, from a timestamp later
                // than now, is also treated as stale.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                plist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(plist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Reads the persisted status so other components can see the latest step even when no service
     * instance exists; returns UNKNOWN if nothing is stored. valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.MiviVan.Audio218118.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.MiviVan.Audio218118.PlaylistManager."; 
    }

    /**
     * Allows EXPAND or SAVE to work on a playlist that no LOAD produced.
     */
    static void setCurrentPlaylist(Playlist plist) {
    	Audio218118_PlaylistManager.currentPlaylist = plist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without touching the loader; otherwise the new loader replaces the field, so CANCEL and
     * onDestroy act on this save.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(plist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field before storing it, so broadcastError, which reads the field, reports the same
     * status that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns;
     * blocking is tolerable on the worker thread.
     */
    private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.MiviVan.Audio218118.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failing status before calling
     * this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (id != null) {
            intent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID",
                    id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING; otherwise a loader that is still
        // loading or saving is marked cancelled. An active builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.MiviVan.Audio218118.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored first so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                        "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                final Playlist plist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist because a CANCEL may arrive while it runs; the flag
                // also covers a cancel received before this intent was taken off the queue.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (plist != null) {
                    if (plist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = plist;
                        broadcastIntent
                                .putExtra(
                                        "com.MiviVan.PlaylistManager.extra.FILENAME",
                                        filename);
                        broadcastIntent
                                .putExtra(
                                        "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID",
                                        plist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, or see LOADING when the loader reported failure.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.MiviVan.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                            "com.MiviVan.PlaylistManager.extra.FILENAME",
                            filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if ("com.MiviVan.Audio218118.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already held from a LOAD, an earlier EXPAND
                // or setCurrentPlaylist.
                final Playlist plist = currentPlaylist;
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = plist.id;
                // Each of the four resource-id extras defaults to 0; getStringArray with id 0
                // throws Resources.NotFoundException, so callers supply all four.
                final int filesResId = intent
                        .getIntExtra(
                                "com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final int titlesResId = intent
                        .getIntExtra(
                                "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptionsResId = intent
                        .getIntExtra(
                                "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int trackTypesResId = intent
                        .getIntExtra(
                                "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final String filename = intent
                        .getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag true savePlaylist
                // then runs and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent
                                .getBooleanExtra(
                                        "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                Playlist nuovo = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                } else if (plist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The new playlist keeps the source id, name, description, artwork, genre
                        // and language, but its tracks come only from the resource arrays.
                        expander = new Playlist.PlaylistBuilder(plist.id, plist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = r
                                    .getStringArray(trackTypesResId);
                            expander.description = plist.description;
                            expander.artwork = plist.artwork;
                            expander.genre = plist.genre;
                            expander.language = plist.language;
                            nuovo = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The cancelled branch above has already stored its status and broadcast the
                // error.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                    return;
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // Order: EXPANDED is stored, AudioService is told, the static playlist is replaced
                // and broadcast, then the optional save moves the status on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (nuovo != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(nuovo);
                    if (nuovo != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);       
                        currentPlaylist = nuovo;
                        broadcastIntent
                                .putExtra(
                                        "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID",
                                        nuovo.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(nuovo, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            if ("com.MiviVan.Audio218118.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVING is set here and again in savePlaylist, except on bad input, where
                // savePlaylist sets ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                Playlist plist = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                savePlaylist(plist, filename);
                return;
            }
            // CANCEL is queued like any other intent, but its work was already done in
            // onStartCommand.
            if ("com.MiviVan.Audio218118.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                return;
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.MiviVan.Audio218118.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, after which onDestroy runs and cancels
				// again.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
		
	}

}
