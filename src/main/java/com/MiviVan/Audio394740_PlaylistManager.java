/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. A load reads a file through Playlist.PlaylistLoader and keeps the
 * result in the static loadedPlaylist. An expand rebuilds that stored playlist from four
 * string-array resources and replaces it. A save writes a playlist to a named file. The current
 * status lives in a volatile field and is also persisted to shared preferences, so other
 * components can query it through the static getters, and ACTION_CANCEL is caught in
 * onStartCommand so it can stop work already in progress.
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

public class Audio394740_PlaylistManager extends IntentService {
  // Action to load a playlist from a file
  private static final String ACTION_LOAD_PLAYLIST = getPackagePrefix()+"action.LOAD";
  // Action to expand a playlist
  private static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix()+"action.EXPAND";
  // Action to save a playlist to a file
  private static final String ACTION_SAVE_PLAYLIST = getPackagePrefix()+"action.SAVE";
  // Action to cancel loading or expanding
  private static final String ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";
  // Playlist was saved
  private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
  // Playlist was loaded
  private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
  // Playlist was not loaded. The status extra tells why
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  // Playlist was expanded
  private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
  // Cancellations and other errors
  private static final String BROADCAST_ERROR = getPackagePrefix()+"broadcast.ERROR";
  // Id of the playlist
  private static final String EXTRA_PLAYLIST_ID = "com.MiviVan.PlaylistManager.extra.PLAYLIST_ID";
  // Name of the status at the time of the broadcast
  private static final String EXTRA_STATUS = "com.MiviVan.PlaylistManager.extra.STATUS";
  // Playlist file name; used by load, save and expand
  static final String EXTRA_PLAYLIST_FILENAME = "com.MiviVan.PlaylistManager.extra.FILENAME";
  // The playlist file max age (in ms); older files are considered stale.
  // Default is 1 day (86400000 ms).
  static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  // The following extras apply ONLY to ACTION_EXPAND_PLAYLIST
  // Save the playlist after expanding it
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Resource ID for the resource files list
  static final String EXTRA_FILES_RESOURCE_ID = "com.MiviVan.PlaylistManager.extra.FILES_RES_ID";
  // Resource ID for the resource titles list
  static final String EXTRA_TITLES_RESOURCE_ID = "com.MiviVan.PlaylistManager.extra.TITLES_RES_ID";
  // Resource ID for the resource descriptions list
  static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  // Resource ID for the resource track types list
  static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Shared preferences file and key holding the status
  private static final String PREFS_NAME = "com.MiviVan.Audio394740.PlaylistManager";
  /**
   * Key under which putStatusPref stores the PlaylistStatus name and getStatus reads it back.
   */
  private static final String STATUS = "STATUS";
  /**
   * Loader of the current load or save. It is volatile because onStartCommand and onDestroy set
   * its state to CANCELLED from the main thread while the worker thread may be using it.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Builder of the current expansion, kept in a field so onStartCommand and onDestroy can cancel
   * it from outside the worker thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by ACTION_CANCEL. It is checked after a load returns and before an expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last setStatus call; its name is sent as EXTRA_STATUS in error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Loaded playlist. Could be null if any problem was encountered: bad input, exception
  private static Playlist loadedPlaylist;
  /**
   * Assigned in onCreate; every broadcast method depends on it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio394740_PlaylistManager() {
    // The name is handed to IntentService, which uses it for its worker thread.
    super("Audio394740_PlaylistManager");
  }

  /**
   * Builds an explicit load intent for this service. The max age of 0 turns off the staleness
   * check, since loadPlaylist only tests age when maxFileAge > 0.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio394740_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                                context, Audio394740_PlaylistManager.class);
    intent.putExtra(Audio394740_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
                    filename);
    // A max age of 0 means the file is never considered stale.
    intent.putExtra(Audio394740_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getPackagePrefix() {
    String packageName = "com.MiviVan.Audio394740.PlaylistManager";
    // Returns the fixed name with a trailing dot, so suffixes can be appended directly.
    return packageName + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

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
        stopSelf();
      }
    }
    // The cancel intent is still queued by super, and onHandleIntent ignores it when it arrives.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // Default max age is 1 day
        final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                                                86400000L);
        
        // A null or empty filename skips loading entirely and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylistTmp = loadPlaylist(filename, maxAge);
          // Both the service flag and the loader or builder states are checked because a cancel
          // can arrive while loadPlaylist is running.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or the
            // loader was cancelled or failed with the status left at LOADING; the not-loaded
            // broadcast carries that status name.
            if (loadedPlaylistTmp != null) {
              if (loadedPlaylistTmp != null) {
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, so a failed load leaves the previous playlist in
                // place.
                loadedPlaylist = loadedPlaylistTmp;
                outIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistTmp.id);
                broadcastManager.sendBroadcast(outIntent);
              }
            } else {
              Intent outIntent = new Intent();
              outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              outIntent.putExtra(EXTRA_STATUS, status.name());
              outIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
              broadcastManager.sendBroadcast(outIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistTmp = null;
        // Reads the static field once, so a concurrent setLoadedPlaylist cannot swap the source
        // halfway through an expansion.
        final Playlist playlistToExpand = loadedPlaylist;
        if (playlistToExpand != null) {
          final String loadedPlaylistId = playlistToExpand.id;
          // Each resource ID defaults to 0, which is not a valid resource, so getStringArray would
          // throw Resources.NotFoundException; callers must supply all four IDs.
          final int resourcesFilesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
          final int resourcesTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
          final int resourcesDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
          final int resourcestrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
          final String saveAsFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(saveAsFilename);
          
          // Expand the playlist. Failures leave playlistTmp null
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else if (playlistToExpand != null) {
            final Resources r = getResources();
            if (r != null) {
              // The builder takes the id and name, copies the other metadata from the source, and
              // takes its tracks only from the four resource arrays.
              expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
              if (expander != null) {
                final String[] fileNames = r.getStringArray(resourcesFilesResourceId);
                final String[] titles = r.getStringArray(resourcesTitlesResourceId);
                final String[] descriptions = r.getStringArray(resourcesDescriptionsResourceId);
                final String[] trackTypes = r.getStringArray(resourcestrackTypesResourceId);
                expander.description = playlistToExpand.description;
                expander.author = playlistToExpand.author;
                expander.version = playlistToExpand.version;
                expander.iconUrl = playlistToExpand.iconUrl;
                playlistTmp = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The early-cancel branch has already broadcast its error; this check keeps a second one
          // from being sent.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported before building.
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else {
            if (playlistTmp != null) {
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService receives the expanded playlist; loadedPlaylist is replaced after this.
              AudioService.onPlaylistExpanded(playlistTmp);
              if (playlistTmp != null) {
                Intent outintent = new Intent();
                outintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                outintent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlistTmp;
                outintent.putExtra(EXTRA_PLAYLIST_ID, playlistTmp.id);
                broadcastManager.sendBroadcast(outintent);
              }
              // The save runs after the expanded broadcast, so receivers see EXPANDED before SAVED
              // or the saving error.
              if (saveAfterExpanding) {
                savePlaylist(playlistTmp, saveAsFilename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, loadedPlaylistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is stored statically; a null playlist or a null or empty name
        // ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
// Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Writing the preference on every change keeps the static getters in step with this instance's
   * field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
// Also persist the status in shared preferences
    putStatusPref(Audio394740_PlaylistManager.STATUS, status);
  }

  /**
   * Carries the current status name, plus the filename and playlist id only when they are
   * non-null.
   */
  private void broadcastError(String filename, String loadedPlaylistId) {
    Intent outintent = new Intent();
    outintent.setAction(BROADCAST_ERROR);
    outintent.addCategory(Intent.CATEGORY_DEFAULT);
    outintent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      outintent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    }
    if (loadedPlaylistId != null) {
      outintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
    }
    broadcastManager.sendBroadcast(outintent);
  }

  /**
   * Every path that does not return early, whether bad input or an IOException, ends in
   * ERROR_SAVING and an error broadcast; a successful save returns before reaching it.
   */
  private void savePlaylist(Playlist playlist, String saveAsFilename) {
    if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in playlistFile so onStartCommand and onDestroy can reach the loader during the save.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, saveAsFilename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(saveAsFilename);

          return;
        } catch(IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveAsFilename, null);
  }

  /**
   * Lets other code supply the playlist that a later expand or save will use, without loading it
   * from a file.
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Audio394740_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * These checks read the persisted preference rather than the volatile field, so they work
   * without a service instance. A status written before the process ended stays in place until the
   * next setStatus.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      if (prefs.contains(Audio394740_PlaylistManager.STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(Audio394740_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  private void putStatusPref(String key, PlaylistStatus status) {
    // We need an Editor object to make preference changes.
    SharedPreferences.Editor editor;
    SharedPreferences settings = getSharedPreferences(
                                   PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
      if (editor != null ) {
        editor.putString(key, status.name());
        // commit writes synchronously; callers run on the worker thread, apart from any other code
        // that calls setStatus.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent outIntent = new Intent();
    outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(outIntent);
  }

  /**
   * While the status is SAVING, the loader is left untouched. Otherwise a loader that is still
   * loading or saving is marked CANCELLED, and a builder that is pending or running is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isLoading() || playlistFile.isSaving()) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Returns null on every outcome except a fresh, successful read, and records the reason in the
   * status. A cancelled or failed loader returns null with the status left as LOADING.
   */
  private Playlist loadPlaylist(String sourcePlaylistFilename, long maxFileAge) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before the load, so the age compares the file timestamp with the
        // moment the load began.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, sourcePlaylistFilename);
        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
          playlist = null;
        } else {
          long age = now - playlistFile.timestamp;
          // A negative age (clock set back) also counts as stale
          if (maxFileAge > 0L && (age < 0L || age > maxFileAge)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist and sends
            // the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
}
