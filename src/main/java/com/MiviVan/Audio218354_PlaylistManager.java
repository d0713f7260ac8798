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
 * loads, expands and saves playlists in the background, reporting the results through local broadcasts
 */
public class Audio218354_PlaylistManager extends IntentService
{
    /**
     * current playlist which this service holds in memory
     */
    private static Playlist currentPlaylist;

    /**
     * used during loading and saving
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * used during expanding
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * whether a stop command was issued for this service
     */
    private volatile boolean cancelled;

    /**
     * can send broadcast messages to clients
     */
    private LocalBroadcastManager broadcaster;

    //name of the SharedPreferences file where the status is kept
    private static final String SHARED_PREFERENCES_NAME = "com.MiviVan.Audio218354.PlaylistManager";

    //actions
    private static final String ACTION_CANCEL = "com.MiviVan.Audio218354.PlaylistManager.action.CANCEL";
    /**
     * Action names share getPrefix(); the extras below use a different prefix without
     * "Audio218354".
     */
    private static final String ACTION_LOAD = "com.MiviVan.Audio218354.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MiviVan.Audio218354.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MiviVan.Audio218354.PlaylistManager.action.SAVE";

    //broadcasts sent to clients
    private static final String BROADCAST_PLAYLIST_LOADED =
              "com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
              "com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
              "com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
              "com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.MiviVan.Audio218354.PlaylistManager.broadcast.ERROR";

