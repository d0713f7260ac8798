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
 * <p>This class handles {@link Playlist} files. It can load such a file, create an
 * instance of the {@link Playlist} class and broadcast a message back to other parts
 * of the application with some (basic) information about the list. It can also expand
 * the last loaded playlist with tracks from string array resources and save a playlist.</p>
 * <b>Actions and Parameters</b>
 * <p>In order to load a playlist, send an {@link android.content.Intent} to this service
 * using the {@code loadIntent} static method. The service must receive a playlist filename,
 * which will be included in the returned loaded message.</p>
 * <b>Broadcast Messages</b>
 * <p>After the playlist is successfully loaded, a local broadcast will be sent from this service.
 * It will include the ID of the {@code Playlist} instance that was built.</p>
 * <p>Errors will also be reported via local broadcasts.</p>
 */
public class Audio216830_PlaylistManager extends IntentService {

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist lastPlaylist;

    /** This is the playlist loader created for each request. */
    private volatile Playlist.PlaylistLoader loader;

    /** This is the playlist builder created for each request. */
    private volatile Playlist.PlaylistBuilder builder;

    /** This local broadcast manager can send messages between parts of the application. */
    private LocalBroadcastManager localBroadcastManager;

    /** This flag signals this service to stop, whatever it is doing. */
    private volatile boolean cancelled;

