/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast that uses the action
 * and extra constants below. Each step writes a PlaylistStatus both to a volatile field and to
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers. A loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE later read, so they act on whatever a previous load, expand or setLoadedPlaylist
 * left there. Cancellation arrives on the main thread in onStartCommand and reaches the worker
 * through volatile flags and the current loader's and builder's cancel state.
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
 * Loads, expands and saves playlists on the worker thread of an IntentService, and
 * reports the results through local broadcasts.
 * 
 * Any component can explicitly cancel the ongoing operation and stop the service by
 * sending an intent to it with the cancel action.
 */
public class Audio391193_PlaylistManager extends IntentService {
	
	/**
	 * Command and broadcast actions share this prefix; broadcast actions add a further
	 * "broadcast." segment, so the two kinds differ.
	 */
	private static final String ACTION_PREFIX = 
			"com.MiviVan.Audio391193.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String EXTRA_PREFIX = "com.MiviVan.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";	
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
	 * loadPlaylist, which accepts any age when the limit is at or below zero.
	 */
	static Intent createLoadIntent(Context context, String file) {	
		Intent intent = new Intent(Audio391193_PlaylistManager.ACTION_LOAD, 
				null, context, Audio391193_PlaylistManager.class);		
		intent.putExtra(Audio391193_PlaylistManager.EXTRA_FILENAME, file);
		intent.putExtra(Audio391193_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Default maximum age of a playlist file that is loaded; older files are
	 * reported as stale.
	 */
	private static final long TRACK_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * Preferences file holding the last status under KEY_STATUS, written by every updateStatus and
	 * read by readStatus, so the status outlives the service instance.
	 */
	private static final String PLAYLIST_STATUS_PREFERENCES = 
			"com.MiviVan.Audio391193.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Loader or saver for the current request, replaced by each load and each save; volatile
	 * because onStartCommand and onDestroy set its state to CANCELLED from the main thread while
	 * the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Builder of the current expand request, cancelled from the main thread in the same way.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static, so it outlives each IntentService run, which stops itself once its queue is empty;
	 * set by a successful load or expand and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent and not cleared in this instance; the load path checks it after
	 * reading and the expand path before building.
	 */
	private volatile boolean cancelRequested;

	public Audio391193_PlaylistManager() {
		super("Audio391193_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved; otherwise maps the stored enum name back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_STATUS_PREFERENCES, 
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Based on the persisted status rather than the field, so it can be called without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The broadcaster is obtained here, before any onHandleIntent call, since every result path
	 * sends through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, whereas onHandleIntent queues it
	 * behind the request in progress, so a cancel here reaches a running load or expand at once.
	 * The cancel intent still goes through super to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// Stopping the service leads to onDestroy, which cancels a loader or builder that is
			// still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While status is SAVING the file is not marked CANCELLED, so stopping the service does not
	 * interrupt a write in progress.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null)
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// Unlike the loader, the builder is cancelled whatever the status is.
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time; each branch first sets a status so pollers
	 * see the phase, then reports its outcome through a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
            	
            	final String file = intent.getStringExtra(EXTRA_FILENAME);
            			            	
            	// A missing extra falls back to the 24-hour default of 86,400,000 ms;
            	// createLoadIntent always sets 0 instead.
            	final long ageMillis = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            					TRACK_AGE_MILLISECS_DEFAULT);
            	           	
            	// A null or empty name skips loading and is reported as ERROR_LOADING.
            	if (file != null && !"".equals(file)) {
	            	Playlist playlist = loadPlaylist(file, ageMillis);
					// Checked after loading because the loader reads on this thread; a load
					// cancelled from onStartCommand midway is reported as CANCELLED_LOADING rather
					// than as not loaded.
					if (cancelRequested
							|| playlistFile != null && playlistFile.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						
					} else {
						// A null playlist means loadPlaylist did not return one; the status it
						// set, such as STALE or NOT_FOUND, travels in the not-loaded broadcast.
						if (playlist != null) {
							broadcastPlaylistLoaded(file, playlist);
						} else {
							broadcastPlaylistNotLoaded(file);
						}
					}
						 
            	} else {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(file, null);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	// Local copy of the shared playlist, so a later change to the static field does
            	// not affect this expand.
            	final Playlist playlist = loadedPlaylist;
            	            	            	            	           	
            	if (playlist != null) {
            		final String playlistId = playlist.id;
            		
					boolean savePlaylist = false;
					Playlist expandedPlaylist = null;
            		
	            	// Each resource id defaults to 0 when absent; the four arrays looked up by
	            	// these ids are handed together to addTracks.
	            	final int filesResId = 
	            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = 
	            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = 
	            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = 
	            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	final String file = intent.getStringExtra(EXTRA_FILENAME);
	            	
	            	// Needs the flag and a non-empty name; a null name passes this test, but
	            	// savePlaylist then reports ERROR_SAVING.
	            	savePlaylist = 
	            			!"".equals(file) && 
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// expand the loaded playlist with the tracks from the resource arrays
	            	do {
				        // The do-while(false) block lets this cancel check leave early with break
				        // while the outcome is still decided once below.
				        if (cancelRequested) {
				        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        	broadcastError(null, playlistId);
							break;
				        }
						
				        if (playlist != null) {
				        	Resources resources = getResources();
				        	if (resources != null) {
				        		
					        	// A new builder per expand takes the loaded playlist's id and
					        	// name; its description, image, author and category are copied
					        	// next, before the tracks are added.
					        	playlistExpander = 
										new Playlist.PlaylistBuilder(
												playlist.id, playlist.name);
					        	if (playlistExpander != null) {
					        		
					        		final String[] files = 
					                		resources.getStringArray(filesResId);
					        		final String[] titles = 
					                		resources.getStringArray(titlesResId);
					        		final String[] descriptions = 
					                		resources.getStringArray(descriptionsResId);
					        		final String[] trackTypes = 
					                		resources.getStringArray(trackTypesResId);
					        						        		
					        		playlistExpander.description = playlist.description;
					        		playlistExpander.image = playlist.image;
					        		playlistExpander.author = playlist.author;
					        		playlistExpander.category = playlist.category;
					        		expandedPlaylist = playlistExpander.addTracks(files, titles, 
					        				descriptions, trackTypes).build();
					        	}
				        	}
				        }		        			
	        		} while (false);
	            	
					// Checked in order: an early cancel has already broadcast, a builder cancelled
					// during addTracks or build comes next, and only then does a built playlist
					// count as success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null) {        
					    updateStatus(PlaylistStatus.EXPANDED);
					    // AudioService is told before the broadcast; broadcastPlaylistExpanded
					    // also replaces loadedPlaylist with the expanded one, so a later
					    // ACTION_SAVE writes it.
					    AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (savePlaylist)
							savePlaylist(expandedPlaylist, file);					
					} else {
						// Reached when no resources or no build result were available.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}        	    	
            	} else {
            		// Nothing was loaded, so there is no playlist id to report.
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}           	            	
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	
            	String file = intent.getStringExtra(EXTRA_FILENAME);
            	           	            	            	
            	// Saves whatever loadedPlaylist holds at this moment; a null playlist or name ends
            	// in ERROR_SAVING.
            	savePlaylist(loadedPlaylist, file);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }            
        }
	}
	
