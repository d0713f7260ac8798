/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks plus play, pause, previous,
 * next, seek, shuffle and repeat controls that drive a bound AudioService, with a bound
 * AudioCacheService for downloads. The list is either built directly from resource arrays or
 * loaded and expanded by Audio218120_PlaylistManager, which replies through local broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist` merged with the service's state. Playback
 * changes come back the same way through AudioServiceReceiver, which updates the seek bar, times,
 * title and rows only while the service plays this screen's list. Binding and receiver
 * registration happen in onStart and are undone in onStop, so none of the broadcast handling runs
 * while the screen is stopped. Context-menu actions cover track info dialogs fetched by background
 * tasks, sharing, cache downloads, and setting a track as ringtone, notification or alarm sound
 * after a chain of permission checks.
 */
package com.MiviVan;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks through View.OnClickListener, and row taps and context-menu
 * creation through the two PlaylistAdapter interfaces; refreshPlaylistAdapter hands this activity
 * to the adapter for both.
 */
public class Audio218120 extends AndromoActivity implements View.OnClickListener,
									PlaylistAdapter.ItemClickListener,
									PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Registered on the LocalBroadcastManager in onStart for five playback actions and
	 * unregistered in onStop. Every broadcast is ignored unless isPlayingCurrentPlaylist() holds,
	 * so playback of another screen's list never moves this seek bar, title or play button.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		
		public AudioServiceReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean mine = isPlayingCurrentPlaylist();
			
			if (!mine) { // message not for currently playing list
				return;
			} else if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must be the name of an AudioService.PlaybackState constant:
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing one.
				String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state) {
					// A new track is starting, so the title is taken from the service, the pause
					// button is shown, blinking stops, and progress and current time go back to
					// zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseVisibility(true);
						stopTitleBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					} break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopTitleBlinking();
					} break;
					// Paused shows the play button and starts blinking the current-time text;
					// Playing and Preparing call stopTitleBlinking to make it steady again.
					case Paused: {
						updatePlayPauseVisibility(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					} break;
					case Stopped: {
						// onStop sets seekBar to null, so a Stopped broadcast arriving after a
						// restart has to look the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTitleBlinking();
						// A title that already shows the no_track string is left as is; any other
						// title is blanked, matching the stopped case in the
						// NOW_PLAYING_TEXT_CHANGED branch.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					default:
						break;
				}
				
				// Rows are redrawn after any state change so the playing row's indicator follows
				// the service; recyclerView is assigned in onCreate and this receiver is only
				// registered after that.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same unit as the seek bar maximum, which
					// updatePlaybackUi sets from audioService.getDuration(), so it can be applied
					// to the bar and formatted by TimeFormatter directly.
					int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				
				// A null or empty text becomes the no_track string. When the service is stopped
				// and the title shows anything other than no_track, the text is replaced by an
				// empty string so stale now-playing text does not come back after a stop.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				setTrackTitle(message);
				
			} else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.MiviVan.broadcast.ERROR".equals(action)) {
				
				// TRACK_CHANGED matches none of the branches and so changes nothing; ERROR
				// replaces the title with the error message only when one is supplied.
				String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				
			}
		}
	}
	
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		
		public SetRingtoneReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Registered in onStart for the two SetRingtoneService result actions and unregistered
			// in onStop; the screen shows no result for either action.
			if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.MiviVan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests this activity sends to
	 * Audio218120_PlaylistManager; the loaded or expanded list itself is not in the intent but is
	 * taken from the manager's static getLoadedPlaylist slot.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		
		public PlaylistManagerReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Restore Shuffle and Repeat
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read from preferences before `playlist` is replaced, so the
				// incoming list takes the user's chosen modes rather than whatever it carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// True when the service has no list yet or is playing the list about to be
				// replaced; it stays false with no service, which is why audioService can be
				// dereferenced below only when this is true.
				boolean playingCurrentList = false;
				if (audioService != null) {
					playingCurrentList = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}
				
				// A null slot means the manager has nothing to hand over, and the current list,
				// adapter and icons stay unchanged.
				Playlist loadedPlaylist = Audio218120_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Keep the service's current track and state
					mergePlaylistWithAudioService(playlist);
					
					// Order matters: mergePlaylistWithAudioService runs after `playlist` is
					// assigned because it compares the service's list against that field, then the
					// adapter and icons are refreshed from the new list.
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the list back through the manager so the restored shuffle and repeat
					// modes are stored with it.
					savePlaylistToService(); // Save to keep Shuffle and Repeat
					
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					// A list that arrives while the service is paused on it resumes the blinking
					// current-time display that a fresh view would otherwise lack.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				
			} else if ("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No usable saved list exists, so the list is rebuilt from resources;
				// expandPlaylist also starts the refresh animation, which the EXPANDED or
				// ERROR_EXPANDING reply stops.
				expandPlaylist();
				
			} else if ("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Restore Shuffle and Repeat
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Same steps as PLAYLIST_LOADED except that no save is sent here, since
				// expandPlaylist asks the manager to save after expanding.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				boolean playingCurrentList = false;
				if (audioService != null) {
					playingCurrentList = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}
				
				// Load expanded list
				Playlist loadedPlaylist = Audio218120_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Keep the service's current track and state
					mergePlaylistWithAudioService(playlist);
					
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
				}
				// The refresh animation stops whether or not an expanded list came back.
				stopRefreshAnimation();
				
			} else if (!"com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.MiviVan.Audio218120.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
				// has an effect, ending the refresh animation started by expandPlaylist.
				String message = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;
						default:
							break;
					}
				}
				
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		public AudioCacheServiceReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Background pass that reconciles audioCacheService's per-URI entries with the files actually
	 * on disk and with the audio service's current playback, returning whether any entry changed
	 * so onPostExecute can redraw the rows. All state is reached through the `activity` field,
	 * which has to be set before execute; onStop cancels a running task.
	 */
	final class CacheSyncTask extends android.os.AsyncTask<Boolean, String, Boolean> {
		
		Audio218120 activity;
		
		@Override
		protected Boolean doInBackground(Boolean ... params) {
			boolean updated = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Playlist and AudioCache service exist
				boolean useCache = CachePreferences.isCacheEnabled();
				boolean useFutureCache = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() stands in for the
					// playing item, so isSameAs below matches no row of this list.
					boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playingCurrentList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int n = activity.playlist.size();
					// isCancelled() is checked before every item, so cancel(true) from onStop ends
					// the loop between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							
							// Update file states based on caching flag
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								// A pinned entry keeps its flag only while caching is on and its
								// file exists; otherwise setItemFlag(uri, false) clears it and the
								// row is marked changed.
								if (ci.pinned) {
									// Make sure it's cached locally
									if (!(useCache && activity.hasCachedFile(ci.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry whose file is still present gets its flag
									// set; if caching is off or the file is gone the entry falls
									// back to NONE. Both outcomes count as a change.
									if (useCache && activity.hasCachedFile(ci.fileName)) {
										// Cached
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// Local copy deleted
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								
								CacheItem.CacheState state = ci.state;
								// With auto-download on, QUEUED entries are sent to
								// requestDownload, but only for downloadable items that are not
								// live streams; this alone does not mark the pass as changed.
								if (useFutureCache && state == CacheItem.CacheState.QUEUED) {
									// Future caching
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentList || !isPlayingItem)) {
									// Rows left in PLAYING or STREAMING that are not the service's
									// current item are reset to STOPPED. For example, if row 3 was
									// PLAYING and the service has moved to row 4, row 3 becomes
									// STOPPED here and row 4 is updated below.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							
							// Reflect the player state on the playing item
							if (playingCurrentList && isPlayingItem) {
								// The playing row's status follows the service: playing and
								// streaming gives STREAMING, playing from a local source gives
								// PLAYING, paused gives PAUSED.
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A service that is neither playing nor paused leaves the
										// row's status untouched and does not count as a change.
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playState);
								updated = true;
							}
						}
					}
				} else {
					// Without an audio service only the disk reconciliation runs; no row is given
					// a playback status.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								// Pinned entries whose file still exists with caching on are
								// skipped; all others lose the flag and count as changed.
								if (ci.pinned) {
									// Make sure it's cached locally
									if (useCache && activity.hasCachedFile(ci.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									// Unpinned entries other than DOWNLOADED are not touched in
									// this branch.
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useCache && activity.hasCachedFile(ci.fileName)) {
										// Cached
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// Local copy deleted
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return updated;
		}
		
		@Override
		protected void onPostExecute(Boolean updated) {
			// Rows are redrawn only for a run that finished uncancelled and changed something.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {}
	}
	
	/**
	 * Values 1 to 3 play three roles: context-menu group ids, request codes passed to
	 * requestPermissions, and the pendingRequestCode kept while a permission dialog is open.
	 */
	protected static final int REQUEST_SET_RINGTONE2 = 1;
	protected static final int REQUEST_SET_NOTIFICATION = 2;
	protected static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SHARE_TEXT = 4;
	
	/**
	 * Group id of the Track info context entry; onContextItemSelected shows the progress dialog
	 * that starts the info fetch.
	 */
	protected static final int CONTEXT_MENU_TRACK_INFO = 6;
	
	/**
	 * Group ids for the cache and push actions that onContextItemSelected handles; like every
	 * context entry, the item id carries the adapter position.
	 */
	private static final int REQUEST_PUSH_PLAY = 11;
	private static final int REQUEST_ADD_TO_CACHE = 12;
	private static final int REQUEST_REMOVE_FROM_CACHE = 13;
	private static final int REQUEST_PUSH_START = 14;
	private static final int REQUEST_PUSH_STREAM = 15;
	private static final int REQUEST_PUSH_PAUSE = 16;
	private static final int REQUEST_PUSH_STOP = 17;
	private static final int REQUEST_PUSH_SET_CURRENT = 18;
	private static final int REQUEST_REMOVE_FROM_CACHE_AND_DISK = 19;
	
	/**
	 * Request code for the system write-settings screen, kept apart from 1 to 3 so
	 * onActivityResult can tell it from permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CHANGE = 50;
	
	/**
	 * Ids for the managed dialogs of showDialog and onCreateDialog; DIALOG_TRACK_INFO shares the
	 * value 2 with REQUEST_SET_NOTIFICATION, which lives in a separate namespace.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Extra keys shared with AudioService and AudioCacheService intents built in this class.
	 */
	static final String EXTRA_TRACK_INDEX = "com.MiviVan.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.MiviVan.extra.PLAYER_TYPE";
	static final String EXTRA_TITLE = "com.MiviVan.extra.TITLE";
	static final String EXTRA_PLAYLIST_ID = "com.MiviVan.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MiviVan.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_FROM_URI = "com.MiviVan.extra.FROM_URI";
	static final String EXTRA_AUTOPLAY = "com.MiviVan.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.MiviVan.extra.AUTOPLAY_INTENT";	
	
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
    
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218120_activity_title);
	}
    
	private static boolean initialised = true;
	private static ParentChecker themeChecker = new ParentChecker();
	
	/**
	 * Hooks the base activity reads: toolbar shown, no custom window color, parent navigation
	 * decided by themeChecker for the material theme, and a top-level screen.
	 */
	protected boolean isToolbarEnabled() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }
	protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	protected boolean isDetailActivity() { return false; } // Standard activity (top activity)

	/**
	 * The list shown by the adapter. It is replaced by PlaylistManagerReceiver and by
	 * onServiceConnected, which may make it the same object the service holds.
	 */
	private Playlist playlist;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and sharing uses it for the
	 * app display name.
	 */
	int themeResId = -1;
	
	private int toolbarColor;
	
	// Track title view
	private android.widget.TextView titleView;
	/**
	 * Mirrors the title text set by setTrackTitle; it survives recreation through instance state
	 * and is compared with the no_track string in several places.
	 */
	private String statusText;
	
	// Seek bar
	private SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;
	
	// Play and Pause buttons
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is consumed
	 * once, by refreshPlaylistAdapter or onServiceConnected, whichever runs with both a list and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Contents of the track info dialog, saved and restored across recreation so onPrepareDialog
	 * can refill the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	
	/**
	 * Vertical scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState
	 * and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
	 * Parcelable so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last live-stream URI whose metadata came back empty; isNewFailedUrl uses it so the same
	 * stream is not fetched again. volatile because the stream-info listener writes it from its
	 * callback.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it, and it
	 * disables the staleness window of the startup load.
	 */
	boolean showingTrackInfo;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * What to set, and for which row, while a permission step is pending; -1 in both means nothing
	 * is pending, and every decline, cancel or permission result resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * One Toast is reused by showToast so quick successive messages replace each other instead of
	 * queuing.
	 */
	private Toast toast = null;
	
    // Start/Expand
	private boolean playlistExpandable;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation and the flag clears.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh menu item is kept; true only for lists the playlist manager has to
	 * expand.
	 */
	private boolean needRefresh;
	/**
	 * Requests playback of track 0 once both list and service exist; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean stateRetained;
	
	// Control colors
	private int activeColor = -536870913;
	/**
	 * Initial tint values; applyThemeColors replaces both from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int inactiveColor = -536870913;
	
	// AudioService connection
	private boolean serviceBound = false;
	/**
	 * bindingRequested marks a bind sent but not yet connected, so onStart does not bind twice and
	 * onStop still unbinds before onServiceConnected runs.
	 */
	private boolean bindingRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds; with shareAllowed false the
	 * share entry is never added, and shareInActionBar false removes the share menu item.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;
	
	// Controls
	
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables from task callbacks run
	 * there, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	/*
	 * Dialog
	 */
	private android.view.View trackInfoView;
	
	/*
	 * Reference to AudioService. 
	 */
	private AudioService audioService;
	
	/*
	 * Reference to AudioCacheService. 
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;
	
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null field means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/*
	 * Controller for blinking the current time when paused.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		
		@Override
		public void run() {
			// Each run flips the current-time text between visible and invisible, producing the
			// blink while paused; stopTitleBlinking stops it and forces the text visible.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Builds share text of the form title (album, artist, year) followed by the URI when
	 * item.hasUrl(), including only the parts present, or just the URI when there is no title. For
	 * example, title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". The result
	 * goes through the listening_to format, and a null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String message = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				message = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasMetaInfo = false;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					hasMetaInfo = true;
				}
				
				if (hasMetaInfo) {
					message += " (";
					
					if (hasAlbum) {
						message += album;
						
						if (hasArtist) {
							message += ", " + artist;
						}
						
						if (hasYear) {
							message += ", " + year;
						}
					} else {
						if (hasArtist) {
							message += artist;
							
							if (hasYear) {
								message += ", " + year;
							}
						} else {
							if (hasYear) {
								message += year;
							}
						}
					}
					
					message += ")";
				}
				
				if (item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		
		message = getString(R.string.listening_to, message);
		return message;
	}
	
	/**
	 * Second permission step for ringtone, notification and alarm sounds. The request is stashed
	 * first because a missing WRITE_EXTERNAL_STORAGE permission leads to a dialog or system prompt
	 * whose answer arrives later in onRequestPermissionsResult under the same request code. When
	 * the permission is already held, the code is mapped to its RingtoneManager type, the sound is
	 * set at once, and the stash is cleared.
	 */
	private void requestStoragePermissionAndSet(final int ringtoneType, final int trackIndex) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// Check for storage permission
		if (ContextCompat.checkSelfPermission(Audio218120.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system suggests an explanation, the rationale dialog comes first: OK sends
			// the system request with the stashed code, while Cancel or dismissing it drops the
			// request.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Audio218120.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog explaining why the permission is needed
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							android.support.v4.app.ActivityCompat.requestPermissions(Audio218120.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
						} break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Without storage permission we cannot set sound
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						} break;
						}
					}
					
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Without storage permission we cannot set sound
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Ask for permission
				android.support.v4.app.ActivityCompat.requestPermissions(Audio218120.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			
			// Wait for permission
		} else {
			// Already granted
			switch (ringtoneType) {
			case REQUEST_SET_RINGTONE2: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			} break;
			case REQUEST_SET_NOTIFICATION: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case REQUEST_SET_ALARM: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
			} break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist JSON file, passing the maximum age the
	 * manager applies; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisec) {
		Intent i = new Intent("com.MiviVan.Audio218120.PlaylistManager.action.LOAD",
				null, this, Audio218120_PlaylistManager.class);
		i.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218120_playlist.json");
		i.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(i);
	}
	
	/**
	 * Ends a track-info fetch for a live stream, or an asset fetch that failed. Task state is
	 * cleared at once, and the dialog swap is posted to the main-thread handler: the progress
	 * dialog is removed and the info dialog shown with fields filled from the item and, when
	 * present, the stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastInfo = "";
					// With null or empty metadata only the item's own title appears and the
					// listener section stays empty, which onPrepareDialog hides; otherwise the
					// song title follows the item title after a blank line.
					if (result != null && result != StreamMetadata.empty()) {
						
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero online value reads as online.
						shoutcastInfo = (result.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator + getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Streams supply no artist, album or year, so clearing them makes
					// onPrepareDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}
	
	/*
	 * Action bar mode icons
	 */
	@SuppressWarnings("deprecation") 
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Tints the shuffle indicator with the active color only for SHUFFLE; the other modes
		// reset the drawable and use the inactive color.
		int color = inactiveColor;
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (mode) {
			case SHUFFLE: {
				color = activeColor;
			} break;
			case SEQUENTIAL: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
			} break;
			default: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
			} break;
			}
			
			b.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to this screen's list and to the service's list and stores it under
	 * PLAYLIST_MODE. The service list is reshuffled only when its order differs from the local
	 * one, so when both fields refer to one object it is shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null
							? !servicePlaylist.hasSameOrder(playlist)
							: true) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				// commit writes synchronously, so the next getSavedShuffleMode already sees the
				// new value.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		// Menu selections pass a null message, so only the toolbar toggle shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK gets the repeat-one drawable while ALL_TRACKS and OFF share the repeat drawable;
	 * the setColorFilter after the switch sets the final tint for every mode.
	 */
	@SuppressWarnings("deprecation") 
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int color = inactiveColor;
		ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
		if (b != null) {
			switch (mode) {
			case ONE_TRACK: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
			} break;
			case ALL_TRACKS: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
			} break;
			case OFF: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
			} break;
			default: {
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
			} break;
			}
			
			b.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sends the mode to the service whichever list it plays, stores it on the local list and under
	 * REPEAT_MODE, and refreshes the icon.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener that tells them apart through `which` (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE); dismissing with back or outside goes to cancelListener instead.
	 */
	@SuppressWarnings("deprecation")
	private void showChoiceDialog(String message,
									android.content.DialogInterface.OnClickListener listener,
									android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * True only when the service is connected, this screen has a list, and isSameAs says the
	 * service plays that list; most UI updates and the broadcast receiver are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * The pause button shows only when playing and the service plays this list; in every other
	 * case the play button shows. Both buttons are looked up lazily because onCreate may run
	 * before the controls stub is inflated.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean visible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false for a null URL and otherwise true unless it equals lastFailedUrl; for example,
	 * once a stream's empty metadata has recorded its URI, asking for it again returns false.
	 */
	private boolean isNewFailedUrl(String url) {
		boolean answer = false;
		if (url != null) {
			answer = !url.equals(lastFailedUrl);
		}
		return answer;
	}
	
	/**
	 * Asks the user to open the Settings application to grant the WRITE_SETTINGS permission.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// OK opens the system write-settings screen for this package, whose return arrives in
		// onActivityResult under REQUEST_WRITE_SETTINGS_CHANGE and continues with the storage
		// step; Cancel or dismissing it drops the stash.
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(android.net.Uri.parse("package:com.MiviVan"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CHANGE);
				} break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					// Without WRITE_SETTINGS we cannot set ringtone/alarm sound
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				} break;
				}
			}
			
		},
		new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Without WRITE_SETTINGS we cannot set ringtone/alarm sound
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Ignores null or empty messages; the Toast is created once and its text replaced on later
	 * calls.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Resolves the two control colors and tints the controls. -1 means no explicit color, so the
	 * active color comes from the toolbar theme's primary color; otherwise the given color is
	 * used. onCreate passes -1 and onToolbarSwatchReady passes the swatch text color.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
			}
		} else {
			activeColor = toolbarColor;
		}
		
		// The inactive color starts equal to the active one and is replaced by the toolbar theme's
		// secondary color when the theme attribute resolves.
		inactiveColor = activeColor; // Default, no theme found
		
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this, toolbarThemeResId), activeColor);
		}
		
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.TextView v = (android.widget.TextView) findViewById(R.id.track_title);
		if (v != null) {
			v.setTextColor(activeColor);
		}
		
		v = (android.widget.TextView) findViewById(R.id.time_current);
		if (v != null) {
			v.setTextColor(activeColor);
		}
		
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		v = (android.widget.TextView) findViewById(R.id.time_total);
		if (v != null) {
			v.setTextColor(activeColor);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label for user messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String contentTypeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM: {
			contentTypeLabel = getString(R.string.alarm_sound);
		} break;
		case RingtoneManager.TYPE_NOTIFICATION: {
			contentTypeLabel = getString(R.string.notification_sound);
		} break;
		case RingtoneManager.TYPE_RINGTONE: {
			contentTypeLabel = getString(R.string.ringtone);
		} break;
		default: {
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		}
		return contentTypeLabel;
	}
	
	/**
	 * Final step of setting a sound. It requires mounted external storage, a valid row and a
	 * non-live item, and refuses a ringtone on a device without telephony; notification and alarm
	 * sounds pass that last check on any device. The item, the list's folder and the type go to
	 * SetRingtoneService, and each failed check shows a long toast instead.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		boolean isExternalStorageAvailable = isExternalStorageMounted();
		if (isExternalStorageAvailable) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The work runs in SetRingtoneService, whose result broadcasts
						// SetRingtoneReceiver receives.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", selectedItem);
						i.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * Playlist adapter
	 */
	@Override
	public void onItemClick(int adapterPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0) {
			return;
		}
		
		playTrackAt(adapterPosition);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(android.view.ContextMenu menu, int adapterPosition) {
		if (playlist != null) {
			// Each entry's item id is the adapter position and its group id the action, which is
			// how onContextItemSelected decodes the choice.
			if (playlist.isValidIndex(adapterPosition)) {
				AudioItem ri = playlist.getItem(adapterPosition);
				
				if (ri != null) {
					menu.setHeaderTitle(ri.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, adapterPosition, Menu.NONE, 
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry also requires telephony, matching the check in
				// setAsRingtoneOrSound.
				if (ringtoneAllowed && isPhoneCapable()) {
					menu.add(REQUEST_SET_RINGTONE2, adapterPosition, Menu.NONE, 
							R.string.audio_context_menu_ringtone);
				}
				
				if (notificationAllowed) {
					menu.add(REQUEST_SET_NOTIFICATION, adapterPosition, Menu.NONE, 
							R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed) {
					menu.add(REQUEST_SET_ALARM, adapterPosition, Menu.NONE, 
							R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed) {
					menu.add(REQUEST_SHARE_TEXT, adapterPosition, Menu.NONE, 
							R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_CHANGE: {
				if (canWriteSettings()) {
					// Returning from the write-settings screen resumes the stashed request with
					// the storage check only if the setting is now allowed and something is
					// pending; otherwise the stash is cleared.
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			} break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.next: {
					// When the service plays this list, next and previous go to the service;
					// otherwise only the local current index moves and the rows redraw, with no
					// playback.
					if( isPlayingCurrentPlaylist() ) {
						android.content.Intent intent = new android.content.Intent(
								audioService.getNextAction(),
								null, this, audioService.getClass());
						startService( intent );
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} break;
				case R.id.prev: {
					if( isPlayingCurrentPlaylist() ) {
						android.content.Intent intent = new android.content.Intent(
								audioService.getPrevAction(),
								null, this, audioService.getClass());
						startService( intent );
					} else {
						if (playlist != null) {
							playlist.previous();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} break;
				case R.id.play: {
					if( audioService != null ) {
						// Play hands the service this list and starts at its current index, or at
						// index 0 when there is no list.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					
						android.content.Intent intent = new android.content.Intent(
								audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX,
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);
						
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				} break;
				case R.id.pause: {
					if( audioService != null ) {
						android.content.Intent intent = new android.content.Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService( intent );
					}
				} break;
				case R.id.stop: {
					if( audioService != null ) {
						android.content.Intent intent = new android.content.Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService( intent );
					}
				} break;
				case R.id.indicator_shuffle: {
					// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} break;
				case R.id.indicator_repeat: {
					Playlist.RepeatMode curr = getRepeatMode();
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
					// own toast.
					switch (curr) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						} break;
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
				} break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no adapter position and is left to the base class, like unknown
		// group ids.
		if (itemId != -1) {
			int adapterPosition = itemId;
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(adapterPosition);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				} break;
				case REQUEST_SHARE_TEXT: {
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(adapterPosition);
							if (selectedItem != null) {
								String text = getNowPlayingText(selectedItem);
								// An empty share text falls back to listening to the app's display
								// name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeResId));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
				} break;
				case REQUEST_SET_RINGTONE2: {
					if (ringtoneAllowed) {
						// Setting a sound takes two permission steps: write-settings first (only
						// checked on Android 6.0 and later by canWriteSettings), then external
						// storage. Each step stashes the request so it can resume when its answer
						// comes back.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_SET_RINGTONE2, adapterPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE2, adapterPosition);
						}
					}
				} break;
				case REQUEST_SET_NOTIFICATION: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, adapterPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, adapterPosition);
						}
					}
				} break;
				case REQUEST_SET_ALARM: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_SET_ALARM, adapterPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, adapterPosition);
						}
					}
				} break;
				// Downloads the track and plays it when done. A PLAY intent for AudioService
				// carries the row, list id, manager action prefix and title, plus a PendingIntent
				// that reloads the saved playlist file; this intent is wrapped in a PendingIntent
				// that the cache service fires after the download. Only downloadable, non-live
				// items qualify.
				case REQUEST_PUSH_PLAY: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(adapterPosition);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
							// Both PendingIntents get fresh request codes from IdGenerator because
							// PendingIntents that differ only in extras and share a request code
							// are treated as the same one, which would reuse older extras.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = selectedItem.title;
							
							// Intent that plays the track once it is downloaded
							Intent postDownloadServicePlayIntent =
									new Intent("com.MiviVan.audio.action.PLAY",
												null, this, AudioService.class);
							postDownloadServicePlayIntent.putExtra(EXTRA_TRACK_INDEX, adapterPosition);
							postDownloadServicePlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (playlist != null) {
								postDownloadServicePlayIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							postDownloadServicePlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio218120_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								postDownloadServicePlayIntent.putExtra(EXTRA_TITLE, title);
							}
							
							Intent loadIntent = Audio218120_PlaylistManager.createLoadIntent(this, "Audio218120_playlist.json");
							PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							postDownloadServicePlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pi);
							
							PendingIntent playIntent =
									PendingIntent.getService(this, requestCode,
											postDownloadServicePlayIntent, 0);
							if (playIntent != null) {
								// With the cache service bound it is called directly; otherwise it
								// is started with a DOWNLOAD action intent carrying the URI and
								// the autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(selectedItem.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.MiviVan.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									
									downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
									downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
									
									startService(downloadIntent);
								}
								
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;
				case REQUEST_ADD_TO_CACHE: {
					// Queues a plain download with autoplay false; live or non-downloadable items
					// are skipped.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(adapterPosition);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(selectedItem.uri);
							} else {
								Intent i = new Intent(
												"com.MiviVan.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
								
								i.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								i.putExtra(EXTRA_AUTOPLAY, false);
								
								startService(i);
							}
						}					
					}
				} break;
				case REQUEST_REMOVE_FROM_CACHE: {
					// Cancelling a download needs the bound cache service; nothing happens without
					// it.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(adapterPosition);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				} break;
				// Both actions play the row immediately, the same as a tap.
				case REQUEST_PUSH_START:
				case REQUEST_PUSH_STREAM: {
					playTrackAt(adapterPosition);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				} break;
				// Deletes the cached file through the bound service, or by starting the cache
				// service with a DELETE action intent.
				case REQUEST_REMOVE_FROM_CACHE_AND_DISK: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(adapterPosition);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent i = new Intent(
										"com.MiviVan.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								
								i.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								
								startService(i);
							}
						}
					}
				} break;
				case REQUEST_PUSH_STOP: {
					// Stop and pause only act when the row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(adapterPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							android.content.Intent intent = new android.content.Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				} break;
				case REQUEST_PUSH_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(adapterPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							android.content.Intent intent = new android.content.Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				} break;
				case REQUEST_PUSH_SET_CURRENT: {
					if (audioService != null && playlist != null) {
						boolean needsListRefresh = false;
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						// Resets the stored value for the row's URI to 0 in the cache service;
						// when the row is the playing track the service also seeks to 0. The rows
						// redraw only if something changed.
						if (isPlaying && playlist.isCurrentIndex(adapterPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(adapterPosition), 0);
							}
							needsListRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(adapterPosition), 0);
								needsListRefresh = true;
							}
						}
						
						if (needsListRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		
		// Handled actions report the menu event as consumed.
		return true;
	}
	
	/**
	 * Sets up the screen in order: inflates the controls stub, wires the buttons, prepares the
	 * RecyclerView, restores saved state, then picks the list's source. While the manager is
	 * loading, the list arrives later by broadcast; an expandable list is requested from the
	 * manager; otherwise the list is built straight from the resource arrays.
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio218120_activity_title);
				
        // Find playback controls
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
	        // Add the layout id before inflating it
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // ViewStub needs its layout resource set before inflate; NO_ID keeps the inflated root
	        // from being given a new id.
	        viewStub.setInflatedId(View.NO_ID);
	        View view = viewStub.inflate();
	        if (view == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }
        
        // Playback buttons
        if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
			playButton.setOnClickListener(this);
	    }
        
        if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
	    }
        
        android.widget.ImageButton button = (android.widget.ImageButton) findViewById(R.id.prev);
        if (button != null) {
	        button.setOnClickListener(this);
	    }
		        
        button = (android.widget.ImageButton) findViewById(R.id.next);
        if (button != null) {
	        button.setOnClickListener(this);
	    }
        
        button = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
	        button.setOnClickListener(this);
	    }
        
        button = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
	        button.setOnClickListener(this);
	    }
        
	    // The RecyclerView has to exist in the layout, since later code calls it without null
	    // checks.
	    recyclerView = (RecyclerView) findViewById( R.id.recycler );
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (themeResId == -1) {
	    	themeResId = ThemeHelper.getThemeColor(this);
	    }
		
	    // Recover state
	    boolean dialogShowing = false;
	    // These keys mirror the ones written in onSaveInstanceState.
	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    
		    // Last url that failed
		    lastFailedUrl = savedInstanceState.getString("LastBad7Html");
		    
		    // Track info
		    pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A restored pendingItem means a track-info fetch was under way, which suppresses the
		    // staleness window below.
		    dialogShowing = pendingItem != null;
		    
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
		    // Track title area
		    statusText = savedInstanceState.getString("StatusText");
		    if( statusText != null ) {
		    	setTrackTitle(statusText);
		    }
	    	
	    	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    final Intent startIntent = getIntent();
	    // The launch extras are read only on a fresh start, so a rotation does not replay
	    // auto-play.
	    if (startIntent != null && savedInstanceState == null) {
	    	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
	    	startIntent.getBooleanExtra("fromNotification", false);
	    }
	    
	    autoPlayFirst = false;
	    
		// While the manager is busy its broadcast will deliver the list, so no load or build is
		// started here.
		boolean loading = Audio218120_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio218120_track_types, R.array.Audio218120_track_files);
	    	if (playlistExpandable) {
	    		needRefresh = true;
	    		
	    		// If show track info is on or track info is being fetched, do not refresh
				long maxAge = !showingTrackInfo && !dialogShowing ? 24 * 60 * 60 * 1000 : 0;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; an info dialog that is showing or
				// being fetched passes 0 instead.
				loadPlaylistIfStale(maxAge);
	    	} else { // Automatic mode

				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Key, origin, modes and id match those in expandPlaylist, so both builds describe
				// the same list.
				playlistBuilder.key = "Audio218120/playlist_22";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio218120_track_files,
						R.array.Audio218120_track_titles, R.array.Audio218120_track_descriptions,
						R.array.Audio218120_track_types);
				playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = this.getClass().getName();

				this.playlist = playlistBuilder.build();
				
		    	refreshPlaylistAdapter();
	    	}
			
		} else { // Loading
			// On a fresh start the expandable and refresh flags are computed here; after
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio218120_track_types, R.array.Audio218120_track_files);
			}
			// An expansion already running shows the refresh animation, which the EXPANDED or
			// ERROR_EXPANDING reply stops.
			if (Audio218120_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
	    
	    // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
	    applyThemeColors(-1);
	}
	
	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill; OK and
	 * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running info
	 * task and removes the dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		android.app.Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		} break;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		} break;
		default: {
			dialog = super.onCreateDialog(id);
		} break;
		}
		return dialog;
	}
	
	/**
	 * The share item stays only when shareInActionBar is set, and the refresh item only when
	 * needRefresh is set; an animation requested before the menu existed starts once
	 * refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInActionBar) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// Add share as action item
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any info task and drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Shuffle items leave handled false, so the base class also sees them; repeat items count as
	 * handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			} break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
			} break;
			case R.id.stop: {
				handled = true;
				if( audioService != null ) {
					android.content.Intent intent = new android.content.Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService( intent );
				}
			} break;
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} break;
			case R.id.share: {
				handled = true;
				
				String message = "";
				// While the service has a track, the shared text uses its title unless it equals
				// no_track, followed by the URI when the item has one; otherwise the list's
				// current item is used, with -1 meaning none.
				if (audioService != null && audioService.hasTrack()) {
					// Playing - use actually playing item
					String iTitle = audioService.getTrackTitle();
					if (iTitle != null
							&& iTitle.length() > 0
							&& !iTitle.equals(getString(R.string.no_track))) {
						message += getString(R.string.listening_to, iTitle);
					}
					
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.hasUrl()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += playingItem.uri;
						}
					}
				} else {
					// Not playing - use selected item
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeResId));
				}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
			} break;
			case R.id.refresh: {
				handled = true;
				saveListPosition();
				expandPlaylist();
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			} break;
			default:
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Stores the first fully visible row together with the list's playback state and current
		// index.
		saveListPosition();
		
		stateRetained = false;
	}
	
	/*
	 * If the dialog needs to be updated every time before it is displayed again.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		// For the info dialog, each section (artist, album, year, listener stats, description)
		// shows its heading, divider and text only when non-empty. For the progress dialog, this
		// is where the fetch begins: live streams use StreamInfoTask2 unless the URI already
		// failed, assets use AssetInfoTask on a descriptor from the assets folder, and other items
		// use StreamInfoTask.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t;
				// Title
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				// Artist
				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				
				// Year
				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast info
				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				
				// Description
				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						
						// Scroll
						final android.widget.ScrollView sv =
								(android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would clamp to the old height.
							sv.post(new Runnable() {
								
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) { // LIVE STREAM
					// A stream whose URI last failed skips the network call and shows its title
					// and description straight away.
					if (isNewFailedUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
							
							@Override
							public void onLoaded(StreamMetadata metadata) {
								// Null or empty metadata records the URI as failed, so the next
								// info request for this stream goes straight to showTrackInfo.
								if (metadata == null || metadata == StreamMetadata.empty()) {
									lastFailedUrl = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// onLoaded follows with StreamMetadata.empty(), which records the
								// uri and shows the item's title and description.
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Shoutcast info
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// TRACK INFO
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info means the tags could not be read: the four values are
							// then null.
							final String title = info != null ? info.title : null, album = info != null ? info.album : null;
							final String artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							// Task state clears at callback time; the dialog swap is posted to the
							// main-thread handler.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										// Tag fields are used as read, but an empty title falls
										// back to the item's title.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										
										showingTrackInfo = true;
										
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) { // ASSET
						AssetInfoTask task = new AssetInfoTask(listener);
						this.infoTask = task;
						
						try {
							String trackId = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Assets sit under the list's folder when it has one: folder "audio"
							// with URI "a.mp3" gives "audio/a.mp3".
							String path = folderName != null && !"".equals(folderName)
									? folderName + "/" + trackId
									: trackId;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the info still shows with empty
							// metadata, so the user sees the title and description.
							e.printStackTrace();
							
							this.infoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else { // FILE
						StreamInfoTask task = new StreamInfoTask(listener);
						this.infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else { // NOTHING TO GET INFO FOR
				// With no item, the progress dialog is removed on a later turn of the main loop
				// rather than inside this callback.
				if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}

					} );
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		android.view.MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			android.view.SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL checks the off item and any other mode the on item.
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on;
				android.view.MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		android.view.MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			android.view.SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any repeat mode not listed keeps the off item checked.
				switch (currentMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
					} break;
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
					} break;
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
					} break;
					default:
						break;
				}
				android.view.MenuItem item = subMenu.findItem(id);
				if( item != null ) {
					item.setChecked(true);
				}
			}
		}
		
		boolean handled = super.onPrepareOptionsMenu(menu);
		
		return handled;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @android.support.annotation.NonNull String permissions[],
										   @android.support.annotation.NonNull int[] grantResults) {
		// The request code is the stashed action, so the matching RingtoneManager type is applied
		// to pendingTrackIndex only when the first grant result is PERMISSION_GRANTED.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		
		// The stash is cleared after every result, including those passed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable lists, the manager's recorded status decides the next step: EXPANDED
		// re-expands, while SAVED reloads the file if it is older than one day (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio218120_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState( outState );
		
		// pendingItem is saved only while a fetch is in progress; its presence is what onCreate
		// reads as a running fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the dialog shows; otherwise no value is written and
		// onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save dialog scroll position
			android.view.View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY );
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound once per start; the flags keep a second onStart from binding
		// again before onStop.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;

			Intent startIntent = new Intent("com.MiviVan.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

			// BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
			// player type travel with the bind intent.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.MiviVan.Audio218120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.MiviVan.Audio218120.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Refreshes controls from whatever service state is known, before onServiceConnected
		// refreshes them again.
		updatePlaybackUi();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 * 
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is written back unless the manager is already saving.
		if (playlistExpandable && !Audio218120_PlaylistManager.isSaving(this)) {
			savePlaylistToService();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindingRequested covers a bind whose connection has not arrived yet, so it is still
		// undone.
		if (serviceBound || bindingRequested) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Both views are looked up again on next use.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background swatch, so the controls bar keeps its color; the text color
		// always passes to applyThemeColors, which treats -1 as use the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			// Apply this color to the controls bar
			android.widget.LinearLayout l = (android.widget.LinearLayout) findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Creates the adapter the first time, with this activity as click and context-menu listener,
	 * and later swaps in the current list; then restores the scroll position and handles pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218120));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// The requested track plays when the service is stopped, or paused on a different
			// list, because && binds tighter than ||; it is not played when the service is playing
			// or paused on this list. autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean playingQueuedList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingQueuedList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an auto-play request there is nothing more to do.
				if (!autoPlayFirst) {
					return;
				}
				boolean playingQueuedList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingQueuedList) {
					playTrackAt( 0 );
				}
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save the result to
	 * the playlist file. A list with the same key, id and modes but none of the resource data is
	 * placed in the manager's static slot first; the EXPANDED reply carries the finished list.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		android.content.Intent i = new android.content.Intent(
				"com.MiviVan.Audio218120.PlaylistManager.action.EXPAND",
				null, context, Audio218120_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio218120/playlist_22";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		
		Audio218120_PlaylistManager.setLoadedPlaylist(
				playlistBuilder.build());
		i.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218120_track_files);
		i.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218120_track_titles);
		i.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218120_track_descriptions);
		i.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218120_track_types);
		i.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218120_playlist.json");
		i.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		
		startRefreshAnimation();
	}
	
	/**
	 * Private preferences file that holds the stored shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences() {
		SharedPreferences settings = getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}
	
	/**
	 * The stored preference wins, defaulting to OFF when the key is absent; the list's or
	 * service's mode is used only when no preferences object is available. Enum.valueOf throws for
	 * a stored name that matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}
	
	/**
	 * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
	 * when none is saved.
	 */
	private void restoreListPosition() {
		android.content.SharedPreferences cookies = getPreferences(MODE_PRIVATE);
		if (cookies != null) {
			int anchorIndex = cookies.getInt("listIndex", 0);
			
			if(layoutManager != null) {
				layoutManager.scrollToPosition(anchorIndex);
			}
		}
	}
	
	/**
	 * NO_POSITION, which happens when no row is fully visible, is stored as 0.
	 */
	private void saveListPosition() {
		int anchorIndex;
		if (layoutManager != null) {
			anchorIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (anchorIndex == RecyclerView.NO_POSITION) {
				anchorIndex = 0;
			}
			
			android.content.SharedPreferences cookies = getPreferences(MODE_PRIVATE);
			if (cookies != null) {
				android.content.SharedPreferences.Editor editor = cookies.edit();
				if (editor != null) {
					editor.putInt("listIndex", anchorIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Moves the list's current index, then starts playback only when the adapter has an item at
	 * that row and the service is connected; the service gets this list, starts from position 0,
	 * and receives a PLAY intent for the row.
	 */
	private void playTrackAt(int adapterPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ri = adapter != null
				? (AudioItem) adapter.getItem(adapterPosition)
				: null;
		
		if (ri != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, adapterPosition);
			startService(intent);
			
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the service is not bound yet, binding with the play intent brings the UI up to
			// date through onServiceConnected.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as available; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		return externalStorageAvailable;
	}
	
	/**
	 * Treats the device as a phone unless the telephony service exists and reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so only newer
	 * versions need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * If the refresh item does not exist yet, the request is remembered in progressRunning and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
	
	/**
	 * Syncs the seek bar, times, title and buttons with the service. When the service plays this
	 * list, the seek bar is enabled with the track duration as its maximum and polling starts
	 * while playing; otherwise the controls reset to zero and no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}
					
					int position = audioService.getPosition();
					// -1 from getPosition means unknown: the bar shows 0 and the time "0:00".
					int logicalPosition = position != -1 ? position : 0;
					seekBar.setProgress(logicalPosition);
					
					String timeText = "0:00";
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					}
					setCurrentTimeText(timeText);
					
					String totalTimeText = "0:00";
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTimeText);
					
					if (audioService.isPlaying()) { // Start progress update poller
						// progressRunnable reposts itself every 1000 ms while the service keeps
						// playing, so one post starts the poll.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out programmatic setProgress calls from the poller and
						// receivers, so only a drag leads to seekTo, and only for this screen's
						// list.
						if (fromUser && audioService != null) {
							boolean canSeek = isPlayingCurrentPlaylist();
							if (canSeek) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());

			} else {
				// With no service, or a service playing another list, the bar is disabled and
				// every control shows no playback.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopTitleBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The manager reads the list from its static slot, so the slot is filled before the SAVE
	 * request starts.
	 */
	private void savePlaylistToService() {
		Intent saveIntent = new Intent("com.MiviVan.Audio218120.PlaylistManager.action.SAVE",
				null, this, Audio218120_PlaylistManager.class);
		saveIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218120_playlist.json");
		Audio218120_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	/*
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state when it plays the same list.
	 */
	private void mergePlaylistWithAudioService(Playlist newPlaylist) {
		// Callers set `playlist` to newPlaylist first, so the matches check below compares the
		// service's list with the incoming one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list that neither matches nor isSameAs the new list keeps its own
				// list, and this method returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the new list is searched for that item, first by equality
					// and then by URI, leaving -1 when neither finds it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets the rows show the right play
				// indicator.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * False without a bound cache service or with an empty name; otherwise the file at the cache
	 * service's path for that name must exist.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Views are looked up lazily because onCreate inflates the controls stub after the activity
	 * has started building its layout.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Only acts once currentTimeView has been found; forcing it visible keeps the time from being
	 * left hidden mid-blink.
	 */
	private void stopTitleBlinking() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Updates statusText even when the title view cannot be found, so the saved state still
	 * reflects it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
	
	/**
	 * Builds "audio_event" from "Audio".toLowerCase() plus "_event".
	 */
	private static String getAnalyticsEvent() {
		StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}
	
	/**
	 * On connection the service is taken from ServiceBinder's reference and the controls refresh.
	 * A non-empty service list that isSameAs this screen's list is adopted, so both share one
	 * object; an empty or missing service list is replaced by this screen's list. A pending
	 * auto-play request then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service list is treated like none and gets this screen's list.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// An explicit auto-play track takes precedence over auto-playing the first track,
				// and both flags clear once either runs.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Polls the service position every second while playing; -1 shows "0:00". The runnable stops
	 * rescheduling itself once the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}

		}
	};
	
	/**
	 * Selects the shared cache data file first, then calls mergeAndDelete with this screen's own
	 * cache file; the order keeps the merge aimed at the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder b) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio218120_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
            loader = null;
		}
	};
	
	private CacheLoadTask loader;
}
