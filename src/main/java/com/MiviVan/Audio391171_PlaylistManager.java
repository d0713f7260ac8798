/*
 * Runs playlist loading, expanding and saving as queued IntentService work on one background
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE: loading reads a named file through a PlaylistLoader, expanding rebuilds the
 * static current playlist with tracks from four resource string arrays through a PlaylistBuilder,
 * and saving writes the current playlist through a loader. Every status change goes through
 * setStatus, which keeps it in a field and in shared preferences so the static helpers can query
 * it from any context. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * worker and marks the active loader and builder cancelled; the worker checks those marks after
 * its slow step.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio391171_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, before any intent is handled; every result and error broadcast goes through
     * it, so broadcasts stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Loader of the load or save in progress; volatile because onStartCommand and onDestroy read
     * it and set its state on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private static final String ACTION_LOAD = "com.MiviVan.Audio391171.PlaylistManager.action.LOAD";
    /**
     * Builder of the expansion in progress, shared across threads the same way as playlistFile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private static final String ACTION_EXPAND = "com.MiviVan.Audio391171.PlaylistManager.action.EXPAND";
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading or before
     * building.
     */
    private volatile boolean cancelRequested;
    private static final String ACTION_SAVE = "com.MiviVan.Audio391171.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.MiviVan.Audio391171.PlaylistManager.action.CANCEL";
    /**
     * In-memory copy of the value persisted under the STATUS key; broadcastError and the
     * NOT_LOADED broadcast send its name, so callers set it before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String BROADCAST_PLAYLIST_LOADED = "com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.MiviVan.Audio391171.PlaylistManager.broadcast.ERROR";
    /**
     * Static so the static accessors can reach it; LOAD and EXPAND replace it on success, while
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without this
     * extra gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.MiviVan.Audio391171.PlaylistManager.action.LOAD", null, paramContext, Audio391171_PlaylistManager.class);
        localIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, stale, unreadable, cancelled
     * or failed; the status is set for each case except cancel or failure, where it stays LOADING
     * for onHandleIntent to settle.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        PlaylistStatus localPlaylistStatus;
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist localPlaylist = null;
        if (this.playlistFile != null) {
            try {
                // Taken before load runs, so the age computed below counts the load time too.
                long l = System.currentTimeMillis();
                Object localObject = this.playlistFile;
                ((Playlist.PlaylistLoader) localObject).load(this, paramString);
                // A cancelled or failed load skips reading and returns null without touching the
                // status.
                if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed())) {
                    // l becomes the file's age: with the default max age of 86,400,000 ms, a file
                    // stamped 1,000 ms before load started passes, while one stamped 172,800,000
                    // ms before fails and is reported STALE.
                    l -= this.playlistFile.timestamp;
                    // a positive max age rejects files saved too long ago or in the future
                    if ((paramLong > 0L) && ((l < 0L) || (l > paramLong))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localObject = this.playlistFile;
                    Context localContext = this;
                    localPlaylist = ((Playlist.PlaylistLoader) localObject).read(localContext);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent decides whether
                    // to broadcast it or report a cancellation.
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        return localPlaylist;
    }

    /**
     * Lets other components ask for the status without a service instance; a missing key or
     * unreadable preferences give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.MiviVan.Audio391171.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            if (localSharedPreferences.contains("STATUS")) {
                String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                localPlaylistStatus = PlaylistStatus.valueOf(str);
            }
        }
        return localPlaylistStatus;
    }

    /**
     * The action strings below all start with this prefix.
     */
    public static String getActionPrefix() {
        return "com.MiviVan.Audio391171.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; either missing, or a save that throws
     * IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        PlaylistStatus localPlaylistStatus;
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile so a CANCEL or onDestroy can see the save in progress.
            this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                Playlist.PlaylistLoader localPlaylistLoader = this.playlistFile;
                Context localContext = this;
                localPlaylistLoader.save(localContext, paramString);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the file name, not a playlist id.
                broadcastSaved(paramString);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        // Reached both from invalid arguments and from a caught IOException, since the success
        // path returns early.
        localPlaylistStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(localPlaylistStatus);
        // A null file name is simply left out of the error intent.
        broadcastError(paramString, null);
    }

    /**
     * Writes the field and the preference together so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        persistStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastSaved(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on to its
     * next step.
     */
    private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.MiviVan.Audio391171.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                String str = paramPlaylistStatus.name();
                localEditor.putString(paramString, str);
                localEditor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; STATUS always holds the current status,
     * which each caller sets just before this.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last setStatus even from
     * a different component.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One instance is shared within the process, so receivers registered on it elsewhere get
        // these broadcasts.
        android.support.v4.content.LocalBroadcastManager localManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.broadcastManager = localManager;
    }

    @Override
    public void onDestroy() {
        // An active load or save is marked cancelled unless the status is SAVING, so a save the
        // worker has started is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)
                && (this.playlistFile.isSaving() || this.playlistFile.isLoading())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only a builder that is still running or pending is cancelled.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public Audio391171_PlaylistManager() {
        super("Audio391171_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String str = paramIntent.getAction();
            if (ACTION_LOAD.equals(str)) {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // empty file name case.
                setStatus(PlaylistStatus.LOADING);
                String localFileName = paramIntent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets 86,400,000 ms, which is 24 hours;
                // createLoadIntent passes 0, which disables the check.
                long l2 = paramIntent.getLongExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((localFileName != null) && (!"".equals(localFileName))) {
                    Playlist localPlaylist = loadPlaylist(localFileName, l2);
                    Playlist.PlaylistLoader localPlaylistLoader = this.playlistFile;
                    // Any of three cancel signals wins over the load result: the CANCEL flag, a
                    // loader marked cancelled, or a builder marked cancelled.
                    if ((!this.cancelRequested) && ((localPlaylistLoader == null) || (!localPlaylistLoader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (localPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // Assigned before sending so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = localPlaylist;
                            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", localFileName);
                            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // STATUS tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.STATUS", this.status.name());
                            localIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", localFileName);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFileName, null);
                    }
                    return;
                }
                // A null or empty file name never reaches loadPlaylist.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(localFileName, null);
                return;
            }
            if (ACTION_EXPAND.equals(str)) {
                // Set before the null check so EXPANDING shows for the whole request, including
                // the ERROR_EXPANDING case below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist1 = currentPlaylist;
                if (localPlaylist1 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = localPlaylist1.id;
                // Four resource ids of parallel string arrays: file names, titles, descriptions
                // and track types, passed in that order to addTracks.
                int i1 = paramIntent.getIntExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", 0);
                int i2 = paramIntent.getIntExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int i3 = paramIntent.getIntExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i4 = paramIntent.getIntExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String localFileName = paramIntent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test, so with SAVE_AFTER_EXPANDING true
                // it reaches savePlaylist, which reports ERROR_SAVING.
                boolean bool = (!"".equals(localFileName))
                        && paramIntent.getBooleanExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist localPlaylist2 = null;
                // A CANCEL that arrived before this point skips building and is reported here,
                // with the playlist id and no file name.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist1.id);
                } else if (localPlaylist1 != null) {
                    Resources localResources = getResources();
                    if (localResources != null) {
                        this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
                        if (this.expander != null) {
                            String[] localFiles = localResources.getStringArray(i1);
                            String[] localTitles = localResources.getStringArray(i2);
                            String[] localDescriptions = localResources.getStringArray(i3);
                            String[] localTrackTypes = localResources.getStringArray(i4);
                            Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
                            // The expanded playlist keeps the source playlist's id, name,
                            // timestamp, author, description and category and only gains the
                            // tracks.
                            localPlaylistBuilder.timestamp = localPlaylist1.timestamp;
                            localPlaylistBuilder.author = localPlaylist1.author;
                            localPlaylistBuilder.description = localPlaylist1.description;
                            localPlaylistBuilder.category = localPlaylist1.category;
                            localPlaylist2 = localPlaylistBuilder.addTracks(localFiles, localTitles, localDescriptions, localTrackTypes).build();
                        }
                    }
                }
                if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported before building.
                    return;
                }
                // A cancel that lands while addTracks or build runs is caught here, and any built
                // playlist is dropped.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (localPlaylist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the EXPANDED broadcast goes
                    // out before the optional save, which then moves the status through SAVING to
                    // SAVED or ERROR_SAVING with its own broadcast.
                    AudioService.onPlaylistExpanded(localPlaylist2);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = localPlaylist2;
                    localIntent.putExtra("com.MiviVan.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                    if (bool) {
                        savePlaylist(localPlaylist2, localFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(str)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its arguments are valid; a null current
                // playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.MiviVan.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // cancellation is handled here so it is not queued behind running work
        if ((paramIntent != null) && ACTION_CANCEL.equals(paramIntent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistFile != null) {
                // Marking the loader cancelled makes isCancelled true for the worker's checks
                // after load returns.
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads Android to call onDestroy, which cancels whatever is
            // still marked as running.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
