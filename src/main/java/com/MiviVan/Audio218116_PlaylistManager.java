/*
 * Loads, expands and saves playlists on a background worker in response to LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports each outcome as a local broadcast carrying a filename, playlist id
 * or status name. Every status change is kept in a volatile field and also persisted to private
 * SharedPreferences, so the static status queries work from any context without a running
 * instance. The playlist that was loaded or expanded is held in a static field that EXPAND and
 * SAVE read, and it is handed to AudioService. So a LOAD, or a call to setCurrentPlaylist, must
 * come before EXPAND or SAVE has anything to work on. CANCEL acts in onStartCommand as soon as it
 * arrives, setting a flag and cancelling the active loader or expander.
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
 * Intents run one at a time on the single worker thread, so LOAD, EXPAND and SAVE never overlap
 * within one instance.
 */
public class Audio218116_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError reads it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader last ran, whether for a load or a save, so that onStartCommand and
     * onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio218116_PlaylistManager() {
        super("Audio218116_PlaylistManager");
    }

    // Creates an intent to trigger loading a playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        // The age extra is set to 0, which turns off the staleness check in loadPlaylist, so the
        // file is read whatever its timestamp; without the extra the default would be one day.
        Intent intent = new Intent("com.MiviVan.Audio218116.PlaylistManager.action.LOAD", null, context, Audio218116_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Loads a playlist file into memory.
    // Returns null if the loading fails or if the loading was cancelled or if the playlist file is stale.
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // reach it during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel or failure the status is left as the caller set it, and null is
                // returned.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = now - loader.timestamp;
                    // With a max age of 86400000 and a timestamp 100000000 ms old, the age exceeds
                    // the limit and the result is STALE with null. A timestamp in the future gives
                    // a negative age and is also treated as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ef) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ef) {
                ef.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences stateStorage = ctx.getSharedPreferences("com.MiviVan.Audio218116.PlaylistManager", MODE_PRIVATE);

        if (stateStorage != null && stateStorage.contains("STATUS")) {
            // Stored values come only from putStatus, which writes an enum name, so valueOf can
            // map them back.
            status = PlaylistStatus.valueOf(stateStorage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix () {
        // The actions and broadcasts here share this prefix, for example prefix +
        // "broadcast.ERROR", so receivers can build their filter strings from it.
        return "com.MiviVan.Audio218116.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves a playlist to disk with the given name.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null name or an empty name skips the save and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel now targets this save instead of an earlier
            // load.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error report below.
                return;
            }
            catch (IOException ef) {
                ef.printStackTrace();
            }
        }
        // Reached when the preconditions fail or when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance, and the persisted copy serves the static
        // queries.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences stateStorage = getSharedPreferences("com.MiviVan.Audio218116.PlaylistManager", MODE_PRIVATE);
        if (stateStorage != null) {
            final SharedPreferences.Editor e = stateStorage.edit();
            if (e != null) {
                e.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the worker goes on;
                // its boolean result is not checked.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers can tell, for example,
        // ERROR_SAVING from CANCELLED_LOADING.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving, since an EXPAND with SAVE_AFTER_EXPANDING ends in
        // savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure ongoing loading or expanding is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is left running, so a save is not cut off when
            // the service is destroyed.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist
            if ("com.MiviVan.Audio218116.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before reading the extras so that isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMilliseconds = intent.getLongExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation from any of three sources wins even if a playlist was read, and
                    // it is reported as an error instead of a load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else  {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before sending, so a receiver that
                                // calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            final Intent i = new Intent();
                            i.setAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed or was cancelled without throwing.
                            i.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand current playlist
            else if ("com.MiviVan.Audio218116.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // partway through an expansion.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;

                    // Get playlist id
                    final String currentPlaylistId = sourcePlaylist.id;

                    // Get current playlist's track info.
                    int filesArrayResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four array ids must be supplied; 0 is not a valid resource id, and
                    // getStringArray throws NotFoundException for it.
                    int titlesArrayResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off, but a null one passes this test and
                    // later ends in ERROR_SAVING inside savePlaylist.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The flag is checked only once, before building; a cancel during the build
                    // goes through the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else {
                        // Create playlist from current playlist's track info.
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that CANCEL or onDestroy can cancel it while
                            // tracks are added.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayResId);
                                final String[] titles = res.getStringArray(titlesArrayResId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayResId);

                                // These fields are copied from the source so the expanded playlist
                                // keeps its directory and source details along with the new
                                // tracks.
                                expander.directory = sourcePlaylist.directory;
                                expander.sourceUrl = sourcePlaylist.sourceUrl;
                                expander.source = sourcePlaylist.source;
                                expander.extra = sourcePlaylist.extra;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The status equals CANCELLED_EXPANDING only if the branch above set it, and
                    // the empty branch avoids sending a second error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The order is EXPANDED, then AudioService is told, then the static field
                        // and the broadcast are updated, then the optional save runs. So SAVING,
                        // SAVED or ERROR_SAVING can follow EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // If instructed, save the expanded playlist.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when resources were null or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // No current playlist exists, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save existing playlist
            else if ("com.MiviVan.Audio218116.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME"));
            }

            // Cancelling is handled in onStartCommand.
            else if ("com.MiviVan.Audio218116.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel current operation
            if ("com.MiviVan.Audio218116.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread as soon as CANCEL arrives, instead of waiting
                // behind the intent being handled.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
