package com.MiviVan;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

	/**
	 * Runs load, expand and save intents one at a time on the IntentService worker thread. Cancel
	 * is handled in onStartCommand on the main thread, so it is not queued behind them. Status is
	 * also kept in shared preferences so the static queries work without a service instance.
	 */
	public class Audio218347_PlaylistManager extends IntentService
	{
			/**
			 * Every broadcast and intent action name starts with this prefix. Extra names use a
			 * different prefix.
			 */
			public static String getActionPrefix()
			{
					return PLAYLIST_MANAGER_ACTION_PREFIX;
			}

			// Values associated with particular intents, messages, etc. are prefixed
			// with this constant
			final private static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.MiviVan.Audio218347" + ".PlaylistManager" + ".";

			// Intent extras are prefixed with this constant
			final private static String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.MiviVan" + ".PlaylistManager" + ".";

			// Broadcast intent actions

			/**
			 * PLAYLIST_SAVED is a local broadcast action that indicates that a
			 * playlist has been successfully saved. See the
			 * PLAYLIST_MANAGER_FILENAME_EXTRA extra value for details.
			 */
			final public static String
			PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST_ACTION =
				PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

			/**
			 * PLAYLIST_LOADED is a local broadcast action that indicates that a
			 * playlist has been successfully loaded. See the
			 * PLAYLIST_MANAGER_FILENAME_EXTRA extra value for details.
			 */
			final public static String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST_ACTION =
				PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";

			/**
			 * PLAYLIST_NOT_LOADED is a local broadcast action that indicates that a
			 * playlist has been not been loaded for some reason other than that
			 * the load was cancelled.  For example,
			 * the playlist file may not exist or may be stale.
			 */
			final public static String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
				PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";

			/**
			 * PLAYLIST_EXPANDED is a local broadcast action that indicates that a
			 * file/title/description/track type list
			 * has been successfully expanded into a playlist.
			 * See the PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA extra value for details.
			 */
			final public static String
			PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST_ACTION =
				PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";

			/**
			 * ERROR is a local broadcast action that indicates that an operation
			 * failed or was cancelled.
			 * See the PLAYLIST_MANAGER_STATUS_EXTRA extra value for details.
			 */
			final public static String
			PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION =
				PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast" + ".ERROR";

			/**
			 * PLAYLIST_MANAGER_STATUS_EXTRA holds the status of the playlist
			 * manager when the broadcast was sent.
			 */
			final private static String PLAYLIST_MANAGER_STATUS_EXTRA = 
				PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

			/**
			 * PLAYLIST_MANAGER_FILENAME_EXTRA holds the name of a file containing
			 * a playlist
			 */
			final private static String PLAYLIST_MANAGER_FILENAME_EXTRA = 
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

			/**
			 * PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA holds the id of a playlist
			 */
			final private static String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = 
				PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

			/**
			 * PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA holds the maximum allowable
			 * age (in milliseconds from now) of the playlist file
			 * to be loaded
			 */
			final private static String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA = 
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
			/**
			 * PLAYLIST_MANAGER_FILES_RES_ID_EXTRA holds a resource ID
			 * for a string array of files / radio stations
			 */
			final private static String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA =
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";

			/**
			 * PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA holds a resource ID
			 * for a string array of titles
			 */
			final private static String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA =
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";

			/**
			 * PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA holds a resource ID
			 * for a string array of descriptions
			 */
			final private static String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA =
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

			/**
			 * PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA holds a resource ID
			 * for a string array of track types
			 */
			final private static String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA =
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

			/**
			 * PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA holds a flag telling the
			 * expand action whether to save the resulting playlist
			 * or not
			 */
			final private static String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = 
					PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

			// Intent actions
			/**
			 * Asks the service to expand the loaded playlist with the string
			 * arrays named by the extras PLAYLIST_MANAGER_FILES_RES_ID_EXTRA,
			 * PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA,
			 * PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA and
			 * PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA.
			 * 
			 * Optional extras:
			 * 
			 * PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, a boolean
			 * indicating whether to save the expanded playlist or not.  
			 * 
			 * If true, also expects the extra
			 * value PLAYLIST_MANAGER_FILENAME_EXTRA, a String naming the file
			 * in which to save the playlist
			 */
			final public static String PLAYLIST_MANAGER_CONVERT_FILE_TO_PLAYLIST_ACTION =
					PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

			/**
			 * Asks the service to save the loaded playlist in the file
			 * whose name is in the string extra
			 * PLAYLIST_MANAGER_FILENAME_EXTRA. 
			 */
			final public static String
			PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION =
					PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

			/**
			 * Asks the service to load a playlist.
			 * 
			 * Expects the extras PLAYLIST_MANAGER_FILENAME_EXTRA,
			 * which names the playlist file, and
			 * PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
			 * the maximum allowed age of the file.
			 */
			final private static String
			PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION =
					PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

			/**
			 * Asks the service to cancel any expand or load that
			 * may be in progress.
			 */
			final public static String
			PLAYLIST_MANAGER_CANCEL_ACTION = 
					PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

			/**
			 * Builds an expanded playlist from resource arrays
			 */
			private volatile Playlist.PlaylistBuilder expander;

			/**
			 * Loads and saves playlist files
			 */
			private volatile Playlist.PlaylistLoader playlistFile;

			/**
			 * The last playlist successfully loaded or expanded
			 */
			private static Playlist loadedPlaylist;

			/**
			 * The status of this service
			 */
			private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

			/**
			 * A local broadcast manager
			 */
			private LocalBroadcastManager
			broadcastManager;

			/**
			 * Set to true when cancelled
			 */
			private volatile boolean cancelled;

			/**
			 * Store playlist manager status in private shared preferences
			 */
			final private static String PREFS_NAME =
					"com.MiviVan.Audio218347.PlaylistManager";

			/**
			 * Loads a playlist file
			 * 
			 * @param filename absolute path to file
			 * @param maxAgeMillisecs maximum age of the file, or 0 for any age
			 * @return the loaded playlist, or null if not successful
			 */
			private Playlist loadPlaylist(String filename,
					long maxAgeMillisecs) {
				// The do/while(false) lets each failure break out to the single return. The result
				// is null unless a playlist passed the age check and was read.
				Playlist newPlaylist = null;

				do {
					playlistFile = new Playlist.PlaylistLoader();
					if (playlistFile == null) {
						break;
					}
					try {
						// The clock is read before the header, so the time spent reading does not
						// count toward the file's age.
						long currentTimeMillisecs =
								System.currentTimeMillis();
						// If the header read was cancelled or failed, no status is set here. The
						// caller checks isCancelled() itself.
						playlistFile.load(this, filename);
						if (!playlistFile.isCancelled() &&
								!playlistFile.hasFailed()) {
							long ageMillisecs =
									currentTimeMillisecs -
									playlistFile.timestamp;
							// An age of 0 disables the check. A negative age (saved time ahead of
							// the clock) counts as stale. Example: with a maximum of 86,400,000
							// and a file saved 100,000,000 ms ago, the status becomes STALE and
							// null is returned.
							if ((maxAgeMillisecs > 0) &&
									((ageMillisecs < 0)  ||
									 (ageMillisecs > maxAgeMillisecs))) {
								setStatus(PlaylistStatus.STALE);
								break;
							}
							newPlaylist = 
									playlistFile.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before the caller stores loadedPlaylist or
							// sends its broadcast.
							AudioService.onPlaylistLoaded(newPlaylist);
						}
					} catch (FileNotFoundException e) {
						// The caller sends NOT_LOADED carrying this status.
						setStatus(PlaylistStatus.NOT_FOUND);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					break;
				} while (false);

				return newPlaylist;
			}

			/**
			 * Static, so other components can ask for the status without reaching the service. A
			 * missing key gives UNKNOWN.
			 */
			static PlaylistStatus readStatus(android.content.ContextWrapper context) {
				PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
				android.content.SharedPreferences preferences = context.getSharedPreferences(
						// Shared preferences file is
						// private to this application
						PREFS_NAME,
						android.content.Context.MODE_PRIVATE);
				if ((preferences != null) && preferences.contains("STATUS")) {
					// Enum valueOf throws IllegalArgumentException if the stored text is not a
					// PlaylistStatus name.
					readStatus = PlaylistStatus.
							valueOf(preferences.getString("STATUS",
									PlaylistStatus.UNKNOWN.name()));
				}
				return readStatus;
			}

			/**
			 * Sets the last loaded playlist
			 */
			static void setLoadedPlaylist(Playlist playlist) {
				// The field is static, so the playlist is shared by every instance of the service
				// and by getLoadedPlaylist callers.
				loadedPlaylist = playlist;
			}

			/**
			 * Stores a playlist file
			 * 
			 * @param newPlaylist contents of an <code>Playlist</code>
			 * @param filename absolute path to file
			 */
			private void savePlaylist(Playlist newPlaylist, String filename) {
				// A null playlist or a null or empty filename yields ERROR_SAVING. The error
				// broadcast carries that status.
				if ((newPlaylist == null) ||
						(filename == null) ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.SAVING);
					playlistFile = new Playlist.PlaylistLoader(newPlaylist);
					if (playlistFile == null) {
						return;
					}
					try {
						// Success sets SAVED and sends PLAYLIST_SAVED with the filename. An
						// IOException sets ERROR_SAVING and sends ERROR instead.
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}

			/**
			 * Sets the status of the playlist manager
			 * 
			 * @param newStatus new value of status
			 */
			private void setStatus(PlaylistStatus newStatus) {
				// The volatile field serves threads in this process. The preference copy serves
				// readStatus.
				status = newStatus;
				saveStatus("STATUS", newStatus);
			}

			private void broadcastPlaylistSaved(String filename) {
				android.content.Intent localIntent = new android.content.Intent();
				localIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST_ACTION);
				localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(localIntent);
			}

			/**
			 * Persists the status of the playlist manager
			 * 
			 * @param key key for status value
			 * @param newStatus new value of status
			 */
			private void saveStatus(String key, PlaylistStatus newStatus) {
				android.content.SharedPreferences preferences = getSharedPreferences(
						// Shared preferences file is
						// private to this application
						PREFS_NAME,
						android.content.Context.MODE_PRIVATE);
				if (preferences != null) {
					android.content.SharedPreferences.Editor editor =
							preferences.edit();
					if (editor != null) {
						editor.putString(key, newStatus.name());
						// commit() writes synchronously, which is acceptable on the worker thread.
						// A following readStatus sees the new value.
						editor.commit();
					}
				}
			}

			/**
			 * Sends an error broadcast event
			 */
			private void broadcastError(String filename,
					String playlistId) {
				// The status extra comes from the current field, so callers must call setStatus
				// before broadcastError.
				android.content.Intent localIntent = new android.content.Intent();
				localIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
				localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA,
						status.name());
				if (filename != null) {
					localIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA,
							filename);
				}
				if (playlistId != null) {
					localIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, 
							playlistId);
				}
				broadcastManager.sendBroadcast(localIntent);
			}

			/**
			 * Returns the last loaded playlist
			 */
			static Playlist getLoadedPlaylist() {
				return loadedPlaylist;
			}

			/**
			 * Indicates whether a playlist expansion is in progress
			 * @param context {@link android.content.Context Context} calling
			 * this method
			 */
			static boolean isExpanding(android.content.ContextWrapper context) {
				return (readStatus(context) == PlaylistStatus.EXPANDING);

			}

			/**
			 * Indicates whether a playlist load or expansion is active.
			 * 
			 * @param context {@link android.content.Context Context} calling
			 * this method
			 * 
			 * @return true if a playlist is being loaded or expanded,
			 * otherwise false
			 */
			static boolean isLoading(android.content.ContextWrapper context) {
				PlaylistStatus playlistStatus =
						readStatus(context);
				// EXPANDING counts as loading here and as saving in isSaving, because an expand
				// may end in a save.
				return 	(playlistStatus == PlaylistStatus.LOADING) ||
						(playlistStatus == PlaylistStatus.EXPANDING);
			}

			/**
			 * Indicates whether a playlist save or expansion is active
			 * @param context {@link android.content.Context Context} calling
			 * this method
			 */
			static boolean isSaving(android.content.ContextWrapper context) {
				PlaylistStatus playlistStatus =
						readStatus(context);
				return 	(playlistStatus == PlaylistStatus.SAVING) ||
						(playlistStatus == PlaylistStatus.EXPANDING);

			}

			public Audio218347_PlaylistManager() {
				// IntentService uses this name for its worker thread.
				super("Audio218347_PlaylistManager");
			}

			@Override
			public void onCreate() {
				super.onCreate();
				// This must be set before any broadcast. onCreate runs before onStartCommand and
				// onHandleIntent.
				broadcastManager = 
					LocalBroadcastManager.getInstance(this);
			}

			/**
			 * Stops any load or expansion that is still running
			 */
			@Override
			public void onDestroy() {
				// A save in progress is not cancelled, so a write in flight is left to finish.
				if (status != PlaylistStatus.SAVING) {
					if ((playlistFile != null) &&
							(playlistFile.isLoading() ||
									playlistFile.isSaving())) {
						playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
				}
				// A pending or running expansion is cancelled whatever the status is.
				if ((expander != null) &&
						(expander.isPending() ||
								expander.isRunning())) {
					expander.cancel();
				}
				super.onDestroy();
			}

			/**
			 * Builds and returns an ordinary intent that is
			 * intended for receipt by class
			 * Audio218347_PlaylistManager only.
			 * 
			 * @param context, the Context of the caller
			 * 
			 * @param filename, the filename of the persistent
			 * playlist
			 */
			static android.content.Intent buildLoadIntent(android.content.Context context,
					String filename) {				
				// The intent targets this class explicitly. The LOAD action is private, so this is
				// the only way to build it.
				Intent intent = new android.content.Intent(PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION,
						null, context,
						Audio218347_PlaylistManager.class);
					intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
					// 0 accepts a file of any age, overriding the one-day default that
					// onHandleIntent applies when the extra is absent.
					intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 0L);
				return intent;
			}
			

			/**
			 * <p>Handler for the load, expand and save actions</p><br>
			 *
			 * <h3>PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION</h3>
			 * 
			 * <p>Loads the playlist file named by PLAYLIST_MANAGER_FILENAME_EXTRA
			 * and broadcasts PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST_ACTION
			 * or PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST_ACTION, or
			 * PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION if the filename is missing
			 * or the load was cancelled.</p>
			 *
			 * <h3>PLAYLIST_MANAGER_CONVERT_FILE_TO_PLAYLIST_ACTION</h3>
			 *
			 * <p>Expands the loaded playlist with string arrays from resources,
			 * broadcasts PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST_ACTION and
			 * optionally saves the result.</p>
			 * 
			 * <h3>PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION</h3>
			 * 
			 * <p>Saves the loaded playlist to the file named by
			 * PLAYLIST_MANAGER_FILENAME_EXTRA.</p>
			 */	
			@Override
			protected void onHandleIntent(android.content.Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if (PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION.equals(action)) {
						setStatus(PlaylistStatus.LOADING);
						String filename =
								intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
						// The default of 86,400,000 ms is 24 × 60 × 60 × 1000.
						long maxAgeMillisecs =
								intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
										// Default value is one day
										86400000L);
						if ((filename != null) && !"".equals(filename)) {
							Playlist newPlaylist =
									loadPlaylist(filename, maxAgeMillisecs);
							// Cancellation is checked before the result, so a cancelled load
							// reports CANCELLED_LOADING even if a playlist was read.
							if (cancelled || (playlistFile != null &&
									playlistFile.isCancelled()) ||
									(expander != null &&
											expander.isCancelled())) {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							} else {
								if (newPlaylist != null) {
									if (newPlaylist != null) {
										android.content.Intent localIntent =
												new android.content.Intent();
										localIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST_ACTION);
										localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
										// loadedPlaylist is replaced only when a load succeeds. A
										// failed load leaves the previous playlist in place.
										loadedPlaylist = newPlaylist;
										localIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA,
											filename);
										localIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, 
												newPlaylist.id);
										broadcastManager.sendBroadcast(localIntent);
									}
								} else {
									android.content.Intent localIntent =
											new android.content.Intent();
									// So the receiver knows what it is receiving
									localIntent.setAction(
											PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
									localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
									// The status here is whatever loadPlaylist left, such as
									// STALE, NOT_FOUND or ERROR_LOADING.
									localIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA,
										status.name());				
									localIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA,
										filename);					
									broadcastManager.sendBroadcast(localIntent);
								}
							}
						} else {
							// A missing or empty filename never reaches loadPlaylist.
							setStatus(PlaylistStatus.ERROR_LOADING);
							broadcastError(filename, null);
						}
					} else if (PLAYLIST_MANAGER_CONVERT_FILE_TO_PLAYLIST_ACTION.equals(action)) {
						setStatus(PlaylistStatus.EXPANDING);
						Playlist newPlaylist = null;
						// Keep a reference to the current playlist, which
						// may be replaced while expanding
						Playlist oldPlaylist = loadedPlaylist;
						if (oldPlaylist != null) {
							String playlistId = oldPlaylist.id;
							// Missing resource-ID extras default to 0, which getStringArray
							// rejects with Resources.NotFoundException.
							int filesResId = intent.getIntExtra(
									PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
							int titlesResId = intent.getIntExtra(
									PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
							int descriptionsResId = intent.getIntExtra(
									PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
							int trackTypesResId = intent.getIntExtra(
									PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
							String filename = intent.getStringExtra(
									PLAYLIST_MANAGER_FILENAME_EXTRA);
							// A saved playlist needs the flag set. A null filename passes this
							// test, and savePlaylist then reports ERROR_SAVING.
							boolean saveAfter = (("".equals(filename) == false) &&
									intent.getBooleanExtra(
									PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA,
									false));
							do {
								// A cancel that arrived earlier stops the expansion before an
								// expander is created.
								if (cancelled) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, oldPlaylist.id);
									break;
								}
								if (oldPlaylist == null) {
									break;
								}
								Resources resources = getResources();
								if (resources == null) {
									break;
								}
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it from another thread.
								expander =
									new Playlist.PlaylistBuilder(oldPlaylist.id,
										oldPlaylist.name);
								if (expander == null) {
									break;
								}

								// files contains URLs, file names
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);

								// Track positions and shuffle carry over, so playback continues in
								// the expanded playlist.
								expander.firstTrack = oldPlaylist.firstTrack;
								expander.currentTrack =
										oldPlaylist.currentTrack;
								expander.lastTrack = oldPlaylist.lastTrack;
								expander.shuffle = oldPlaylist.shuffle;
								newPlaylist = 
										expander.addTracks(files, titles, descriptions, trackTypes).build();

								break;
							} while (false);

							// Cancellation takes precedence over any playlist the expander
							// returned.
							if (status == PlaylistStatus.CANCELLED_EXPANDING) {
								// Already reported before building.
							} else if ((expander != null) &&
									expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, playlistId);
							} else if (newPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the expanded playlist, before loadedPlaylist
								// is replaced below.
								AudioService.onPlaylistExpanded(newPlaylist);
								if (newPlaylist != null) {
									android.content.Intent localIntent =
											new android.content.Intent();
									localIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST_ACTION);
									localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
									loadedPlaylist = newPlaylist;
									localIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, 
											newPlaylist.id);
									broadcastManager.sendBroadcast(localIntent);
								}
								// The save runs after the EXPANDED broadcast. Status goes
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, with its own
								// broadcast.
								if (saveAfter) {
									savePlaylist(newPlaylist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						} else {
							// With no loaded playlist there is nothing to expand, so the error
							// carries neither a filename nor an ID.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
						}
					} else if (PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// This saves whatever playlist was last loaded or expanded, possibly by an
						// earlier service instance.
						savePlaylist(loadedPlaylist, 
								intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
					} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
						// Cancellation is handled in onStartCommand
					}
				}
			}

			/**
			* Handles the cancel action as soon as it is received,
			* ahead of the queued intents
			* 
			* {@inheritDoc}
			*/
			@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				// Runs on the main thread as each intent arrives, ahead of the worker thread's
				// queue.
				if (intent != null) {
					String action = intent.getAction();
					if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
						// Volatile so the worker thread sees the flag.
						cancelled = true;
						if (playlistFile != null) {
							/*
							 * Cause loading or saving of playlist to stop
							 * as soon as possible
							 */
							playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
						}
						if (expander != null) {
							expander.cancel();
						}
						// Stopping the service leads to onDestroy, which cancels the file and
						// expander again if they are still active.
						stopSelf();
					}
				}
				// The cancel intent is still queued by super, and onHandleIntent ignores it there.
				return super.onStartCommand(intent, flags, startId);
			}
	}
