/*
 * Runs playlist work on the IntentService worker thread: a load Intent reads a stored playlist and
 * checks its age, an expand Intent rebuilds the held playlist from four string-array resources and
 * may save it, and a save Intent writes the held playlist to a file. The playlist passed between
 * these steps lives in the static loadedPlaylist, so a load has to succeed before an expand or
 * save has anything to work on. Every state change goes through setStatus, which keeps the
 * volatile field and a shared-preferences copy in step, so the static query helpers can read
 * progress from any context. Outcomes go out as local broadcasts carrying the status name,
 * filename or playlist id. A cancel Intent is acted on in onStartCommand on the main thread, ahead
 * of the queued work.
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
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts.
 */

public class Audio395489_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below, and also returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.MiviVan.Audio395489.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last status under the key STATUS;
     * storeStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.MiviVan.Audio395489.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for load, save and expand failures and cancellations alike; receivers tell them apart
     * by the EXTRA_STATUS value.
     */
    private static final String BROADCAST_EXPANDING_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // parameters sent with the ACTION_LOAD Intent
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Staleness limit for ACTION_LOAD; a value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // parameters sent with the ACTION_EXPAND Intent
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ids of the string-array resources read by the expand step; each extra that is absent yields
     * 0, so all four have to be supplied.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only when the expand Intent also carries a non-empty EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // parameter sent with the broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; each load or save replaces it with a fresh loader.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set by a cancel Intent and checked by the load and expand branches; nothing here clears it,
     * so it holds for the rest of this service instance's life.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: the load and expand branches store their
     * result here, ACTION_EXPAND and ACTION_SAVE read it, and other classes in the package reach
     * it through the accessors below.
     */
    private static Playlist loadedPlaylist;

    /**
     * One day: 24 h × 3600 s × 1000 ms = 86,400,000 ms, used when a load Intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;



    public Audio395489_PlaylistManager() {
        super("Audio395489_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any Intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress load as cancelled, but not while the status is SAVING, so a save
        // under way is left to finish.
        if ( status != PlaylistStatus.SAVING && storage != null && ( storage.isLoading() || storage.isSaving() ) ) {
            // stop current loading / saving, if any
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A running or pending expansion is cancelled too; if onHandleIntent is still inside the
        // expand branch, it then reports CANCELLED_EXPANDING through builder.isCancelled().
        if ( builder != null && ( builder.isRunning() || builder.isPending() ) ) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A missing or empty filename is rejected before any loader is created, reporting
                // ERROR_LOADING; the filename extra is left out when it is null.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null for cancelled, failed, missing, stale or unreadable data, and the
                // status then says which.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over a result: even a loaded playlist is dropped if a cancel
                // arrived during the load.
                if ( cancelled || ( storage != null && storage.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( playlist != null ) {
                    if ( playlist != null ) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for a later expand or save.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reports failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) { // expand the loaded playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Copied once into a local, so the rest of the branch works on one playlist even
                // if setLoadedPlaylist is called meanwhile.
                final Playlist toExpand = loadedPlaylist;
                if ( toExpand == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String pid = toExpand.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives save false; a null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean save = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                } else if ( toExpand != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        builder = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name );
                        if ( builder != null ) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesString = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the loop, start, spacing and intro
                            // settings of the playlist it replaces.
                            builder.loop = toExpand.loop;
                            builder.start = toExpand.start;
                            builder.spacing = toExpand.spacing;
                            builder.intro = toExpand.intro;
                            playlist = builder.addTracks(filenames, titles, descriptions, trackTypesString)
                                    .build();
                        }
                    }
                }

                // stop here if the expanding was cancelled
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                } else if (builder != null && builder.isCancelled()) {
                    // Reached when onStartCommand or onDestroy cancelled the builder during the
                    // build, after the early cancelled check had passed.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                // broadcast the expanded playlist and save it, if requested
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before any save.
                    AudioService.onPlaylistExpanded(playlist);

                    // broadcast before saving
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded form.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                // broadcast that there was an error
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own errors, including the case
                // where nothing has been loaded yet.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Runs on the main thread when the Intent arrives, not when the worker reaches it, so a
        // cancel takes effect while earlier work is still running. The Intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            // cancel current loading, expanding, or saving
            cancelled = true;
            if (storage != null) storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null) builder.cancel();

            // Asks the service to stop as a whole rather than for one start id.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts a new loader in storage, so the cancel paths can reach it, then loads the file and
     * checks its age before reading. It ends with FRESH and a playlist, or with STALE, NOT_FOUND
     * or ERROR_LOADING and null; if the loader reports cancellation or failure, the status is left
     * as the caller set it.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if ( storage != null ) {
            try {
                final long timeDiff;
                // now is taken before the load, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // nothing is loaded, the status is left as it is
                } else if ( maxAgeMillisecs > 0L && ( ((timeDiff = ( now - storage.timestamp ) ) < 0L) || timeDiff > maxAgeMillisecs ) ) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, timeDiff is 90,000,000, so the result is STALE. A timestamp after now
                    // gives a negative diff and is also STALE. With a max age of 0, as
                    // createLoadIntent sends, this test is skipped.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService sees the fresh playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist( final Playlist playlist, final String filename ) {
        // A null playlist, or a null or empty filename, is rejected with ERROR_SAVING before
        // storage is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces storage, so a cancel arriving now targets the save; onDestroy leaves it alone
        // while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try {
            storage.save(this, filename); // blocking call, may throw IOException
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the stored copy agree.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved( final String filename ) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attaches the current status name, so callers set the status first; filename and pid are
     * added only when non-null.
     */
    private void broadcastError( final String filename, final String pid ) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_EXPANDING_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) broadcast.putExtra(EXTRA_FILENAME, filename);
        if ( pid != null ) broadcast.putExtra(EXTRA_PLAYLIST_ID, pid);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit blocks the calling thread until the value is written.
     */
    private void storeStatus( final String preferenceName, final PlaylistStatus status ) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other classes in the package replace the playlist that ACTION_EXPAND and ACTION_SAVE
     * use next.
     */
    static void setLoadedPlaylist( final Playlist playlist ) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio395489_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a stored playlist is never rejected as
        // STALE, whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; stored values are enum names written by setStatus,
     * which valueOf maps back, and any other string makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( final ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading too, so it is true during either phase.
     */
    static boolean isLoading( final ContextWrapper context ) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( final ContextWrapper context ) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( final ContextWrapper context ) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
