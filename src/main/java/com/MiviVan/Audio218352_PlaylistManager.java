package com.MiviVan;

import android.app.AlarmManager;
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
 * IntentService that loads, expands and saves the playlist
 * in a background thread and broadcasts the results.
 */
public class Audio218352_PlaylistManager extends IntentService
{
  /** Prefix for action names and broadcast events. */
  public static final String PREFIX = "com.MiviVan.Audio218352.PlaylistManager.";
  /** Name of the SharedPreferences file holding the status */
  static final String PREFS_NAME = "com.MiviVan.Audio218352.PlaylistManager";
  /** Prefix for action names in Intents */
  public static final String PREFIX_ACTION = PREFIX + "action.";
  /** Prefix for broadcast events */
  public static final String PREFIX_BROADCAST = PREFIX + "broadcast.";
  /** Prefix for EXTRA names */
  public static final String PREFIX_EXTRA = "com.MiviVan.PlaylistManager.extra.";


  /** EXTRA description for setting maximum age in milliseconds */
  public static final String EXTRA_MAX_AGE_MSECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
  /** EXTRA description for loaded playlist ID string */
  public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
  /** EXTRA description for filename (absolute path) */
  public static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
  /** EXTRA description for file names resource ID */
  public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
  /** EXTRA description for track titles string array resource ID */
  public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
  /** EXTRA description for track descriptions string array resource ID */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
  /** EXTRA description for track types string array resource ID */
  public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
  /** EXTRA description for the name of the current status */
  public static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
  /** EXTRA description for flag saying playlist should be saved after being expanded */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";

  /** Default maximum age is 24 hours */
  static final long DEFAULT_MAX_AGE_MSECS = AlarmManager.INTERVAL_DAY;

  /** Intent action to load playlist */
  public static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";
  /** Intent action to expand playlist */
  public static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";
  /** Intent action to save playlist */
  public static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";
  /** Intent action to cancel current operation */
  public static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

  /** Broadcast event for successful playlist loading */
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";

  /** Broadcast event for failed playlist loading */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

  /** Broadcast event for successful playlist expanding */
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

  /** Broadcast event for successful playlist saving */
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";

  /** Broadcast event for error */
  public static final String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";


  /** Currently loaded playlist (only one allowed) */
  private static Playlist currentPlaylist;
  /** Current playlist status */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Set when ACTION_CANCEL was received */
  private volatile boolean cancelled;
  /** Loads or saves a playlist file in the background thread */
  private volatile Playlist.PlaylistLoader playlistStore;
  /** Builds a playlist from file resources in the background thread */
  private volatile Playlist.PlaylistBuilder expander;
  /** Broadcast Manager instance for local broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an instance named by the worker class name.
   */
  public Audio218352_PlaylistManager()
  {
    super("Audio218352_PlaylistManager");
  }

