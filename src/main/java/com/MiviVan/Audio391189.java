/*
 * An activity that lists one screen's audio tracks and drives a bound playback service and a bound
 * cache service, so the user can play, pause, step, shuffle, repeat, share tracks, set them as
 * ringtone, notification or alarm sounds, and view track info. onStart binds both services and
 * registers local broadcast receivers, and onStop unbinds and unregisters them, so service
 * callbacks only reach the UI between those two calls. The playlist is either built directly from
 * resource arrays or, when expandable, loaded or expanded by a playlist manager service. That
 * service hands its result back through a static shared playlist plus a broadcast. Playback state
 * comes back as broadcasts that update the seek bar, time texts, play/pause buttons and the
 * blinking paused time, while shuffle and repeat choices are kept in shared preferences and
 * applied to both the activity's playlist and the service's.
 */
package com.MiviVan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and its own context-menu and
 * item-click listener for the list rows, which is why refreshPlaylistView passes this three times
 * to the PlaylistAdapter.
 */
public class Audio391189 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	/**
	 * Applies playback service broadcasts to the control bar. It is registered on the local
	 * broadcast manager in onStart and removed in onStop, so it never touches views while the
	 * activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every action, errors included, is dropped unless the service holds this screen's
			// playlist, so the control bar never reflects playback started from another playlist.
			if (!isCurrentPlaylistActive())
			{
				return;
			}

			RecyclerView.Adapter adapter;

			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// include a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the new track's title, switches to the pause button, stops
					// any blinking and resets the bar and time to zero before the first position
					// broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, and refreshPlayerUi may not have run again yet,
						// so it is looked up here to make sure a Stopped broadcast can still reset
						// the bar.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(com.MiviVan.R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is blanked only when it is not already the no_track
						// placeholder, so a screen that never had a track keeps showing that text.
						if ((statusText != null) && !statusText.equals(getString(com.MiviVan.R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlayerUi reloads duration and position and posts progressUpdater,
						// which then polls the position once a second while the service keeps
						// playing.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					// Pausing starts the blinker, whose runnable toggles the current time's
					// visibility until resetTimeBlink stops it on the next Preparing, Stopped or
					// Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows draw differently by playback state, so the whole list is redrawn after
				// every state change; recyclerView is set in onCreate, before any receiver is
				// registered.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// refreshPlayerUi sets from getDuration, so it can be applied to the bar
						// directly and formatted for the time text.
						int seekPosition = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else
				{
					if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
						// Non-empty text is blanked when the service is stopped and the title
						// shows a real track, so a stopped player does not keep showing a
						// now-playing line; null or empty text becomes the no_track placeholder.
						if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
						{
							if ((audioService != null)
								&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& !statusText.equals(getString(com.MiviVan.R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
						else
						{
							nowPlayingText = getString(com.MiviVan.R.string.no_track);
						}
						setTrackTitle(nowPlayingText);
					}
					else
					{
						// Only the ERROR action gets past this test; TRACK_CHANGED, though
						// registered in onStart, leaves the screen unchanged.
						if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
							&& "com.MiviVan.broadcast.ERROR".equals(action))
						{
							String errorMessage =
								intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
							// A null message leaves the previous title on screen rather than
							// blanking it.
							if (errorMessage != null)
							{
								setTrackTitle(errorMessage);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the two results SetRingtoneService broadcasts after setAsRingtone starts it; both
	 * outcomes are taken without any change to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else
			{
				if ("com.MiviVan.SetRingtoneService.ERROR".equals(action))
				{
					// Do nothing
				}
			}
		}
	}

	/**
	 * Handles results of the loadPlaylist, expandPlaylist and savePlaylist requests. The playlist
	 * itself does not travel in the intent; it is read from the manager's static shared playlist,
	 * so that value must be set before the broadcast is sent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean expanded = false;
			String action = intent.getAction();

			if ("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// expanded means the service should adopt the new list: true when it has no
				// playlist yet or holds the same one (by isSameAs) as this screen. It is computed
				// before the playlist field is replaced, so the test uses the previous list.
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
				{
					expanded = true;
				}

				// Modes are read before the swap and forced onto the loaded list, so the user's
				// saved shuffle and repeat choices win over whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio391189_PlaylistManager.getSharedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs before refreshPlaylistView so the new list's current index
					// already points at the service's track when rows are drawn.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// savePlaylist also sets the manager's shared playlist to this list before
					// asking it to write the JSON file, so the file reflects the applied modes.
					savePlaylist();

					// The service gets the list and restarts from position zero only if it had
					// none or was already on this screen's playlist; a service playing another
					// list is left alone.
					if (expanded)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// refreshPlayerUi never starts the blinker, so a service already paused on
					// this list needs it started here to keep the paused time blinking.
					refreshPlayerUi();
					if ((audioService != null) && isCurrentPlaylistActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no usable saved playlist exists, the list is
				// rebuilt from the resource arrays, and the answer comes back later as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption test as PLAYLIST_LOADED; unlike that branch, nothing is saved here
				// because expandPlaylist already asked the manager to save after expanding.
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
				{
					expanded = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio391189_PlaylistManager.getSharedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (expanded)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no shared playlist came back, so a finished
				// expansion never leaves the refresh action spinning.
				hideRefreshAction();
			}
			else if (!"com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.MiviVan.Audio391189.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stateName = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					// valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
					// UI, by hiding the spinner that expandPlaylist showed.
					switch (PlaylistStatus.valueOf(stateName))
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings each item's cache record in line with the
	 * cache preferences and the live playback state. It reads the playlist, both services and the
	 * file check through its activity field, and returns true when any record changed so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio391189 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean result = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both preferences are read once per run, so a change made while the task is
				// running takes effect on the next run.
				boolean keepInCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's track.
					final boolean isCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int total = activity.playlist.size();
					// The loop checks for cancellation before each item; after cancel(true) in
					// onStop, AsyncTask calls onCancelled rather than onPostExecute, so a partial
					// result never triggers a redraw.
					for (int i = 0; (i < total) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							final boolean matchesCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.containsItem(uri))
							{
								CacheItem info = activity.cacheService.getItem(uri);

								// A pinned record stays pinned only while caching is on and its
								// file exists; for example, caching on but the file deleted clears
								// the flag and marks the run as changed.
								if (info.pinned)
								{
									// A kept file only stays tagged while it still exists in the cache
									if (!(keepInCache && activity.isCachedFilePresent(info.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (info.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded record is pinned when caching is on
									// and the file exists, otherwise reset to NONE; either way the
									// run counts as changed.
									if (keepInCache && activity.isCachedFilePresent(info.fileName))
									{
										// Tag the file as not subject to automatic removal
										// so it stays in the cache
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState itemStatus = info.state;

								// Queued items are only fetched when auto download is on, and
								// never for live streams or items that report they cannot be
								// downloaded.
								if (autoDownload && (itemStatus == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										// Request the file download
										activity.cacheService.requestDownload(item.uri);
									}
								}
								else
								{
									// A PLAYING or STREAMING record that is not the service's
									// current item on this playlist is left over from earlier
									// playback and is set to STOPPED.
									if ((itemStatus == CacheItem.CacheState.PLAYING) ||
										(itemStatus == CacheItem.CacheState.STREAMING))
									{
										if (!isCurrentPlaylist || !matchesCurrent)
										{
											// Fix items that were not properly
											// set after playback was stopped.
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}

							// The service's current item takes its state from the live service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves the record as it was.
							if (isCurrentPlaylist && matchesCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service there is no current item to compare, so only the
					// pinned and downloaded checks run and playing records are left alone.
					int total = activity.playlist.size();
					for (int i = 0; (i < total) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem info = activity.cacheService.getItem(uri);

								if (info.pinned)
								{
									// A kept file only stays tagged while it still exists in the cache
									if (!(keepInCache && activity.isCachedFilePresent(info.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else
								{
									if (info.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (keepInCache && activity.isCachedFilePresent(info.fileName))
										{
											// Tag the file as not subject to automatic removal
											// so it stays in the cache
											activity.cacheService.setItemFlag(uri, true);
										}
										else
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										result = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Every path of doInBackground returns a Boolean, so this unboxing cast holds.
			boolean update = (Boolean) result;
			if (!isCancelled())
			{
				if (update)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper and the share actions use it
	 * to name the app when no track text is available.
	 */
	int themeColor = -1;
	private CacheSyncTask cacheTask;

	/* Used to load/save the playlist from/to an external file */
	private PlaylistManagerReceiver playlistReceiver;

	/* Used to get notifications from the AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/* Used to get cache control from the AudioCacheService */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/* Used to get notifications from the SetRingtoneService */
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheLoadTask cacheStatus;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first sees both the playlist and the service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True when the track arrays must be expanded by the manager service; saved across recreation,
	 * it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	private boolean returningFromConfig;

	private boolean shareEnabled = true;

	/* Makes the current time text blink while playback is paused */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * The last title passed to setTrackTitle. Compared with the no_track string to decide whether
	 * a title may be overwritten, and saved across recreation under StatusText.
	 */
	private String statusText;

	/**
	 * Created on the thread that builds the activity, so posts from task callbacks run dialog and
	 * toast work on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private MenuItem refreshMenuItem;
	/**
	 * refreshing records a spinner request made before the menu item existed, and
	 * onCreateOptionsMenu replays it; needsRefresh decides whether the refresh item is kept in the
	 * menu at all.
	 */
	private boolean refreshing;
	private boolean needsRefresh;
	private int displayRotation = -1;

	/**
	 * Runs when the playback service binds. The order is: store the service, refresh the control
	 * bar, restart blinking if paused, reconcile playlists, then run any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// If the binder's reference has been cleared, audioService stays null and the null
			// checks below skip all playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if ((audioService != null) && isCurrentPlaylistActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's list without auto start. A service
				// on the same list lends its instance, so both sides share index and state, and
				// the adapter is repointed. A service on a different list is left alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto play waits until the service holds a playlist; otherwise the play request
				// would index into the wrong list or none.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are set last because getShuffleMode and getRepeatMode may fall back
			// to the service when preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheSyncConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is pointed at the shared audio_cache.dat before the per-screen
			// Audio391189_cache.dat is handed to mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio391189_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The ringtone request in flight: the code is 1, 2 or 3 for ringtone, notification or alarm,
	 * and pendingRingtoneType holds the chosen playlist position. Both are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * serviceBound is true only between a connection and its loss or onStop. bindRequested stops
	 * onStart from binding a second time while the first bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;

	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int swatchColor;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	private boolean showShareAction = true;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * URL of the last live stream whose info fetch failed with code -3 or -1. A new request for
	 * the same URL skips the fetch and shows empty metadata; saved across recreation under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The track info dialog's content is held in fields so onPrepareDialog can refill dialog 2 and
	 * onSaveInstanceState can carry it through recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;

	/**
	 * Polls the service position once a second. Each run reschedules itself only while the service
	 * is playing, so polling ends on its own after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * One Toast is reused so a quick run of shuffle or repeat messages replaces the text shown
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private LocalBroadcastManager broadcastManager;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.MiviVan.R.string.Audio391189_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.MiviVan.R.layout.audio_main);
	}

	/**
	 * A white primary is treated as no swatch: the control bar keeps its background and
	 * applyThemeColors falls back to the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		if (primaryColor != Color.WHITE)
		{
			swatchColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(com.MiviVan.R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(primaryDarkColor);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by which; back or an outside tap goes
	 * to cancelListener. Callers must clear their pending state on both paths.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True only for a non-null URL that differs from the last failed one, so a live item with a
	 * null URI skips the fetch and shows empty metadata.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise checks
	 * whether the file exists at the path the cache service builds.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (cacheService != null) &&
			(fileName != null) &&
			(fileName.length() > 0) &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Result path for live-stream info. Pending state is cleared at once, and the dialog swap
	 * (remove progress dialog 3, fill the fields, show dialog 2) is posted to the main handler
	 * because the callback may arrive off the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Compared by reference with StreamMetadata.empty(), the value passed when a
					// fetch is skipped; either case shows only the item title and no listener
					// section.
					if ((metadata == null) || (metadata == StreamMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String eol = System.getProperty("line.separator");

						// Example: title "Track" with song title "Song" gives "Track", two line
						// separators, then "Song". An empty song title leaves just the title.
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
							(item.title + eol + eol + metadata.getSongTitle()) :
							item.title;

						// One line per metadata value, separated by the platform line separator; a
						// non-zero online value selects the online status text.
						trackInfoShoutcast = getString(
							(metadata.online != 0) ?
								com.MiviVan.R.string.metadata_status_online : com.MiviVan.R.string.metadata_status_offline) + eol +
							getString(com.MiviVan.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
							getString(com.MiviVan.R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
							getString(com.MiviVan.R.string.metadata_max_listeners, metadata.maxListeners) + eol +
							getString(com.MiviVan.R.string.metadata_bitrate, metadata.bitrate);
					}

					// Stream info carries no artist, album or year, so those sections come out
					// empty and onPrepareDialog hides them; the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text. Example: title Song, artist A, no album, year 2001, no URL gives Song
	 * (A, 2001) inside listening_to. An empty title falls back to the URI alone, and a null item
	 * gives listening_to with an empty value.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String name = item.title;

			if ((name != null) && (name.length() > 0))
			{
				String artistName = item.artist;
				String albumTitle = item.album;
				String recordingYear = item.year;
				boolean haveArtist = (artistName != null) && (artistName.length() > 0);
				boolean haveAlbum = (albumTitle != null) && (albumTitle.length() > 0);
				boolean haveYear = (recordingYear != null) && (recordingYear.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					name += " (";
					if (haveArtist)
					{
						name += artistName;
						if (haveAlbum)
						{
							name += ", " + albumTitle;
						}
						if (haveYear)
						{
							name += ", " + recordingYear;
						}
					}
					else if (haveAlbum)
					{
						name += albumTitle;
						if (haveYear)
						{
							name += ", " + recordingYear;
						}
					}
					else if (haveYear)
					{
						name += recordingYear;
					}

					name += ")";
				}

				// Items that report a URL get it appended after a space, so a recipient can open
				// the track.
				if (item.hasUrl())
				{
					if (name.length() > 0)
					{
						name += " ";
					}
					name += item.uri;
				}

				result = name;
			}
			else
			{
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					result = item.uri;
				}
			}
		}

		return getString(com.MiviVan.R.string.listening_to, result);
	}

	/**
	 * Seeds the manager's shared playlist with a playlist built from the key, origin, modes and id
	 * only, then asks the manager to fill it from the four resource arrays and save it as JSON.
	 * The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.MiviVan.Audio391189.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio391189_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio391189/playlist_26";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is the class name, so every playlist this screen builds shares one id.
		builder.id = getClass().getName();
		Audio391189_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
			com.MiviVan.R.array.Audio391189_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
			com.MiviVan.R.array.Audio391189_track_titles);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.MiviVan.R.array.Audio391189_track_descriptions);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.MiviVan.R.array.Audio391189_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
			"Audio391189_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, item not live, and a
	 * phone for the ringtone type; only then does SetRingtoneService start. Each failure shows a
	 * long toast, and getSetTypeName throws for types other than the three ringtone kinds.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(
							com.MiviVan.R.string.unable_to_set_live_stream,
							getSetTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, com.MiviVan.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, com.MiviVan.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(
				com.MiviVan.R.string.unable_to_set_no_external_storage,
				getSetTypeName(type)),
				Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Stores the request and asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes from there. Negative or cancel
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(
			getString(com.MiviVan.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.MiviVan"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Without storage permission, it shows the rationale dialog if the platform asks for one, then
	 * requests the permission under requestCode (1 to 3) so onRequestPermissionsResult can map the
	 * answer back. With permission already granted, it sets the sound at once and clears the
	 * pending pair.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(com.MiviVan.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode still holds requestCode at this point, so
									// the result arrives under the same code.
									ActivityCompat.requestPermissions(
										Audio391189.this,
										new String[]
											{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code does
			// nothing but still clears the pending pair.
			switch (requestCode)
			{
				case 1: // Ringtone
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification sound
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm sound
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on this screen's list, reshuffling it for SHUFFLE, then on the service's list.
	 * The service list is reshuffled only when there is no screen list or hasSameOrder reports a
	 * different order. The mode is stored under PLAYLIST_MODE with commit, which writes
	 * synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isDirty = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (isDirty)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL restores the plain
	 * shuffle icon and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorIcon = (ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (indicatorIcon != null)
		{
			int color;

			switch (mode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
					indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ALL_TRACKS and OFF use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
	 * setColorFilter replaces any earlier filter, so the tint seen is activeColor or
	 * inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorIcon = (ImageView) findViewById(com.MiviVan.R.id.indicator_repeat);
		if (indicatorIcon != null)
		{
			int color;

			switch (mode)
			{
				case ALL_TRACKS:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
					indicatorIcon.setColorFilter(ThemeUtils.resolveColor(this, com.MiviVan.R.attr.colorPrimary));
					color = activeColor;
					break;

				case ONE_TRACK:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case OFF:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicatorIcon.setImageDrawable(
						getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
					indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service takes the mode through setRepeatMode and this screen's list through its field;
	 * the mode is stored under REPEAT_MODE so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Preferences win: with preferences available, the stored name or the OFF default is returned,
	 * and the playlist, service and OFF fallbacks apply only when getPrefs returns null. valueOf
	 * throws if the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode readRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
	}

	private Playlist.ShuffleMode readShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer platforms
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Sets the current index, then takes the item from the adapter, so position is an adapter
	 * position. The service gets the list without auto start, and the play intent carries
	 * TRACK_INDEX. Nulling titleView makes refreshPlayerUi replace the title with the service's
	 * track title.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// recyclerView is set in onCreate; calling this before that would throw.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			final Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			serviceIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the UI once the connection is up.
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Callers assign playlist to loadedPlaylist first, so both names refer to one list here. When
	 * the service's list no longer matches, the loaded copy's current index is realigned with the
	 * service's track, playback state is copied over, and the service then adopts the loaded list.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before matches so that the comparison runs against prepared state.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						// A service playing an unrelated playlist keeps its own list; nothing is
						// changed.
						return;
					}

					// Keep the track the service is on as the current one
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3 but item 3 is no longer its current track,
					// so the item is looked up in the loaded list, say at 5, then by URI if
					// needed; -1 leaves the current index as it was, since isValidIndex rejects
					// it.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Transfer the state information to the updated copy
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Before the menu exists, the request is only remembered in refreshing, and
	 * onCreateOptionsMenu calls this again once refreshMenuItem is set.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	/**
	 * Rebuilds the control bar from the service. On this screen's list it enables the bar, sets
	 * max and position, shows the title only if none is shown yet, and starts polling while
	 * playing; any other state resets the bar and shows no_track.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(com.MiviVan.R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title is applied only when no title view is cached or the title
					// is empty or the no_track placeholder, so a now-playing text from a broadcast
					// is not overwritten.
					if ((titleView == null) ||
						(statusText == null) || statusText.equals(getString(com.MiviVan.R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					String formatTime;

					if (position != -1)
					{
						seekBar.setProgress(position);
						formatTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						formatTime = "0:00";
					}
					setCurrentTimeText(formatTime);

					position = audioService.getDuration();
					formatTime = (position != -1) ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(formatTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every call, replacing the last one. Only user drags
				// seek, and only while this screen's list is active, though the time text follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(com.MiviVan.R.string.no_track));
				resetTimeBlink();

				// The list is redrawn so rows drop any playing or paused marks left from the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same playlist
	 * by isSameAs.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * This named file holds the shuffle and repeat modes; the list scroll position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * an empty list, so 0 is stored then; the playback state name and current index are saved with
	 * it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE counts as having no telephony; if the service
	 * is unavailable, telephony is assumed.
	 */
	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager tm;

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types
	 * setAsRingtone uses.
	 */
	private String getSetTypeName(int type)
	{
		int resId;

		final String result;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.MiviVan.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.MiviVan.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = com.MiviVan.R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		result = getString(resId);

		return result;
	}

	/**
	 * A white input means no swatch colour, so the toolbar theme's primary is used; if that theme
	 * attribute resolves to 0, activeColor keeps its prior value. inactiveColor comes from the
	 * theme's secondary colour with activeColor as fallback, and controls are tinted from both.
	 */
	private void applyThemeColors(int primaryColor)
	{
		int resId;

		if (primaryColor != Color.WHITE)
		{
			activeColor = primaryColor;
		}
		else
		{
			primaryColor = ThemeUtils.resolveResourceId(this, com.MiviVan.R.attr.toolbar_theme);
			if (primaryColor != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, primaryColor));
				activeColor = primaryColor;
			}
		}

		inactiveColor = activeColor;

		resId = ThemeUtils.resolveResourceId(this, com.MiviVan.R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), activeColor);
		}

		final int active = activeColor;

		ImageView playIcon = (ImageView) findViewById(com.MiviVan.R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(active, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(com.MiviVan.R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(active, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(com.MiviVan.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(active);
		}

		TextView timeCurrentView = (TextView) findViewById(com.MiviVan.R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(active);
		}

		ImageView prevIcon = (ImageView) findViewById(com.MiviVan.R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(active, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(com.MiviVan.R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(active, PorterDuff.Mode.SRC_IN);
		}

		final int inactive = inactiveColor;

		// These inactive tints are overwritten by updateShuffleIndicator and updateRepeatIndicator
		// whenever the modes are next shown.
		ImageView shuffleIcon = (ImageView) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactive, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(com.MiviVan.R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactive, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(com.MiviVan.R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(active);
		}
	}

	/**
	 * maxAgeMillisecs tells the manager how old a saved file may be; the answer returns as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.MiviVan.Audio391189.PlaylistManager.action.LOAD", null, this, Audio391189_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391189_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.MiviVan.Audio391189.PlaylistManager.action.SAVE", null, this, Audio391189_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
			"Audio391189_playlist.json");
		// The shared playlist is set before the service starts so the manager writes this screen's
		// current list.
		Audio391189_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Nothing happens until currentTimeView has been found, because there is nothing to restore
	 * before then.
	 */
	private void resetTimeBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so later comparisons and saved state
	 * still see the intended title.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(com.MiviVan.R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(value);
		}
	}

	private void setCurrentTimeText(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.MiviVan.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.MiviVan.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(value);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing on this screen's list,
	 * play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingCurrentList = isPlaying && isCurrentPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
		}
		if (playButton != null)
		{
			if (playingCurrentList)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.MiviVan.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingCurrentList)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// -----------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio391189_activity_title);

		// music_controls is first a ViewStub id. setInflatedId(View.NO_ID) lets the inflated root
		// keep the id from its own layout, which onToolbarSwatchReady later looks up as a
		// LinearLayout.
		ViewStub stub = (ViewStub) findViewById(com.MiviVan.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.MiviVan.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.MiviVan.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.MiviVan.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(com.MiviVan.R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(com.MiviVan.R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.MiviVan.R.id.recycler);
		// Rows do not change the list's size, so setHasFixedSize skips re-measuring the
		// RecyclerView on item changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// Set when the track info dialog is shown or being prepared
		boolean haltRefresh;
		// haltRefresh is true when the track info dialog was showing or its fetch was pending,
		// which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			haltRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haltRefresh;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null)
			{
				haltRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			haltRefresh = false;
		}

		Intent intent = getIntent();
		// Auto play is read only on a fresh launch, so recreating the activity after a rotation
		// does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable screen loads its saved JSON, while a plain one
		// builds the list directly from resource arrays. With the manager busy, its broadcast will
		// deliver the list; the spinner is shown while it is expanding.
		if (!Audio391189_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				com.MiviVan.R.array.Audio391189_track_types,
				com.MiviVan.R.array.Audio391189_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;

				// Passes 86400000 ms, which is 24 hours, in the normal case and 0 when the track
				// info dialog was showing or being fetched.
				loadPlaylist((!showingTrackInfo && !haltRefresh) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio391189/playlist_26";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					com.MiviVan.R.array.Audio391189_track_files,
					com.MiviVan.R.array.Audio391189_track_titles,
					com.MiviVan.R.array.Audio391189_track_descriptions,
					com.MiviVan.R.array.Audio391189_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					com.MiviVan.R.array.Audio391189_track_types,
					com.MiviVan.R.array.Audio391189_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio391189_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// White makes applyThemeColors take the toolbar theme's colours, until
		// onToolbarSwatchReady calls it again with a swatch colour.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter on first use and repoints it afterwards, then restores the scroll
	 * position. A pending auto play runs only if the service is stopped, or paused on another
	 * list, so a playing service is never interrupted; the request is consumed either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					com.MiviVan.R.layout.audio_list_row_audio391189));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if ((playlist != null) && (audioService != null))
			{
				if (autoPlayTrack >= 0)
				{
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
					{
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else
				{
					if (autoPlayPending)
					{
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
						{
							playTrackAt(0);
						}
					}
					else
					{
						// With no auto play requested, nothing else is done.
						return;
					}
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
	 * fetched. Both are managed dialogs, so showDialog reuses the created instance and calls
	 * onPrepareDialog each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the running fetch and clears the
				// pending item; removeDialog(3) makes the next fetch build a fresh progress
				// dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the fetch, so the info
						// dialog is not shown for it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Case 2 fills the title and four optional sections, hiding each heading, divider and text
	 * whose value is empty. Case 3 starts the fetch each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headerView;
		View lineView;
		String value;

		switch (id)
		{
			case 2: // Track info
				if (!showingTrackInfo || (trackInfoView == null))
				{
					break;
				}
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					value = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(value);
				}

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3: // Getting track info
				AudioItem currentItem = pendingTrackInfoItem;
				if (currentItem != null)
				{
					final AudioItem item = currentItem;
					// Live items use StreamInfoTask2 and report through showTrackInfo; other items
					// use AssetInfoTask or StreamInfoTask, which report through
					// Audio391189TrackInfoReadyListener.
					if (item.type.isLive())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							pendingTrackInfoItem = item;
							StreamInfoTask2 liveTask = new StreamInfoTask2(new StreamInfoTask2.AudioLoadListener()
							{
								@Override
								public void onLoaded(StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only codes -3 and -1 keep the stream URL in lastBadHtml;
									// onLoaded follows with StreamMetadata.empty().
									if ((code == -3) || (code == -1))
									{
										lastBadHtml = url;
									}
								}
							});
							trackInfoTask = liveTask;
							liveTask.execute(item.uri);
						}
						else
						{
							// A URL that failed before is not fetched again; the dialog opens at
							// once with only the title.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						TrackInfoListener receiver = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo metadata)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								new Audio391189TrackInfoReadyListener(Audio391189.this, item).onTrackInfo(metadata);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(receiver);
							trackInfoTask = assetTask;
							try
							{
								String assetName = item.uri;
								// Example: folder audio and URI a.mp3 open audio/a.mp3; a null or
								// empty folder opens the URI as given.
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor assetInfo =
									getAssets().openFd(assetName);
								assetTask.execute(assetInfo);
							}
							catch (IOException e)
							{
								// openFd failed, so no task runs; the fetch state is cleared and a
								// failure toast is posted.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(Audio391189.this,
												R.string.failed_to_get_track_info,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(receiver);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item, for example after a cancelled fetch, so only a failure
					// toast is posted.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(Audio391189.this,
									R.string.failed_to_get_track_info,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Checks the submenu entries that match the current modes; OFF and any other repeat value
	 * check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem shuffleItem = subMenu.findItem((getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem repeatItem = null;

				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						// Do nothing
						break;
				}

				repeatItem = subMenu.findItem(menuId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is forced into the action bar when enabled. The refresh item is kept only when
	 * needsRefresh is set, and a spinner request made before the menu existed is replayed once
	 * refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

		/* Handle item selection */
		switch (item.getItemId())
		{
			// This entry always shows the no-current-track toast and goes no further.
			case R.id.goto_current_track:
				Toast.makeText(this, com.MiviVan.R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;

			case R.id.refresh:
				// The list position is saved first because expansion swaps in a new list and
				// refreshPlaylistView restores the saved position.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				eventHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.share:
				{
					String buffer = "";

					// Share text prefers the service's track title and URL, then the playlist's
					// current item, and finally names the app.
					if ((audioService != null) && audioService.hasTrack())
					{
						String trackTitle = audioService.getTrackTitle();
						if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(com.MiviVan.R.string.no_track)))
						{
							buffer = getString(com.MiviVan.R.string.listening_to, trackTitle);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.hasUrl())
						{
							if (buffer.length() > 0)
							{
								buffer += " ";
							}
							buffer += currentItem.uri;
						}
					}
					else
					{
						if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						{
							buffer = buildNowPlayingText(playlist.getCurrentItem());
						}
					}

					if (buffer.length() == 0)
					{
						buffer = getString(com.MiviVan.R.string.listening_to,
							ThemeHelper.getDisplayName(this, themeColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						buffer);

					startActivity(intent);
					eventHandled = true;
				}
				break;

			// The shuffle entries leave eventHandled false, so the base class's
			// onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;

			default:
				break;
		}

		if (!eventHandled)
		{
			eventHandled = super.onOptionsItemSelected(item);
		}

		return eventHandled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The scroll offset is taken from the live dialog only while it is showing; otherwise the key
	 * is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		returningFromConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play hands the whole list to the service and plays the current index, or 0 without a list.
	 * Prev and next go through the service when this list is active, otherwise they only move the
	 * local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent = null;

			int buttonId = v.getId();
			if (buttonId == com.MiviVan.R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MiviVan.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (buttonId == com.MiviVan.R.id.pause)
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (buttonId == com.MiviVan.R.id.stop)
					{
						if (audioService != null)
						{
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (buttonId == com.MiviVan.R.id.prev)
						{
							if (isCurrentPlaylistActive())
							{
								intent = new Intent(audioService.getPrevAction(),
									null,
									this,
									audioService.getClass());
								startService(intent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (buttonId == com.MiviVan.R.id.next)
							{
								if (isCurrentPlaylistActive())
								{
									intent = new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
									startService(intent);
								}
								else
								{
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (buttonId == com.MiviVan.R.id.indicator_shuffle)
								{
									Playlist.ShuffleMode mode = getShuffleMode();

									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										mode = Playlist.ShuffleMode.SHUFFLE;
									}
									else
									{
										mode = Playlist.ShuffleMode.SEQUENTIAL;
									}
									setShuffleMode(mode, getString((mode == Playlist.ShuffleMode.SHUFFLE) ? com.MiviVan.R.string.audio_shuffle_is_on : com.MiviVan.R.string.audio_shuffle_is_off));
								}
								else if (buttonId == com.MiviVan.R.id.indicator_repeat)
								{
									Playlist.RepeatMode mode = getRepeatMode();

									switch (mode)
									{
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;

										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as the adapter's no-position value, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Saving here keeps the scroll position even if the activity is killed before it stops.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		returningFromConfig = false;
	}

	/**
	 * Only expandable screens reload on return: EXPANDED triggers a new expansion, SAVED reloads
	 * the file if it is at most a day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio391189_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					// Reload the saved playlist if it is at most a day old
					loadPlaylist(86400000L);
				}
			}
		}
	}

	/**
	 * Binds both services once, registers the three receivers only if they are not already
	 * registered, then refreshes the control bar. That refresh shows the idle state until
	 * onServiceConnected runs.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;

				Intent intent = new Intent("com.MiviVan.audio.action.START",
					null,
					this,
					AudioService.class);
				intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the playback service if needed; the START action and
				// player type travel with the binding intent.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheSyncConnection, BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
			filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			filter.addAction("com.MiviVan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MiviVan.Audio391189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MiviVan.Audio391189.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable list if the manager is idle, cancels the cache pass, unbinds both
	 * services, unregisters all receivers, and drops cached views so they are looked up again
	 * after restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio391189_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The two services were bound together in onStart, so they are unbound together here.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			unbindService(cacheSyncConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any track info fetch and drops the service reference, so late callbacks find nothing
	 * to update.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The group id carries the action and the item id carries the position (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share); onContextItemSelected decodes both. Ringtone appears only
	 * on devices with telephony, and an invalid position adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					// Track info
					menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled)
				{
					menu.add(2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled)
				{
					menu.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent audioIntent;

		// The item id is the playlist position, not a menu resource id. See onCreateItemContextMenu. A
		// position of -1 goes to the superclass.
		final int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Set as ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							// A granted write-settings permission goes straight to the storage
							// check; otherwise the system settings screen is opened first, and
							// onActivityResult resumes with the same code and position.
							requestStoragePermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2: // Set as notification sound
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3: // Set as alarm sound
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled)
					{
						audioIntent = null;

						if (playlist != null)
						{
							AudioItem theItem = playlist.getItem(position);
							if (theItem != null)
							{
								String buffer = buildNowPlayingText(theItem);
								if (buffer.length() == 0)
								{
									buffer = getString(com.MiviVan.R.string.listening_to,
										ThemeHelper.getDisplayName(this, themeColor));
								}
								audioIntent = new Intent(Intent.ACTION_SEND);
								audioIntent.setType("text/plain");
								audioIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									buffer);
							}
							else
							{
								Toast.makeText(this,
									com.MiviVan.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								com.MiviVan.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (audioIntent != null)
						{
							startActivity(audioIntent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							// The item is stored before showDialog so onPrepareDialog for dialog 3
							// can start the fetch for it.
							pendingTrackInfoItem = theItem;
							showDialog(3);
						}
					}
					break;

				case 11: // Download and play when ready
					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							if (theItem.isDownloadable() && !theItem.type.isLive())
							{
								PendingIntent serviceIntent = null;

								PendingIntent pendingIntent;
								// Separate IdGenerator ids keep the play and reload PendingIntents
								// distinct, since PendingIntents that differ only in extras would
								// otherwise replace each other.
								int pintentId = IdGenerator.next();
								Playlist pintentParam1 = playlist;
								String pintentParam2 = theItem.title;

								audioIntent = new Intent(
									"com.MiviVan.audio.action.PLAY",
									null,
									this,
									AudioService.class);
								audioIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
								audioIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
								if (pintentParam1 != null)
								{
									audioIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID",
										pintentParam1.id);
								}
								audioIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio391189_PlaylistManager.getPrefix());
								if (pintentParam2 != null)
								{
									if (!pintentParam2.isEmpty())
									{
										audioIntent.putExtra("com.MiviVan.extra.TITLE", pintentParam2);
									}
								}
								Intent loadIntent = Audio391189_PlaylistManager.createLoadIntent(this,
									"Audio391189_playlist.json");
								audioIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								pendingIntent = PendingIntent.getService(this,
									pintentId,
									audioIntent,
									0);
								if (pendingIntent != null)
								{
									serviceIntent = pendingIntent;
								}
								else
								{
									Toast.makeText(this,
										com.MiviVan.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
									break;
								}

								if (cacheService != null)
								{
									// The cache service fires the play PendingIntent when the
									// download completes, which starts playback of this track.
									cacheService.downloadAudio(theItem.uri, false, true, serviceIntent);
								}
								else
								{
									audioIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									audioIntent.putExtra("com.MiviVan.extra.FROM_URI", theItem.uri);
									audioIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
									audioIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", serviceIntent);
									startService(audioIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12: // Download to cache
					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							if (theItem.isDownloadable() && !theItem.type.isLive())
							{
								if (cacheService != null)
								{
									cacheService.requestDownload(theItem.uri);
								}
								else
								{
									audioIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									audioIntent.putExtra("com.MiviVan.extra.FROM_URI", theItem.uri);
									audioIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);

									startService(audioIntent);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							cacheService.cancelDownload(theItem.uri);
						}
					}
					break;

				case 14:
				case 15: // Play track
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause the current track
					if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(audioIntent);
					}
					break;

				case 17: // Stop the current track
					if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(audioIntent);
					}
					break;

				case 18: // Reset status
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;

						// For the current track the service also seeks to 0, and the cache
						// record's value is reset; for other tracks only the record is reset,
						// which needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemValue(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemValue(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete cached file
					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							if (cacheService == null)
							{
								audioIntent = new Intent(
									"com.MiviVan.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								audioIntent.putExtra(
									"com.MiviVan.extra.FROM_URI",
									theItem.uri);

								startService(audioIntent);
							}
							else
							{
								cacheService.deleteCachedFile(theItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Codes 1 to 3 resume setAsRingtone with the stored position. A denied or empty result, as
	 * when the request is interrupted, does nothing, and the pending pair is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // Ringtone
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2: // Notification sound
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3: // Alarm sound
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen. The user may have left without granting, so
	 * canWriteSettings is checked again before the storage step continues with the stored code and
	 * position.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // Returned from the write settings screen
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) &&
						(pendingRingtoneType != -1))
					{
						requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