    /**
     * Callers must call setStatus before broadcastError or broadcastPlaylistNotLoaded, since both
     * send this field's current value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //last status set; also sent with error broadcasts

    /**
     * whether this service is in the process of loading or expanding a playlist (and thus should not be interrupted)
     * @param applicationContext should be an application context
     * @return true if in PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper applicationContext)
    {
        // Reads the status saved in preferences, not an instance field. It answers from any
        // component and keeps reporting LOADING or EXPANDING after the service is gone, until
        // another status is written.
        PlaylistStatus status = getStatus(applicationContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * whether this service is in the process of saving or expanding a playlist (and thus should not be interrupted)
     * @param applicationContext should be an application context
     * @return true if in PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper applicationContext)
    {
        PlaylistStatus status = getStatus(applicationContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * whether this service is in the process of expanding a playlist
     * @param applicationContext should be an application context
     * @return true if in PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(final ContextWrapper applicationContext)
    {
        return getStatus(applicationContext) == PlaylistStatus.EXPANDING;
    }

    //keys used for SharedPreferences
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * @param applicationContext should be an application context
     * @return status of this service for a particular context, after this service has been run for that context
     */
    static PlaylistStatus getStatus(final ContextWrapper applicationContext)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = applicationContext.getSharedPreferences(SHARED_PREFERENCES_NAME,
                  Context.MODE_PRIVATE);
        // With no saved status this returns UNKNOWN.
        if(preferences != null && preferences.contains(KEY_PLAYLIST_STATUS))
        {
            final String status = preferences.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // A saved name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            s = PlaylistStatus.valueOf(status);
        }
        return s;
    }

    /**
     * @return common prefix of the names used by this service
     */
    public static String getPrefix()
    {
        // Matches the action and broadcast names only; the extras start with
        // "com.MiviVan.PlaylistManager." instead.
        return "com.MiviVan.Audio218354.PlaylistManager.";
    }

    /**
     * create intent for launching this service to load a playlist, regardless of its age
     * @param applicationContext should be an application context
     * @param filename playlist filename
     * @return new intent
     */
    static Intent createLoadIntent(final Context applicationContext, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null,
                  applicationContext, Audio218354_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts any age. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    //rest are extras for the Intents, representing the data for this object

    /**
     * playlist file to load or save
     */
    private static final String EXTRA_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
              "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
              "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * empty constructor required by Android SDK (a service is given a name to be easily identifiable during debugging)
     */
    public Audio218354_PlaylistManager()
    {
        super("Audio218354_PlaylistManager");
    }

    /**
     * set current playlist for this class (this may or may not be saved to disk)
     * @param playlist new current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Static, so it is shared by every instance and outlives a stopped service while the
        // process lives.
        currentPlaylist = playlist;
    }

    /**
     * @return current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        Playlist playlist = currentPlaylist;
        return playlist;
    }

    /**
     * load a playlist to memory
     * @param filename playlist file
     * @param maxAgeMilliseconds maximum accepted age of the playlist; 0 or less accepts any age
     * @return a playlist, or null if it failed to be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so age counts from the start of the load.
                // Example: max age 86,400,000 with a stored timestamp 90,000,000 ms earlier gives
                // STALE and a null result.
                final long fileDate = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null, so the status
                // stays at what the caller set.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long storedDate = playlistLoader.timestamp;
                    final long ageMilliseconds = fileDate - storedDate;
                    // A timestamp in the future (negative age) also counts as stale, but only when
                    // a positive max age is given.
                    if(maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before currentPlaylist is replaced in
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist); //change play list for any playing service, if any
                    }
                }
            }
            catch(final FileNotFoundException fnfe)
            {
                // FileNotFoundException extends IOException, so its catch must stay first or
                // missing files would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * save a playlist to disk (may happen after expanding a playlist)
     * @param playlist playlist to be saved
     * @param filename filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
        // broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the loader is replaced, so onDestroy does not stop this save.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader from an earlier load, so cancel and onDestroy act on the
            // newest one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns here so a successful save skips the error path below.
                return;
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * remember status in memory and in SharedPreferences
     * @param status new status
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // commit() writes synchronously, so getStatus elsewhere sees the new value once setStatus
        // returns.
        saveStatusPref(KEY_PLAYLIST_STATUS, status);
    }

    /**
     * broadcast a playlist save, so another component can update its status
     * @param filename filename
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcaster is set in onCreate, so every broadcast method needs onCreate to have run
        // first.
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * save status in SharedPreferences, so another component, when initialized, can remember where this left
     * @param key key
     * @param value value associated with key
     */
    private void saveStatusPref(final String key, final PlaylistStatus value)
    {
        final SharedPreferences preferences =
                  getSharedPreferences(SHARED_PREFERENCES_NAME,
                            Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null)
            {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * broadcast a failure or cancellation, so another component can update its status
     * @param filename filename, if any
     * @param id playlist id, if any
     */
    private void broadcastError(final String filename, final String id)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null)
        {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * make a loaded playlist the current one and broadcast it
     * @param playlist loaded playlist
     * @param filename file it was loaded from
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if(playlist != null)
        {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only when a broadcast goes out; a null playlist changes
            // nothing and sends nothing.
            currentPlaylist = playlist;
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(messageIntent);
        }
    }

    /**
     * broadcast that no playlist could be loaded, along with the current status
     * @param filename file that was to be loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * make an expanded playlist the current one and broadcast it
     * @param playlist expanded playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if(playlist != null)
        {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(messageIntent);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is not told to stop, so a save in progress can finish.
        if(status != PlaylistStatus.SAVING && playlistLoader != null &&
               (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            // Runs on the IntentService worker thread, one intent at a time. Cancel is handled on
            // the main thread in onStartCommand, which is why the shared fields are volatile.
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only
                // when the extra is missing, since createLoadIntent always sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24);
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked only after loading. A cancel during the load gives
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is left
                    // unchanged.
                    if(cancelled == false &&
                           (playlistLoader == null || playlistLoader.isCancelled() == false) &&
                           (playlistExpander == null || playlistExpander.isCancelled() == false))
                    {
                        if(playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING after a failed or cancelled loader.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local copy keeps the id and the title from the same playlist even if
                // setCurrentPlaylist runs during the expansion.
                final Playlist currentPlaylistLocal = currentPlaylist;
                if(currentPlaylistLocal != null)
                {
                    final String currentPlaylistLocalId = currentPlaylistLocal.id;
                    // Missing resource id extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveLocal = false;
                    // A null filename still reads the save flag, and the save then ends in
                    // ERROR_SAVING. An empty filename turns saving off.
                    if(!"".equals(filename))
                    {
                        saveLocal = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // cancelled is only ever set to true, so every later intent handled by this
                    // instance takes its cancel path.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocal.id);
                    }
                    else if(currentPlaylistLocal != null)
                    {
                        final Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylistLocal.id, currentPlaylistLocal.name);
                            if(playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                //carry the current playlist's properties over to the expanded one
                                expander.description = currentPlaylistLocal.description;
                                expander.mediaTitleFormat = currentPlaylistLocal.mediaTitleFormat;
                                expander.mediaArtistTitle = currentPlaylistLocal.mediaArtistTitle;
                                expander.mediaDescriptionFormat = currentPlaylistLocal.mediaDescriptionFormat;
                                playlist = expander
                                          .addTracks(files, titles, descriptions, trackTypes)
                                          .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during the build takes
                    // precedence over the result.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported before building.
                    }
                    else if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocalId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist); //change play list for any playing service, if any
                        // The broadcast goes out before the save, so clients get the expanded
                        // playlist without waiting for the write. A failed save sends its own
                        // error broadcast afterwards.
                        broadcastPlaylistExpanded(playlist);
                        if(saveLocal)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistLocalId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                //handled in onStartCommand
            }
        }
    }

    /**
     * handle a cancel request at once, before the queued intents are processed
     * @param intent intent that started the service
     * @param flags start flags
     * @param startId start id
     * @return value from IntentService
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
              final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread before any queued intents are handled, and reaches
                // the worker through the volatile fields.
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() with no start id stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }
        // super queues this intent too, so a cancel intent also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
