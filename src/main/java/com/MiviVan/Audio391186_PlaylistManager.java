/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by local broadcast and writes a status name to private shared
 * preferences, so other components can poll it. onHandleIntent picks the work by action: load
 * reads a file through a PlaylistLoader and stores the result in the static currentPlaylist;
 * expand builds a new playlist from that current one plus four string-array resources, and may
 * then save it; save writes currentPlaylist to a file. Cancel is acted on in onStartCommand on the
 * main thread, so it can flag a running loader or builder, which is why those shared fields are
 * volatile.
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
 * An {@link IntentService} subclass for loading, saving or expanding playlists.
 */
public class Audio391186_PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast name; getPackagePrefix exposes it to receivers.
     */
    private static final String BROADCAST_PACKAGE_PREFIX = "com.MiviVan.Audio391186.PlaylistManager.";

    /**
     * Extras use a different prefix from actions, so a receiver can't rebuild extra keys from
     * getPackagePrefix.
     */
    private static final String EXTRA_PACKAGE_PREFIX = "com.MiviVan.PlaylistManager.";

    /**
     * Preferences file that setStatus writes and readStatus reads under the key "STATUS"; both
     * sides must use the same name.
     */
    private static final String BROADCAST_PREFS_NAME = "com.MiviVan.Audio391186.PlaylistManager";

    /**
     * Returns the base prefix of the actions and broadcasts of this service.
     */
    public static String getPackagePrefix() {
        return BROADCAST_PACKAGE_PREFIX;
    }

    /**
     * Broadcast action: a playlist was loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: a playlist was expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: a playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: an operation failed or was cancelled.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX +
            "broadcast.ERROR";

    /**
     * Action: load a playlist.
     */
    private static final String ACTION_LOAD = BROADCAST_PACKAGE_PREFIX +
            "action.LOAD";

    /**
     * Action: build playlist (expanding tracks)
     */
    private static final String ACTION_EXPAND = BROADCAST_PACKAGE_PREFIX +
            "action.EXPAND";

    /**
     * Action: save current playlist
     */
    private static final String ACTION_SAVE = BROADCAST_PACKAGE_PREFIX +
            "action.SAVE";

    /**
     * Action: stop the running loading or expanding
     */
    private static final String ACTION_CANCEL = BROADCAST_PACKAGE_PREFIX +
            "action.CANCEL";

    /**
     * Extra: current playlist status.
     * Passed along with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX +
            "extra.STATUS";

    /**
     * Extra: playlist file name to be loaded/saved.
     */
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX +
            "extra.FILENAME";

    /**
     * Extra: a playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX +
            "extra.PLAYLIST_ID";

    /**
     * Extra: the time, in milliseconds, that a saved playlist may be used before it is
     * reported as stale.<br/>
     * Passed along with ACTION_LOAD.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /**
     * Extra: the resource id of a string array containing audio file names.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX +
            "extra.FILES_RES_ID";

    /**
     * Extra: the resource id of a string array containing track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX +
            "extra.TITLES_RES_ID";

    /**
     * Extra: the resource id of a string array, describing tracks
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra: the resource id of a string array, describing track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra: save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker may be writing it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread, and the load path checks isCancelled after load returns.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Builder of the current expand, kept in a field so onStartCommand and onDestroy can cancel
     * it; it keeps its last value between intents.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request; no code in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance between intents; load and expand replace it, and
     * save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Names the worker thread that onHandleIntent runs on.
     */
    public Audio391186_PlaylistManager() {
        super("Audio391186_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from storage.
     * Result: BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED.
     *
     * @param filename The file to be loaded.
     * @return an intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio391186_PlaylistManager.ACTION_LOAD, null, context,
                Audio391186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // that onHandleIntent applies when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. Only the first three set a status here; in the last two, status stays
     * as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before load so the age is measured from the start of the request, not from
                // when reading finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAge = now - playlistFile.timestamp;

                    // A positive max age rejects files older than it or dated in the future
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled unless status is SAVING, so a save
        // in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isSaving() || playlistFile.isLoading())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Saves a playlist to a file.
     *
     * @param filename the file to save into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
        // broadcast still carries the filename if it is non-null.
        if (playlist == null || !(filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in playlistFile, so a later cancel or onDestroy acts on
            // this save loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error steps below run only after an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference agree.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(final String key, PlaylistStatus value) {
        // MODE_PRIVATE keeps the file to this app; readStatus opens the same file with the same
        // mode.
        SharedPreferences sp = getSharedPreferences(BROADCAST_PREFS_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which operation failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String plistId) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (plistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, plistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, so operations
     * never overlap each other here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so pollers may briefly see LOADING even
            // for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
            // createLoadIntent always sets 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loaded = loadPlaylist(filename, maxAge);
            // Also checks the builder, which still holds the one from any earlier expand, because
            // that field is never cleared.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loaded == null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader failed without throwing.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else {
                if (loaded != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist for expand and save.
                    currentPlaylist = loaded;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand needs a playlist from an earlier load or setCurrentPlaylist; without one it
            // ends with ERROR_EXPANDING and an error broadcast with no id.
            final Playlist toExpand = currentPlaylist;

            if (toExpand != null) {
                final String playlistId = toExpand.id;
                Playlist expanded = null;
                // All four ids must name string arrays; getStringArray throws for an id that names
                // none, including the default 0, and this method doesn't catch it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that isn't empty; a null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                } else if (toExpand != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder takes id and name here; the other metadata is copied from
                        // toExpand below before tracks are added.
                        expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] types = res.getStringArray(typesResId);
                            expander.description = toExpand.description;
                            expander.author = toExpand.author;
                            expander.category = toExpand.category;
                            expander.coverImage = toExpand.coverImage;
                            expanded = expander.addTracks(files, titles, descs, types)
                                    .build();
                        }
                    }
                }

                // This status can only be set by the cancelled branch above, which has already
                // sent its error broadcast.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expanded;

                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (save) {
                            // Runs in the same worker call, so SAVED or ERROR_SAVING overwrites
                            // EXPANDED in the stored status.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist may then replace SAVING with ERROR_SAVING or SAVED.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * reaches work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads current playlist status from storage.
     *
     * @param context The context to read preferences from
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
        // stored name matches no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(BROADCAST_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the two checks below, this reads only the stored status, so it works from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that the next expand or save uses.
     */
    static void setCurrentPlaylist(Playlist toPut) {
        currentPlaylist = toPut;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
