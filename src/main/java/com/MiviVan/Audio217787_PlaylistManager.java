/*
 * Runs playlist loading, expansion and saving as queued background work in an Android
 * IntentService, and reports each outcome to listeners in the same app through local broadcasts.
 * Each action moves a PlaylistStatus through setStatus, which keeps it in a field for the
 * broadcasts and in shared preferences for the static query helpers. The current playlist sits in
 * a static field: it is set when a load or expansion is announced, and expansion and saving read
 * it back. A cancel intent is seen in onStartCommand on the main thread and raises volatile flags
 * that the worker checks after loading or building.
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

public class Audio217787_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.MiviVan.Audio217787.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_NAME = "com.MiviVan.Audio217787.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * Last status set by this instance; broadcastNotLoaded and broadcastError copy its name into
     * the EXTRA_STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent and never reset, so every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel reaches whichever file operation started
     * most recently.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so every instance and caller shares it; the loaded and expanded broadcasts replace
     * it before they are sent.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so a file of
     * any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio217787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status from preferences so callers need no reference to the running service.
     * valueOf gets back the name that saveStatus wrote; UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_MANAGER_STATUS)) {
            ret = PlaylistStatus.valueOf(pref.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio217787_PlaylistManager() {
        // IntentService uses this name for its worker thread. The UNKNOWN status is held only in
        // the field here and is not written to preferences.
        super("Audio217787_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save that is still running does
        // not get marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                int max_age_hours = 24;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit defaults to 24 × 3,600,000 = 86,400,000 ms.
                // createLoadIntent always supplies 0 instead.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, max_age_hours * 3600000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, max_age);
                // Cancellation is checked before the result, so a playlist that loaded anyway is
                // dropped once a cancel has arrived.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = loadedPlaylist;
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts after building still carry it.
                String loadedId = loaded.id;
                Playlist expanded = null;
                // Each of these ids should name a string-array resource. An absent extra yields 0.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename still asks to
                // save, and savePlaylist then reports ERROR_SAVING.
                final boolean saving = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                        if (expander != null) {
                            final String files[] = res.getStringArray(fileResId);
                            final String titles[] = res.getStringArray(titleResId);
                            final String descriptions[] = res.getStringArray(descriptionResId);
                            final String trackTypes[] = res.getStringArray(trackTypeResId);
                            expander.description = loaded.description;
                            expander.source = loaded.source;
                            expander.category = loaded.category;
                            expander.created = loaded.created;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The status is still CANCELLED_EXPANDING only when the cancelled branch above
                // ran, because building never sets it.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expansion before listeners are, and saving
                    // comes last, so the SAVED or error broadcast follows EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saving) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist or no filename, savePlaylist sends an ERROR_SAVING
                // broadcast.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist ret = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load runs, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and is treated as stale.
                    // Example: with max_age 86,400,000 and a file written 90,000,000 ms ago, the
                    // status becomes STALE, null is returned, and the caller broadcasts NOT_LOADED
                    // with STALE.
                    if (max_age > 0 && (fileAge < 0 || fileAge > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                    // If the loader was cancelled or failed, the code skips this block, returns
                    // null, and leaves the status at LOADING.
                    ret = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Every path except a successful save falls through to the ERROR_SAVING status and the error
     * broadcast at the end.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // This return skips the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status must be set before any broadcast, because the broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the static query helpers see the new status
                // before the broadcast that follows goes out.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        Intent playlistLoaded = new Intent();
        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is stored before sending, so a receiver that calls getLoadedPlaylist
        // gets this playlist.
        Audio217787_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(playlistLoaded);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent playlistNotLoaded = new Intent();
        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason, such as STALE or NOT_FOUND, that loadPlaylist left in the status.
        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoaded);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent playlistExpanded = new Intent();
        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one, so a later save or expansion works on the
        // expanded tracks.
        Audio217787_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(playlistExpanded);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Either identifier may be null. Only the non-null ones are added, while the status is always
     * sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marking the loader CANCELLED makes isCancelled true for the check made after
                    // loading.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Cancel intents are still passed on and queued; when their turn comes in onHandleIntent,
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