    /**
     * This variable stores the status of the playlist (for this session);
     * it defaults to {@code PlaylistStatus.UNKNOWN}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor of the service class.
     */
    public Audio216830_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio216830_PlaylistManager");
    }

    /**
     * This helper method prepares an {@link android.content.Intent} that will be later
     * sent to launch this service.
     *
     * @param context  The application context
     * @param filename The name of the playlist file
     * @return The intent that can be sent via
     * {@code Context#startService} method.
     *
     * @see android.content.Context#startService(android.content.Intent)
     */
    static Intent loadIntent(final Context context, final String filename) {

        // This action string must match the LOAD check in onHandleIntent exactly, or the intent is
        // silently ignored.
        Intent loadIntent = new Intent("com.MiviVan.Audio216830.PlaylistManager.action.LOAD", null, context, Audio216830_PlaylistManager.class);

        loadIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns the age check off, so lists loaded through this intent are
        // never rejected as STALE. An intent without this extra gets a one-day limit instead.
        loadIntent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Returns null when the open is cancelled or fails, when the file is stale, missing or
     * unreadable. Status becomes STALE, NOT_FOUND or ERROR_LOADING, except for a cancelled or
     * failed open, which leaves it as it was.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {

        this.loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;

        if (this.loader != null) {

            try {

                // The time is taken before opening, so the time spent opening does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Leaves the status unchanged; onHandleIntent decides afterwards whether this
                // counts as a cancellation.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return newPlaylist;

                final long timestamp = this.loader.timestamp;
                // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // rejected. A timestamp ahead of the clock gives a negative age and is rejected
                // too.
                final long age = now - timestamp;

                // A positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after load returns, and AudioService hears of the list before
                // any broadcast goes out.
                newPlaylist = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(newPlaylist);

            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without a service
     * instance.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one used in saveStatus.
        final SharedPreferences preferences = context.getSharedPreferences("com.MiviVan.Audio216830.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        // Matches the start of the action and broadcast strings, including the trailing dot, but
        // not the extra keys.
        return "com.MiviVan.Audio216830.PlaylistManager.";
    }

    /**
     * This simple method returns the playlist priorly loaded.
     *
     * @return The loaded playlist.
     */
    static Playlist getLastPlaylist() {
        // Process-wide, and null until a load or expand has succeeded.
        return Audio216830_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(final Playlist playlist) {
        Audio216830_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field of a running instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = Audio216830_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {

        final PlaylistStatus status = Audio216830_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = Audio216830_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This implementation gets the local broadcast manager instance.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        // Must be set here, because every path in onHandleIntent may broadcast.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save uses the loader too. While SAVING, it is left running so that destroying the
        // service does not mark the save cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();

        super.onDestroy();
    }

    /**
     * This is the main method protocol for this service. Depending on the action
     * of the incoming intent, it does particular tasks, like loading, saving or
     * expanding a playlist.
     *
     * @param intent The intent received as a trigger.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent carries no action, so there is nothing to do.
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.MiviVan.Audio216830.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is persisted before validation, so isLoadingOrExpanding already reports it.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the limit is one day (86,400,000 ms).
            final long maxAge = intent.getLongExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null filename makes the error broadcast carry no FILENAME extra.
            if (filename == null || "".equals(filename)) {

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            final Playlist newList = loadPlaylistFile(filename, maxAge);

            // A cancellation seen after loading wins: even a successfully loaded list is discarded
            // and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
            // open was cancelled or failed.
            if (newList == null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", this.status.name());
                loadedIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
                return;
            }

            if (newList != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers can read it through getLastPlaylist.
                Audio216830_PlaylistManager.lastPlaylist = newList;
                loadedIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
        } else if ("com.MiviVan.Audio216830.PlaylistManager.action.EXPAND".equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the last loaded or expanded list. Without one, it ends
            // as ERROR_EXPANDING with no extras.
            final Playlist playlist = Audio216830_PlaylistManager.lastPlaylist;
            Playlist expandedList = null;

            if (playlist != null) {

                final String playlistId = playlist.id;
                // Missing IDs default to 0, and getStringArray throws Resources.NotFoundException
                // for an ID that does not exist.
                final int filesResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                // Needs the flag and a filename that is not empty. A null filename still passes
                // here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                } else if (playlist != null) {

                    final Resources resources = this.getResources();

                    if (resources != null) {

                        // The original id and title are reused, so the expanded list keeps the
                        // same identity in broadcasts.
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (this.builder != null) {

                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] audioNames = resources.getStringArray(titlesResId);
                            final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] audioTypes = resources.getStringArray(trackTypesResId);

                            this.builder.basePath = playlist.basePath;
                            this.builder.author = playlist.author;
                            this.builder.category = playlist.category;
                            this.builder.coverImage = playlist.coverImage;

                            expandedList = this.builder.addTracks(audioFiles, audioNames,
                                    audioDescriptions, audioTypes).build();
                        }
                    }
                }

                // Cancellation is checked only after build returns; the expanded list is then
                // dropped and lastPlaylist is kept.
                if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                    return;
                }
                if ((this.builder != null && this.builder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedList != null) {

                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded list; lastPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio216830_PlaylistManager.lastPlaylist = expandedList;
                        expandedIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // status moves on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        this.savePlaylist(expandedList, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlist.id);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.MiviVan.Audio216830.PlaylistManager.action.SAVE".equals(action)) {

            // Saves whatever lastPlaylist holds; a null list ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio216830_PlaylistManager.lastPlaylist,
                    intent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME"));
        } else if ("com.MiviVan.Audio216830.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // This runs on the main thread, so CANCEL can reach a load or expand still running on the
        // worker thread. The flag is never cleared, so every later LOAD or EXPAND handled by this
        // instance ends as cancelled.
        if (intent != null && "com.MiviVan.Audio216830.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.builder != null)
                this.builder.cancel();
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null list, or a null or empty filename, ends as ERROR_SAVING without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replaces the load loader; onDestroy checks for SAVING so that this one is not cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
            return;

        try {

            this.loader.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        // Both copies are kept in step: the field feeds broadcasts, and the preferences feed the
        // static status checks.
        this.saveStatus("STATUS", status);
    }

    /**
     * Sends a broadcast message that the playlist is saved.
     *
     * @param filename The name of the file where the playlist was saved.
     */
    private void broadcastSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {

        final SharedPreferences preferences = this.getSharedPreferences("com.MiviVan.Audio216830.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {

            final SharedPreferences.Editor musicEditor = preferences.edit();

            if (musicEditor != null) {
                musicEditor.putString(name, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                musicEditor.commit();
            }
        }
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
            errorIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }
}
