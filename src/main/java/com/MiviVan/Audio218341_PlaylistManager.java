/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast whose
 * action starts with ACTION_PREFIX. onHandleIntent picks the work by intent action: load goes
 * through loadPlaylist, expand builds a new playlist from the static currentPlaylist and may go on
 * into savePlaylist, and save writes the static currentPlaylist. Each phase change goes through
 * setStatus, which keeps the status in a field and also commits it to shared preferences, so the
 * static readStatus helpers can report it outside the service. A cancel intent is handled in
 * onStartCommand on the main thread and flags the running loader or builder. Successful load and
 * expand broadcasts replace the static currentPlaylist, which every caller in the process shares.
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
 * As an IntentService it handles intents one by one on a single worker thread and stops itself
 * once the queue is empty, so a load, expand and save sent together run in the order they were
 * sent.
 */
public class Audio218341_PlaylistManager extends IntentService {

    /**
     * Every intent and broadcast action below is this prefix plus a suffix, and readStatus and
     * writeStatus derive the preferences file name from it, so changing it also renames that file
     * and loses any stored status.
     */
    private static final String ACTION_PREFIX = "com.MiviVan.Audio218341.PlaylistManager.";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so receivers must read
     * extras with these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.extra.";

    /**
     * Lets receivers outside this class match or filter the broadcast actions, all of which begin
     * with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when no exception or cancellation stopped the load but it yielded no playlist, for
     * example a STALE or NOT_FOUND file; the STATUS extra tells which.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Holds PlaylistStatus.name(), which a receiver can turn back with PlaylistStatus.valueOf.
     */
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Shared preference key holding the status
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Create a load playlist intent for this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio218341_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Set a default max file age of zero for the intent created here,
        // means it will be ignored and the file will always be loaded.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * getter and setter; the loaded and expanded broadcasts overwrite it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio218341_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the expand path read it to decide
     * whether a save is running or an error was already reported.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save, so after a save it refers to the saving loader and not the
     * earlier loading one.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Only the expand path assigns it, and it keeps the last builder so a cancel or onDestroy can
     * stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio218341_PlaylistManager() {
        super("Audio218341_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so each broadcast helper can use broadcastManager
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is stopped only while the status is not SAVING, so a save in progress finishes
        // writing its file even when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isLoading() || fileHandler.isSaving())) {
            // stop a running load, but let a save finish
            fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancels a builder that is still pending or running so the expansion does not keep going
        // after the service is gone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // stop a running expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent needs no cancel handling here and is passed on to the superclass
        // unchanged.
        if (intent == null) {
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so cancelling here reaches the running job at once instead of waiting
            // in the queue.
            cancelled = true; // To stop further work
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop this service.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the last status stored in the shared preferences,
     * so it can be recalled later by activities.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been written, for example before the first
        // intent is handled.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the action prefix without its trailing dot, e.g.
        // "com.MiviVan.Audio218341.PlaylistManager". It must match the name used in
        // writeStatus.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            // The stored string comes from writeStatus through name(), so valueOf gets back the
            // same enum constant.
            if (prefs.contains(STATUS_PREFERENCE))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers reads the preferences again, so callers get the last committed
        // status even from another component.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Stores a status in the shared preferences under the given key.
     */
    private void writeStatus(String preferenceName, PlaylistStatus status) {
        // Uses the same derived file name as readStatus; the two must stay in step or readStatus
        // will only ever see UNKNOWN.
        final SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows setStatus goes out.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves code inside the running service, and the preference serves the static
        // helpers.
        this.status = status;
        writeStatus(STATUS_PREFERENCE, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A load sets LOADING first, and loadPlaylist then moves it to FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, or leaves LOADING when the loader was cancelled or failed.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // When the extra is absent the age limit is one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, whereas createLoadIntent stores 0.
                long maxFileAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Each id defaults to 0 when its extra is missing and is then passed straight to
                // getStringArray.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // Saving is requested only with the extra set and a filename other than ""; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !("".equals(filename))
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                // Read once into a local, so the rest of the expansion works on one playlist even
                // if the static field is replaced meanwhile.
                final Playlist currentPlaylist = Audio218341_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    Playlist playlist = null;
                    // Catches a cancel received before this intent started, in which case no
                    // builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the current playlist's id and name, so the expanded
                            // playlist keeps that identity.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The four copied fields carry the current playlist's settings
                                // into the result, which is built from the four resource arrays.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.type = currentPlaylist.type;
                                builder.rootFS = currentPlaylist.rootFS;
                                builder.artPatternChanged = currentPlaylist.artPatternChanged;
                                builder.thumbPatternChanged = currentPlaylist.thumbPatternChanged;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Tests the status field set just above so a cancel found before building is
                    // not broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below
                        // carries it too and makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving comes after the expanded broadcast, so receivers learn of the new
                        // playlist before the slower file write ends.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static currentPlaylist holds at the time this intent runs; a
                // null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(Audio218341_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs) {
        Playlist playlist = null;
        // A new loader per load keeps no state from an earlier run, and it is stored in the field
        // so a cancel can reach it.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before load, so a slow load does not make the file look older.
                // Example: time 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
                // passes a one-day limit.
                final long currentTime = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!(fileHandler.isCancelled() || fileHandler.hasFailed())) {
                    final long fileAge = currentTime - fileHandler.timestamp;
                    // A limit of 0 or less skips the check, and a negative age means a timestamp
                    // in the future, which also counts as stale.
                    if (maxFileAgeMilliSecs > 0
                            && (fileAge < 0 || fileAge > maxFileAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told from the worker thread before the loaded broadcast
                        // goes out and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is its own status, separate from other I/O errors, and ends in
                // the not-loaded broadcast instead of the error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each failed precondition falls through to the ERROR_SAVING report at the end, as does an
        // IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write and kept in the field so onDestroy
            // can see that a save is under way.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when nothing was saved, since the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of sending tells receivers which failure or cancellation this
        // error is.
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            i.putExtra(FILENAME, filename);
            i.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and the other non-loaded results apart.
        i.putExtra(STATUS, status.name());
        i.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is set before sending, so a later save intent
            // writes the expanded playlist.
            currentPlaylist = playlist;
            i.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; receivers that need the playlist read getCurrentPlaylist.
        i.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

}