	/**
	 * Returns the playlist only when the file is read fresh; a stale file sets STALE, a missing
	 * one NOT_FOUND and an IOException ERROR_LOADING, each returning null. Example: with a limit
	 * of 86,400,000 ms, a file stamped 25 hours earlier has age 90,000,000, above the limit, so
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxTrackAgeMillis) {
		Playlist playlist = null;    
	    
		// always instantiate a new one, do not reuse
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
    	
			try {
				// Taken before loading, so the age is measured against the start of the request
				// rather than after a slow read.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
			
				// only in case the service was not stopped or cancelled during reading
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					// a negative age means an invalid timestamp
					final long age = now - playlistFile.timestamp;
					// A limit of zero or below accepts any timestamp; otherwise a future
					// timestamp, giving a negative age, is also treated as stale.
					if (maxTrackAgeMillis <= 0
							|| age >= 0 && age <= maxTrackAgeMillis) {
						playlist = playlistFile.read(this);
						updateStatus(PlaylistStatus.FRESH);					
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it and stores it in loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}	    	    	        	
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
		
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}    	
		
		return playlist;
	}
	
	/**
	 * Success returns early after SAVED and its broadcast; a null playlist, a null or empty name,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 	
        		&& filename != null && !"".equals(filename)) {       
			// Set here as well because the expand path calls this directly, so pollers see SAVING
			// during the write and onDestroy leaves the write running.
			updateStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
 
        	try {
        		playlistFile.save(this, filename);
        		updateStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			
				return;
				
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Also stores the playlist as loadedPlaylist, so the broadcast carries only the file name and
	 * id and receivers can fetch the playlist through getLoadedPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
	        Intent localIntent = new Intent();
	        localIntent.setAction(PLAYLIST_LOADED);
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        loadedPlaylist = playlist;
	        
	        localIntent.putExtra(EXTRA_FILENAME, filename);
	        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(localIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the reason nothing was loaded, as set by loadPlaylist.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);	
    }
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
	        Intent localIntent = new Intent();
	        localIntent.setAction(PLAYLIST_EXPANDED);
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        loadedPlaylist = playlist;
	        
	        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(localIntent);
		}
	}
	
	/**
	 * File name and id are added only when known; EXTRA_STATUS tells which phase failed or was
	 * cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent); 
    }
	
	/**
	 * Updates the field and the preferences together, so in-process checks and readStatus agree.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
    }
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(PLAYLIST_STATUS_PREFERENCES, 
				Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows is sent.
				editor.commit();
			}
		}
    }
}