  /**
   * Sets up a LOAD intent with filename and max age EXTRAs.
   *
   * @param context Context to use
   * @param filename File name to use for loading the playlist
   * @return Intent configured for loading the playlist
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio218352_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // no maximum age
    intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from text file and returns it.
   * Sets the status to FRESH if the playlist was loaded,
   * and to STALE, NOT_FOUND or ERROR_LOADING if it was not.
   *
   * @param filename Path to Playlist file
   * @param maxAgeMsecs Maximum age of previously saved Playlist (in milliseconds)
   * @return Playlist instance if loaded successfully, null otherwise
   */
  private Playlist loadPlaylist(String filename, long maxAgeMsecs)
  {
    Playlist playlist = null;

    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null)  {
      try  {
        // The time is taken before open(), so the time spent opening is not added to the file's
        // age.
        long nowMsecs = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        // only read the file if it was correctly opened
        if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())  {
          long ageMsecs = nowMsecs - this.playlistStore.timestamp;

          // A max age of 0 or less turns off the age check. A negative age (file time after now)
          // counts as stale. Example: max 86400000 and age 90000000 gives STALE, and null is
          // returned.
          if ((maxAgeMsecs > 0) && ((ageMsecs < 0) || (ageMsecs > maxAgeMsecs)))  {
            setStatus(PlaylistStatus.STALE);
          } else  {
            playlist = this.playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException exc1)  {
        // This catch must stay before IOException; FileNotFoundException is its subclass, so
        // swapping the order does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException exc2)  {
        exc2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null also comes back when the open stopped or failed. In that case the status stays as the
    // caller set it (LOADING).
    return playlist;
  }

  /**
   * Read PlaylistManager status from SharedPreferences
   *
   * @param context Context with SharedPreferences
   * @return PlaylistStatus from SharedPreferences (UNKNOWN if not found)
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The status lives in SharedPreferences, so it outlives the process. If the process dies
    // mid-operation, LOADING, EXPANDING or SAVING stays stored.
    SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // "STATUS" must match the key that setStatus passes to saveStatus.
    if ((pref != null) && pref.contains("STATUS"))
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * For use in Fragments, checks if PlaylistManager was expanding a playlist from file resources.
   *
   * @param context Activity where the Fragment is located
   * @return true if playlist was being expanded
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * For use in Fragments, checks if PlaylistManager was loading a playlist or expanding it.
   *
   * @param context Activity where the Fragment is located
   * @return true if playlist was being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * For use in Fragments, checks if PlaylistManager was saving or expanding a playlist.
   *
   * @param context Activity where the Fragment is located
   * @return true if playlist was being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Gets the prefix string for PlaylistManager Intent actions and broadcasts
   */
  public static String getActionPrefix()
  {
    return PREFIX;
  }

  /**
   * Saves the playlist to file.
   *
   * @param playlist Playlist to be saved
   * @param filename Absolute path for storing playlist
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Nothing is written for a missing playlist or a null or empty path. Only ERROR_SAVING and an
    // error broadcast result.
    if ((playlist == null) || (filename == null) || "".equals(filename))  {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else  {
      // SAVING is set before the store exists, so onDestroy leaves a running save alone instead of
      // stopping it.
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore != null)  {
        try  {
          this.playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e)  {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sets the PlaylistManager status and saves to SharedPreferences
   *
   * @param status The PlaylistManager status
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field is set before it is persisted. broadcastError reads this.status, so it reports the
    // new value.
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Sends broadcast when playlist is successfully saved
   *
   * @param filename Absolute path where playlist was saved
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Updates key-value pair to SharedPreferences file "com.MiviVan.Audio218352.PlaylistManager"
   *
   * @param key    Name of the status value to save
   * @param status Status value to save
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null)  {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null)  {
        editor.putString(key, status.name());
        // commit() writes synchronously, so the status is on disk before any broadcast that
        // follows. Receivers calling readStatus then see it.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error message
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first, so the broadcast carries the reason for the error.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Gets the Playlist previously loaded with ACTION_LOAD
   * by the PlaylistManager service.
   *
   * @return Loaded Playlist instance
   */
  static Playlist getCurrentPlaylist()
  {
    return Audio218352_PlaylistManager.currentPlaylist;
  }

  /**
   * Sets the current Playlist.
   *
   * @param playlist Playlist to use as the current one
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audio218352_PlaylistManager.currentPlaylist = playlist;
  }


  /** Called by the system when the service is first created. Do not call this method directly. */
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so every broadcast below can rely on this being
    // set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** Called by the system to notify a Service that it is no longer used and is being removed.
   * All resources should be released. Do not call this method directly.
   */
  @Override
  public void onDestroy()
  {
    // if this service was stopped, stop all ongoing operations
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) &&
        (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
      this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // Only an expander that is still expanding or building is cancelled.
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * For each {@link Intent} object received, check action name
   * and load, expand or save Playlist
   *
   * @param intent Intent holding the action name and optional data
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)  {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))  {
        // load a saved playlist
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the default is 24 hours. createLoadIntent passes 0, which turns the age
        // check off.
        long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DEFAULT_MAX_AGE_MSECS);

        if ((filename == null) || "".equals(filename))  {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else  {
          Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
          // Cancellation is checked before the result. A playlist read before the cancel is
          // dropped, and CANCELLED_LOADING replaces FRESH.
          if (this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
              ((this.expander != null) && this.expander.isCancelled())) {
            // operation cancelled during loading
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null)  {
              // successfully loaded playlist from saved file
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_LOADED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field outlives this service instance. It is set before the broadcast,
              // so receivers calling getCurrentPlaylist get the new playlist.
              Audio218352_PlaylistManager.currentPlaylist = playlist;
              intent2.putExtra(EXTRA_FILENAME, filename);
              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(intent2);
            }
          } else  {
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the open stopped or failed.
            Intent intent3 = new Intent();
            intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent3.addCategory(Intent.CATEGORY_DEFAULT);
            intent3.putExtra(EXTRA_STATUS, this.status.name());
            intent3.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent3);
          }
        }
      } else if (ACTION_EXPAND.equals(action))  {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist set earlier by ACTION_LOAD or setCurrentPlaylist. Without one
        // it ends in ERROR_EXPANDING.
        Playlist loadedPlaylist = Audio218352_PlaylistManager.currentPlaylist;
        if (loadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistID = loadedPlaylist.id;
          // Callers must supply all four array IDs. Resources.getStringArray throws
          // Resources.NotFoundException for an ID that does not exist, such as the 0 default.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename with the flag set still reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;

          // build the playlist from the string array resources
          if (this.cancelled) {
            // operation cancelled during building
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          }
          else if (loadedPlaylist != null)  {
            Resources res = getResources();
            if (res != null)  {
              this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
              if (this.expander != null)  {
                String[] files = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descs = res.getStringArray(descsResID);
                String[] types = res.getStringArray(typesResID);

                // These copies keep the loaded playlist's uri, type, source and extra on the
                // expanded one, alongside id and name.
                this.expander.uri = loadedPlaylist.uri;
                this.expander.type = loadedPlaylist.type;
                this.expander.source = loadedPlaylist.source;
                this.expander.extra = loadedPlaylist.extra;
                expandedPlaylist = this.expander.addTracks(files, titles, descs, types).build();
              }
            }
          }

          // This is checked after build(), so a cancel during building gives CANCELLED_EXPANDING
          // even when a playlist came back.
          if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported before building.
          } else if ((this.expander != null) && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expandedPlaylist != null)  {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)  {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, so receivers
              // read the expanded version.
              Audio218352_PlaylistManager.currentPlaylist = expandedPlaylist;
              intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(intent2);
            }
            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first, then
            // SAVED or an error.
            if (saveAfterExpanding)
              // save the expanded playlist to filename (in EXTRA)
              savePlaylist(expandedPlaylist, filename);
          } else  {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
      } else if (ACTION_SAVE.equals(action))  {
        // save the current playlist to filename (given in EXTRA)
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audio218352_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is current.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  /** Called when the service is started.
   * Handles ACTION_CANCEL right away by stopping the running operations and the service,
   * then passes the Intent on to IntentService.onStartCommand.
   *
   * @param intent The Intent supplied to Context.startService(Intent); may be null
   * @param flags Additional data about this request
   * @param startId A unique integer representing this specific request to start
   * @return The value returned by IntentService.onStartCommand
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)  {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))  {
        // cancel current load/expand operation
        this.cancelled = true;
        if (this.playlistStore != null)
          this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
