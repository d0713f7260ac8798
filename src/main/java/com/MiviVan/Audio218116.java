/*
 * Shows an audio playlist screen that binds to a playback service and a cache service. It mirrors
 * their state in a seek bar, time labels, play and pause buttons and a track list, and turns user
 * actions into service intents. onStart binds both services and registers three local broadcast
 * receivers. onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers, so the UI only updates between those two calls. The playlist is either built from
 * resource arrays in onCreate or loaded or expanded by a separate playlist manager service, whose
 * broadcasts replace the local playlist and reconcile it with the service's copy. Shuffle and
 * repeat modes are kept in shared preferences and applied to both the local and the service
 * playlist.
 */
package com.MiviVan;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for all three adapter callbacks.
 */
public class Audio218116 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean isFirstLaunch = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and the share paths pass it to
	 * ThemeHelper.getDisplayName when no track text is available.
	 */
	int defaultColor = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether a new service
	 * title may overwrite it.
	 */
	private String statusText;

	/**
	 * Set by onToolbarSwatchReady and painted onto the music controls background.
	 */
	private int toolbarColor;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
	 * permission step, or -1 when none; it is also used as the requestCode for the storage
	 * permission request.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Holds the track index of the pending ringtone request (not a RingtoneManager type), or -1
	 * when none; onRequestPermissionsResult passes it to setRingtone as the track index.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Set by cacheConnection once bound. While it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;

	private Playlist playlist;

	private CacheLoadTask cacheLoader;

	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Looked up again by updatePlayerUi each time and cleared in onStop; seekRunnable returns
	 * early on null, which ends the polling loop.
	 */
	private SeekBar seekBar;

	/**
	 * Cached lazily by setTrackTitle. playTrack and onStop reset it to null, and updatePlayerUi
	 * treats null as a signal to take the title from the service again.
	 */
	private TextView trackTitleView;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private PlayerType dataSource = PlayerType.STREAM;

	/**
	 * Obtained through the binder's serviceReference, so it can be null even after connecting;
	 * onDestroy clears it.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView timeCurrentView;

	private TextView timeTotalView;

	/**
	 * One Toast reused by showToast so quick mode changes replace the visible text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the swatch accent.
	 */
	private int accentColor = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators in their off state; derived from accentColor in
	 * applyThemeColors.
	 */
	private int secondaryColor = -536870913;

	/**
	 * True between onServiceConnected and onStop or disconnect; playTrack binds again only when
	 * this is false.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound;

	/**
	 * Set as soon as a bind is issued so a second onStart before the connection arrives does not
	 * bind twice; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	/**
	 * These four flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = false;

	/**
	 * Keeps the share item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * Flipped by the blinker runnable after each visibility change.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
	 * onServiceConnected or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When true, track 0 is played once both the service and the playlist are available; it is
	 * cleared after use.
	 */
	private boolean autoPlayPending;

	/**
	 * True when the playlist comes from the playlist manager (load or expand) rather than the
	 * resource arrays. It controls saving in onStop and reloading in onRestart, and survives
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * Refresh item whose action view is expanded as a progress indicator; null when the menu is
	 * not built yet or the item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
	 * expand the action view later.
	 */
	private boolean progressPending;

	/**
	 * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * Receives the playback service and reconciles it with the local playlist, then applies any
	 * pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder holds a reference to the service; get() may return null, which the later
			// null checks allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Run before the playlist sync so the controls reflect the service state even when no
			// playlist is loaded yet.
			updatePlayerUi();
			if (audioService != null)
			{
				// If the service is paused on this playlist, the time label starts blinking again
				// after rebinding.
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			// If the service has no playlist or an empty one, it is given the local playlist
			// without autostart. If it already holds the same playlist, the activity adopts the
			// service's instance so the adapter shows the service's current index. A different
			// playlist in the service is left untouched.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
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
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// The intent-provided index takes priority over autoPlayPending. For example,
				// AutoPlayTrack=3 plays track 3 and then resets the index to -1 so a rebind does
				// not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Icons are refreshed here because the mode getters can fall back to the service's
			// modes when preferences are unavailable.
			final Playlist.ShuffleMode shuffle = getShuffleMode();
			updateShuffleIcon(shuffle);
			final Playlist.RepeatMode repeat = getRepeatMode();
			updateRepeatIcon(repeat);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}

	};

	/**
	 * Binds the cache service and points it at the shared cache file, handing this activity's own
	 * cache file to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio218116_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Clears the cached loader together with the flag so no stale task is reused after the
			// service goes away.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		// Each tick shows the label if blinkVisible is true and hides it otherwise, then flips the
		// flag; starting from false, the first tick hides the label.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
					blinkVisible ?
						View.VISIBLE :
						View.INVISIBLE
				);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It reposts itself only while
	 * isPlaying() is true, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable seekRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;
			final int currentPosition = audioService.getPosition();
			// -1 means the service has no position yet; the label then falls back to "0:00".
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) seekBar.postDelayed(seekRunnable, 1000L);
		}

	};

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);
		final String event = Audio218116.getEventName();
		final String name = getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track position; onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// A position outside the playlist produces no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled)
			if (hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is pending, the ringtone flow continues with the
	 * storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingRingtoneType != -1) setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
				else
				{
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if (view == null) return;
		switch (view.getId())
		{
			// The local playlist is handed to the service before the play intent so the index
			// refers to the right list. The index is the playlist's current one, or 0 when there
			// is no playlist; PLAYER_TYPE 0 matches the value used when binding.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
					startService(intent);
					final String event = Audio218116.getEventName();
					final String name = getActivityTitleForAnalytics();
				}
				return;
			case R.id.pause:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			// When the service plays this playlist, the service changes track. Otherwise only the
			// local cursor moves and the list is redrawn to highlight the new row, without
			// starting playback.
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			// Same split as prev: the service advances when it owns this playlist; otherwise the
			// local playlist advances with reason MANUAL and nothing plays.
			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			case R.id.indicator_shuffle:
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
		}
	}

	/**
	 * Item ids are track positions; id -1 means no position and goes to super. Any group not
	 * handled below also reaches super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		switch (groupId)
		{
			// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
			// the info fetch from pendingItem.
			case 6:
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null)
					{
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// With write-settings access already granted, the flow goes straight to the storage
			// permission step; otherwise the user is first asked to grant write settings.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings()) setRingtoneWithPermission(1, id);
					else requestWriteSettingsPermission(1, id);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;
			case 4:
				// The share text comes from describeItem; if that is empty, the app display name
				// is formatted into listening_to instead.
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null)
						{
							final String contentText = describeItem(audioItem);
							String title;
							if (contentText.length() == 0)
							{
								String info = ThemeHelper.getDisplayName(this, this.defaultColor);
								title = getString(R.string.listening_to, info);
							}
							else
								title = contentText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			// Downloads the track and plays it when done. The play intent carries the track index,
			// playlist id, manager action prefix, title and a pending intent that reloads the
			// playlist file. Each PendingIntent gets a fresh IdGenerator request code, because
			// PendingIntents with equal intents and equal codes share one record and their extras
			// would be overwritten. Only downloadable, non-live items qualify.
			case 11:
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						final int identifier = IdGenerator.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent(
							"com.MiviVan.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX", Audio218116_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.MiviVan.extra.TITLE", title);
						final Intent loadPlaylistIntent = Audio218116_PlaylistManager.createLoadIntent(
							this,
							"Audio218116_playlist.json"
						);
						final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
							this,
							IdGenerator.next(),
							loadPlaylistIntent,
							0
						);
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						final PendingIntent playPending = PendingIntent.
							getService(
								this,
								identifier,
								playIntent,
								0
							);
						if (playPending != null)
						{
							// The bound service takes the pending intent directly; otherwise a
							// DOWNLOAD intent starts the cache service with AUTOPLAY true and the
							// same pending intent.
							if (cacheService != null) cacheService.downloadAudio(
								audioItem.uri,
								false,
								true,
								playPending
							);
							else
							{
								final Intent cacheIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheIntent);
							}
							final String event = Audio218116.getEventName();
							final String name = getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Downloads only, without autoplay, through the bound service if present or a DOWNLOAD
			// intent otherwise.
			case 12:
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if (cacheService == null)
						{
							final Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							cacheService.requestDownload(audioItem.uri);
					}
				}
				break;
			// Cancelling requires the bound cache service; without it the selection does nothing.
			case 13:
				if (this.playlist != null && cacheService != null)
				{
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
			{
				playTrack(id);
				final String event = Audio218116.getEventName();
				final String name = getActivityTitleForAnalytics();
				break;
			}
			// Pauses only if the selected row is the current track of the same playlist the
			// service holds; for any other row nothing happens.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the saved position to 0. For the current service track, the service also
			// seeks to 0. For other tracks only the cache entry is reset, and that needs the bound
			// cache service. The list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean somethingChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemValue(playlist.getUri(id), 0);
						}
						somethingChanged = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setItemValue(playlist.getUri(id), 0);
							somethingChanged = true;
						}
					}
					if (somethingChanged)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy through the bound service, or with a DELETE intent when the
			// service is not bound.
			case 19:
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							final Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							cacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must come first because the base class sets the content view that every
		// findViewById below relies on.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio218116_activity_title);
		// The stub is inflated with the music controls layout. NO_ID (-1) as the inflated id keeps
		// the id declared in that layout, which onToolbarSwatchReady later looks up.
		final ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(-1);
			final View inflatedControlsView = musicControlsView.inflate();
			if (inflatedControlsView == null) musicControlsView.setVisibility(View.GONE);
		}
		// Play and pause are kept in fields because updatePlayButtons toggles their visibility;
		// the other buttons only need the click listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		{
			// The layout must contain R.id.recycler; there is no null check here, and many methods
			// later dereference recyclerView.
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}
		if (defaultColor == -1) defaultColor = ThemeHelper.getThemeColor(this);
		// True while the track info dialog is showing or being prepared.
		boolean infoPending;
		// Restores the track info dialog state. A restored pendingItem means a fetch was under
		// way, so infoPending becomes true even if the dialog flag was false.
		if (savedInstanceState != null)
		{
			infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = infoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) infoPending = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY",
				0
			);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady"
			);
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			infoPending = false;
		{
			final Intent intent = getIntent();
			// The launch intent is read only on first creation, so a configuration change does not
			// trigger autoplay again.
			if (intent != null && savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				boolean launchedFromNotification = intent.getBooleanExtra(
					"fromNotification",
					false
				);
			}
		}
		autoPlayPending = false;
		// If the manager is not already loading, the playlist is either requested from the manager
		// or built directly from the resource arrays.
		if (!Audio218116_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218116_track_types, R.array.Audio218116_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The load normally accepts a saved file up to 86400000 ms (24 h) old; while track
				// info is showing or pending, 0 is passed instead.
				final long maxAge = !trackInfoShowing && !infoPending ? 86400000L : 0L;
				loadPlaylistAsync(maxAge);
			}
			else
			{
				// The key is set on the builder before fromResources. Origin, modes and id are
				// then set on the builder it returns, with the id being the activity class name.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio218116/playlist_13";
				final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio218116_track_files, R.array.Audio218116_track_titles, R.array.Audio218116_track_descriptions, R.array.Audio218116_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is still loading, only the flags are computed, and only on first
			// creation, since restored state already holds them.
			if (savedInstanceState == null)
			{
				refreshNeeded =
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio218116_track_types, R.array.Audio218116_track_files);
			}
			// Shows the progress action if the manager is expanding; the PLAYLIST_EXPANDED
			// broadcast hides it again.
			if (Audio218116_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		{
			final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, adLayout);
		}
		{
			final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields after the dialog is created once.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								trackInfoShowing = false;
							}
						}
					).
					setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						}
					).
					create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts a running fetch and removes the dialog, so the next
				// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the list menu, keeps the share item only when sharing is enabled, and keeps the
	 * refresh item only when the playlist is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		{
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			if (shareMenuEnabled)
			{
				final MenuItem item = menu.findItem(R.id.share);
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
				menu.removeItem(R.id.share);
			if (refreshNeeded)
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				// Applies a progress request made before the menu existed.
				if (this.progressPending) showRefreshAction();
			}
			else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(inflater, menu, false);
		}
	}

	/**
	 * Reloads the content ad into the same layout used by onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled so its callback does not post dialogs against a destroyed
		// activity.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * handled is true for actions consumed here; false lets super.onOptionsItemSelected handle the
	 * item as well.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so the list can be restored after the
				// expanded playlist replaces it.
				saveListPosition();
				expandPlaylist();
				final String event = Audio218116.getEventName();
				final String name = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(newRepeatMode, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(newRepeatMode, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(newRepeatMode, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			// Prefers the service's now-playing title, skipping empty text and the no_track
			// placeholder, and appends the current item's URL after a space. For example, title T
			// with URL U gives listening_to(T) followed by " U". Without a service track, the
			// local current item is described instead; with neither, the app display name is used.
			case R.id.share:
			{
				String contentText = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						contentText = getString(R.string.listening_to, nowPlayingText);
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (contentText.length() > 0) contentText += " ";
						contentText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					contentText = describeItem(audioItem);
				}

				String shareText;
				if (contentText.length() > 0)
					shareText = contentText;
				else
				{
					final String text = ThemeHelper.getDisplayName(this, defaultColor);
					shareText = getString(R.string.listening_to, text);
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// handled stays false for both shuffle items, so super also receives them after the
			// mode is applied.
			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(newShuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(newShuffleMode, null);
				handled = false;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
			{
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Records the first fully visible row and the playback state so restoreListPosition can
		// return to it.
		saveListPosition();
		// Cleared so that a later onRetainCustomNonConfigurationInstance is the only thing that
		// sets it.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Fills dialog 2 from the info fields. For each of artist, album, year, shoutcast and
			// description, an empty value hides the heading, the separator line and the text
			// together.
			case 2:
				if (trackInfoShowing && trackInfoView != null)
				{
					final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String title = infoTitle;
						// A missing or empty title shows the track_has_no_title string instead.
						if (title == null || title.length() <= 0)
							title = getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(infoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(infoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(infoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(infoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the description text has
								// been laid out; scrolling earlier would be limited by the old
								// content height.
								scrollView.post(
									new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
			{
				// Dialog 3 starts the fetch for pendingItem. Live streams use StreamInfoTask2
				// unless their URL equals lastBadUrl, in which case empty metadata is shown at
				// once. Assets are read through an AssetFileDescriptor; other items use
				// StreamInfoTask on the URI.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLive())
					{
						if (isNewUrl(item.uri))
						{
							pendingItem = item;
							final StreamInfoTask2.AudioLoadListener callback = new StreamInfoTask2.AudioLoadListener()
							{
								@Override
								public void onLoaded(final StreamMetadata metaData)
								{
									showTrackInfo(item, metaData);
								}

								@Override
								public void onError(final String url, final int code)
								{
									// onLoaded follows with StreamMetadata.empty(), which shows the
									// item's title and description.
								}
							};
							final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{
						pendingItem = item;
						// Clears the fetch state before handing the result to
						// Audio218116TrackInfoReadyListener, so a later cancel does not act on a
						// finished task.
						final TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								infoTask = null;
								pendingItem = null;
								new Audio218116TrackInfoReadyListener(Audio218116.this, item).onTrackInfo(info);
							}
						};
						if (item.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							try
							{
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset name, so
								// folder "audio" and URI "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
								final AssetFileDescriptor fd = getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (final IOException ex)
							{
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								// onPrepareDialog runs inside showDialog before the dialog is
								// shown; posting defers removeDialog until that call has finished.
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												Toast.makeText(Audio218116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
										}
									);
								}
							}
						}
						else
						{
							final StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
							infoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed with the same deferred post.
					if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									Toast.makeText(Audio218116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; an unexpected
	 * repeat value marks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		{
			final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
			if (shuffleMenu != null)
			{
				final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
				if (shuffleSubMenu != null)
				{
					final Playlist.ShuffleMode shuffle = getShuffleMode();
					final MenuItem shuffleModeItem =
						shuffleSubMenu.findItem(
							shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
					if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
				}
			}
		}
		{
			final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
			if (repeatMenu != null)
			{
				final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
				if (repeatSubMenu != null)
				{
					final Playlist.RepeatMode repeat = getRepeatMode();
					int repeatModeMenuItemId;
					switch (repeat)
					{
						case OFF:
							repeatModeMenuItemId = R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							repeatModeMenuItemId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							repeatModeMenuItemId = R.id.repeat_mode_all;
							break;
						default:
							repeatModeMenuItemId = R.id.repeat_mode_off;
							break;
					}
					final MenuItem repeatModeItem =
						repeatSubMenu.findItem(repeatModeMenuItemId);
					if (repeatModeItem != null) repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone context-menu groups used as permission request codes.
	 * On a grant, the stored track index is passed to setRingtone with the matching
	 * RingtoneManager type. The pending state is cleared afterwards in every case, including
	 * denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For an expandable playlist, refreshes ads and asks the manager for its status. EXPANDED
	 * triggers another expand and SAVED triggers a reload accepting a file up to 24 h old; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio218116_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylistAsync(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set when a configuration change retains state and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the restore block in onCreate.
	 */
	@Override
	public void onSaveInstanceState(final Bundle out)
	{
		super.onSaveInstanceState(out);
		if (pendingItem != null) out.putParcelable("GettingTrackInfo", pendingItem);
		out.putString("LastBad7Html", lastBadUrl);
		out.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate restores 0.
		if (trackInfoShowing)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		out.putString("TrackInfoTitle", infoTitle);
		out.putString("TrackInfoAlbum", infoAlbum);
		out.putString("TrackInfoArtist", infoArtist);
		out.putString("TrackInfoYear", infoYear);
		out.putString("TrackInfoShoutcast", infoShoutcast);
		out.putString("TrackInfoDescription", infoDescription);
		out.putBoolean("StartProgressWhenActionReady", progressPending);
		out.putBoolean("NeedRefreshAction", refreshNeeded);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type preference is re-read on each start so changes made elsewhere apply when
		// returning.
		dataSource = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, once per start. The playback service is bound with its
		// START action intent and player type 0.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null, so repeated onStart calls do not
		// register duplicates; onStop nulls the fields after unregistering.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
			filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			filter.addAction("com.MiviVan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MiviVan.Audio218116.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Shows the idle state until onServiceConnected calls this again with the service.
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is written to its file unless the manager is already saving it.
		if (this.playlistExpandable)
		{
			if (!Audio218116_PlaylistManager.isSaving(this))
				savePlaylistFile();
		}
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Both connections were bound together in onStart, so both are unbound under the same
		// condition.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the views makes seekRunnable stop at its null check and forces setTrackTitle to
		// look the view up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and persists the
	 * mode name under "REPEAT_MODE" with a synchronous commit. The toast appears only for a
	 * non-empty message, so the menu paths that pass null stay silent.
	 */
	private void applyRepeatMode(
		final Playlist.RepeatMode newRepeatMode,
		final String confirmationMessage
	)
	{
		if (audioService != null) audioService.setRepeatMode(newRepeatMode);
		if (playlist != null) playlist.repeatMode = newRepeatMode;
		updateRepeatIcon(newRepeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (confirmationMessage != null && confirmationMessage.length() > 0)
			showToast(confirmationMessage);
	}

	/**
	 * Same flow as applyRepeatMode, with the mode name persisted under "PLAYLIST_MODE"; switching
	 * to SEQUENTIAL only changes the mode and does not restore the original order.
	 */
	private void applyShuffleMode(
		final Playlist.ShuffleMode newShuffleMode,
		final String confirmationMessage
	)
	{
		if (this.playlist != null)
		{
			// The local playlist is reshuffled. The service's playlist is reshuffled only when
			// hasSameOrder is false for this playlist, so an order already shared with the activity
			// is not shuffled a second time.
			this.playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean matches = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
				if (!matches)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newShuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (confirmationMessage != null && confirmationMessage.length() > 0)
			showToast(confirmationMessage);
	}

	/**
	 * An accent of -1 means the toolbar theme's primary color is used; any other value is used as
	 * given. The secondary color starts equal to the accent and is replaced by the theme's
	 * secondary color when a toolbar theme resolves.
	 */
	private void applyThemeColors(final int accentColor)
	{
		if (accentColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				final int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				this.accentColor = primaryColor;
			}
		}
		else
			this.accentColor = accentColor;
		secondaryColor = this.accentColor;
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				final int secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), this.accentColor);
				this.secondaryColor = secondaryColor;
			}
		}
		{
			// Play, pause, previous, next and both time labels take the accent color, while the
			// shuffle and repeat indicators take the secondary color.
			final ImageView playActionView = (ImageView)findViewById(R.id.play);
			if (playActionView != null)
				playActionView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final ImageView pauseActionView = (ImageView)findViewById(R.id.pause);
			if (pauseActionView != null)
				pauseActionView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final TextView currentTrackTitleTextView = (TextView)findViewById(R.id.track_title);
			if (currentTrackTitleTextView != null)
				currentTrackTitleTextView.setTextColor(this.accentColor);
		}
		{
			final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
			if (currentTimeTextView != null)
				currentTimeTextView.setTextColor(this.accentColor);
		}
		{
			final ImageView prevActionView = (ImageView)findViewById(R.id.prev);
			if (prevActionView != null)
				prevActionView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final ImageView nextActionView = (ImageView)findViewById(R.id.next);
			if (nextActionView != null)
				nextActionView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final ImageView shuffleStatusIndicatorView =
				(ImageView)findViewById(R.id.indicator_shuffle);
			if (shuffleStatusIndicatorView != null)
				shuffleStatusIndicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final ImageView repeatStatusIndicatorView =
				(ImageView)findViewById(R.id.indicator_repeat);
			if (repeatStatusIndicatorView != null)
				repeatStatusIndicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		{
			final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
			if (totalTimeTextView != null)
				totalTimeTextView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistAsync(final long maxAgeMilliseconds)
	{
		final Intent loadPlaylistIntent =
			new Intent(
				"com.MiviVan.Audio218116.PlaylistManager.action.LOAD",
				null,
				this,
				Audio218116_PlaylistManager.class
			);
		loadPlaylistIntent.putExtra(
			"com.MiviVan.PlaylistManager.extra.FILENAME",
			"Audio218116_playlist.json"
		);
		loadPlaylistIntent.putExtra(
			"com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds
		);
		this.startService(loadPlaylistIntent);
	}

	/**
	 * Moves the local cursor first, then looks the item up through the adapter; if the adapter has
	 * no item at that index, nothing is sent. Without a bound service, only the local index
	 * changes.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null) this.playlist.setCurrentIndex(trackIndex);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem == null) return;
		if (audioService != null)
		{
			// The whole playlist goes to the service before the play intent so the index refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes updatePlayerUi take the title from the service.
			trackTitleView = null;
			if (serviceBound) updatePlayerUi();
			else
			{
				bindRequested = true;
				// Binds with the same play intent so the connection callback can finish setting up
				// the UI.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Publishes an empty playlist with the same key, origin, modes and id to the manager, then
	 * sends the resource array ids and file name. SAVE_AFTER_EXPANDING makes the manager write the
	 * file itself. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
	 * both hide the progress shown here.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylistIntent =
			new Intent(
				"com.MiviVan.Audio218116.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio218116_PlaylistManager.class
			);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio218116/playlist_13";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio218116_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218116_track_files);
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218116_track_titles);
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218116_track_descriptions);
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218116_track_types);
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218116_playlist.json");
		expandPlaylistIntent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		final int resourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		final String typeName = getString(resourceId);
		return typeName;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Mode preferences live in a named file shared across activities, while list position uses
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.MiviVan.AudioActivity",
			Context.MODE_PRIVATE
		);
	}

	/**
	 * loadRepeatMode yields a value whenever preferences exist (OFF by default), so the playlist
	 * and service fallbacks apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = loadRepeatMode();
		if (repeat == null)
		{
			if (playlist != null) repeat = playlist.repeatMode;
			else if (audioService != null) repeat = audioService.getRepeatMode();
			else repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = loadShuffleMode();
		if (shuffle == null)
		{
			if(playlist != null) shuffle = playlist.shuffleMode;
			else if (audioService != null) shuffle = audioService.getShuffleMode();
			else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		final Playlist.RepeatMode repeat =
			prefs != null
				? Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
				)
			)
				: null;
		return repeat;
	}

	/**
	 * Same as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		final Playlist.ShuffleMode shuffle =
			prefs != null
				? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		return shuffle;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are present, then appends the URL
	 * after a space when the item has one. For example, title T, artist A and year Y with no album
	 * give "T (A, Y)". With no title, the URI alone is used. The result is always wrapped in
	 * listening_to, so a null item yields listening_to with an empty string.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasInfo = hasArtist || hasAlbum || hasYear;
				if (hasInfo)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else
						{
							if (hasYear)
								text += year;
						}
					}
					text += ")";
				}
				if (audioItem.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
				description = text;
			}
			else
			{
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					description = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream. The RINGTONE type also needs telephony, while notification
	 * and alarm do not. Only then does it start SetRingtoneService with the item, the playlist
	 * folder and the type; each failure shows its own toast.
	 */
	private void setRingtone(
		final int trackIndex,
		final int ringtoneType
	)
	{
		final boolean externalStorageIsAvailable = isExternalStorageMounted();
		if (externalStorageIsAvailable)
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = null;
				final boolean validIndex = this.playlist.isValidIndex(trackIndex);
				if (validIndex)
				{
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						final String typeName = getRingtoneTypeName(ringtoneType);
						final String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						final boolean hasPhone = hasTelephony();
						if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							final Intent setRingtoneIntent =
								new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra(
								"com.MiviVan.SetRingtoneService.AUDIO_ITEM",
								audioItem
							);
							setRingtoneIntent.putExtra(
								"com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder
							);
							setRingtoneIntent.putExtra(
								"com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType
							);
							startService(setRingtoneIntent);
						}
						else
						{
							final int message = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					final int message = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				final int message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String typeName = getRingtoneTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	private static String getEventName()
	{
		final String event = "Audio".toLowerCase() + "_event";
		return event;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
	 * before the SAVE intent is started.
	 */
	private void savePlaylistFile()
	{
		final Intent savePlaylistIntent =
			new Intent(
				"com.MiviVan.Audio218116.PlaylistManager.action.SAVE",
				null,
				this,
				Audio218116_PlaylistManager.class
			);
		savePlaylistIntent.putExtra(
			"com.MiviVan.PlaylistManager.extra.FILENAME",
			"Audio218116_playlist.json"
		);
		Audio218116_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners; later calls only swap
	 * the playlist. The scroll position is then restored and any pending autoplay is applied.
	 */
	private void refreshList() {
		final RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio218116
				)
			);
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (this.playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
				// && binds tighter than ||, so autoplay happens when the service is stopped, or
				// when it is paused on a different playlist. If it is playing anything, the
				// request is dropped but autoPlayTrack is still reset to -1.
				boolean statePlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (statePlaying) this.playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method returns before clearing autoPlayPending.
				if (!autoPlayPending) return;
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				boolean statePlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (statePlaying) this.playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition()
	{
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int index =
				layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example from an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION) index = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stores the group and track index, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request 50, which onActivityResult continues.
	 * Cancel, any other button or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(
					final DialogInterface dialog,
					final int buttonID
				)
				{
					switch (buttonID)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							final Intent changeWriteSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							changeWriteSettingsIntent.setData(
								Uri.parse(
									"package:com.MiviVan"
								)
							);
							startActivityForResult(
								changeWriteSettingsIntent,
								50
							);
							break;
						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * Second step of the ringtone flow: external storage write permission. If it is missing, it is
	 * requested, after a rationale dialog when the system asks for one, using the group as the
	 * request code for onRequestPermissionsResult. If it is granted, groups 1, 2 and 3 map to
	 * RINGTONE, NOTIFICATION and ALARM and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
			PackageManager.PERMISSION_GRANTED)
		{
			final boolean showNeededDialog =
				ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (showNeededDialog)
			{
				final String message =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(
							final DialogInterface dialog,
							final int buttonID
						)
						{
							switch (buttonID)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// permissionRequestCode still holds ringtoneType here, because
									// it was set at the top of this method and only the negative
									// or cancel paths reset it.
									ActivityCompat.requestPermissions(
										Audio218116.this,
										new String[]{
											"android.permission.WRITE_EXTERNAL_STORAGE"
										},
										permissionRequestCode
									);
									break;
								default:
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{
						"android.permission.WRITE_EXTERNAL_STORAGE"
					},
					ringtoneType
				);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by buttonID; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener confirm,
		final DialogInterface.OnCancelListener cancel
	)
	{
		final AlertDialog.Builder dialogBuilder =
			new AlertDialog.Builder(this);
		dialogBuilder
			.setMessage(message).
			setPositiveButton(android.R.string.ok, confirm).
			setNegativeButton(android.R.string.cancel, confirm).
			setOnCancelListener(cancel);
		final Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * With the menu built, the refresh item's action view is expanded now; otherwise the request
	 * is remembered in progressPending.
	 */
	private void showRefreshAction()
	{
		final boolean pending;
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		progressPending = pending;
	}

	/**
	 * Always clears progressPending, even without a menu item, so a later onCreateOptionsMenu does
	 * not show progress again.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		progressPending = false;
	}

	private void showToast(final String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Re-finds the seek bar and, when the service is not playing this playlist, resets everything
	 * to the idle no_track state. Otherwise it sets max and progress from the service, refreshes
	 * the title when needed, restarts polling while playing, and installs a listener that seeks
	 * only on user drags.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Stops the blink and leaves the time label visible.
			startTitleBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		final boolean hasMediaPlayer = audioService.hasTrack();
		if (hasMediaPlayer)
		{
			seekBar.setMax(audioService.getDuration());
			// The service title replaces the shown text only when the view was reset, no text is
			// set, or the placeholder is showing; a custom title from a broadcast is kept.
			if (trackTitleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getTrackTitle());
			int currentPosition = audioService.getPosition();
			String text;
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				text = TimeFormatter.format(currentPosition);
			}
			else
			{
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTime(text);
			final int totalTime = audioService.getDuration();
			// A duration of -1 shows "0:00".
			if (totalTime != -1) text = TimeFormatter.format(totalTime);
			else text = "0:00";
			setTotalTime(text);
			if (audioService.isPlaying())
				seekBar.postDelayed(seekRunnable, 1000L);
		}
		else
			seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged
					(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Drags update the label even when another playlist owns the service, but only
					// seek when this playlist is the service's.
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Called from fetch callbacks, so the work is posted to the UI thread. It fills the info
	 * fields from the item and, for live metadata other than StreamMetadata.empty(), appends the
	 * song title after a blank line and builds listener and bitrate lines. Artist, album and year
	 * are cleared; then dialog 3 is removed and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						String shoutcastInfo = "";
						if (metaData != null && metaData != StreamMetadata.empty())
						{
							final String lineSeparator = System.getProperty("line.separator");
							if (metaData.getSongTitle().length() > 0)
								infoTitle = audioItem.title + lineSeparator + lineSeparator + metaData.getSongTitle();
							else
								infoTitle = audioItem.title;
							// online is treated as a flag: any non-zero value shows the online
							// status.
							final String onlineStatus = getString(
									metaData.online != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline
								);
							final StringBuilder shoutcastInfoStringBuilder = new StringBuilder();
							shoutcastInfoStringBuilder.
								append(onlineStatus).
								append(lineSeparator).
								append(
									getString(
										R.string.metadata_current_listeners,
										metaData.currentListeners,
										metaData.uniqueListeners
									)
								).
								append(lineSeparator).
								append(
									getString(
										R.string.metadata_peak_listeners,
										metaData.peakListeners
									)
								).
								append(lineSeparator).
								append(
									getString(
										R.string.metadata_max_listeners,
										metaData.maxListeners
									)
								).
								append(lineSeparator).
								append(
									getString(
										R.string.metadata_bitrate,
										metaData.bitrate
									)
								);
							shoutcastInfo = shoutcastInfoStringBuilder.toString();
						}
						else
							infoTitle = audioItem.title;
						infoShoutcast = shoutcastInfo;
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoDescription = audioItem.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(2);
						isNewUrl(audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; every other value resets
	 * the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffle)
	{
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void startTitleBlink()
	{
		if (this.blinker != null && this.timeCurrentView != null)
		{
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent tint,
	 * while OFF and unknown values use the secondary tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeat)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeat)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(primaryColor);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private boolean isNewUrl(final String fromUri)
	{
		// A null URI counts as not new, so a live item without a URI skips the metadata fetch.
		final boolean newUrl = fromUri != null && !fromUri.equals(lastBadUrl);
		return newUrl;
	}

	private void updatePlayButtons(final boolean playing)
	{
		// The pause button is shown only while playing this playlist; the play button is shown in
		// every other case, so exactly one of them is visible once both are found.
		final boolean streaming = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (streaming)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (streaming)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service's playlist isSameAs the one shown here; false if either side is null.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Looks the view up once and caches it; the setters stay silent when the layout lacks the
	 * view.
	 */
	private void setCurrentTime(final String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTime(final String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int accentColor)
	{
		// A primary color of -1 leaves the controls background unchanged, and an accent of -1
		// makes applyThemeColors resolve the color from the theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			{
				LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
				if (musicControlsLayout != null)
					musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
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
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio218116_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Reconciles cache records with the playlist on a background thread and reports whether any
	 * record changed. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio218116 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean somethingChanged = false;
			if (activity.playlist != null && activity.cacheService !=
				null)
			{
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean cacheAutomatic = CachePreferences.isAutoDownloadEnabled();
				// With the service: pinned records whose file is missing lose the pin. Unpinned
				// DOWNLOADED records gain the pin if the file exists and are reset to NONE
				// otherwise. QUEUED records are downloaded when auto download is on. PLAYING or
				// STREAMING records that are not the service's current item become STOPPED.
				if (activity.audioService != null)
				{
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem =
						isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistLength = activity.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); ++ i)
					{
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						final String fromUri = audioItem.uri;
						final boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
						if (activity.cacheService.containsItem(fromUri))
						{
							final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.pinned)
							{
								// A file only counts as present while caching is enabled and the
								// record names a non-empty file; otherwise it is treated as
								// missing.
								final boolean cachedFileExists =
									cacheEnabled &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cachedFileExists)
								{
									activity.cacheService.setItemFlag(fromUri, false);
									somethingChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean cachedFileExists =
									cacheEnabled &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (cachedFileExists)
									activity.cacheService.setItemFlag(fromUri, true);
								else
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								somethingChanged = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							if (cacheAutomatic && cacheState == CacheItem.CacheState.QUEUED)
							{
								final boolean stream =
									audioItem.isDownloadable() &&
									!audioItem.type.isLive();
								if (stream)
									activity.cacheService.requestDownload(audioItem.uri);
							}
							else
							{
								if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// service; when the service is stopped, the record is left as it is.
						if (isCurrentPlaylist && isCurrentItem)
						{
							final CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								cacheState = CacheItem.CacheState.PAUSED;
							}
							final AudioCacheService cacheService = activity.cacheService;
							cacheService.setItemStatus(fromUri, cacheState);
							somethingChanged = true;
						}
					}
				}
				else
				{
					// Without the service, only the file-existence checks run; each continue skips
					// an item that needed no change, so somethingChanged stays false for it.
					final int playlistLength = activity.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); ++ i)
					{
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						final String fromUri = audioItem.uri;
						if (!activity.cacheService.containsItem(fromUri)) continue;
						final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
						if (cacheItem.pinned)
						{
							final boolean cachedFileExists =
								cacheEnabled &&
								activity.cacheService != null &&
								cacheItem.fileName != null &&
								cacheItem.fileName.length() > 0 &&
								new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
							if (!cachedFileExists)
								activity.cacheService.setItemFlag(fromUri, false);
							else
								continue;
						}
						else
						{
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean cachedFileExists =
									cacheEnabled &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (cachedFileExists)
									activity.cacheService.setItemFlag(fromUri, true);
								else
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							}
							else
								continue;
						}
						somethingChanged = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService cacheService = activity.cacheService;
			}
			return somethingChanged;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean somethingChanged = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// view still exists.
			if (!isCancelled() && somethingChanged && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}

	}

	/**
	 * Updates the player controls from playback service broadcasts, but only while the service
	 * plays this activity's playlist; all other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
			{
				final String strState = intent.getStringExtra("com.MiviVan.extra.STATE");
				final int playerType = intent.getIntExtra(
					"com.MiviVan.extra.PLAYER_TYPE",
					0
				);
				// valueOf throws if the STATE extra is missing or names an unknown state.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);
				switch (playbackState)
				{
					// Preparing already shows the pause button so the control flips before audio
					// starts, and the position is reset to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startTitleBlink();
						// A real title is blanked on stop, while the no_track placeholder is kept.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// updatePlayerUi restarts the position polling that ended when playback
						// paused.
						updatePlayerUi();
						updatePlayButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row markers follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					final int seekPosition = intent.getIntExtra(
						"com.MiviVan.extra.SEEK_POSITION",
						0
					);
					seekBar.setProgress(seekPosition);
					final String text = TimeFormatter.format(seekPosition);
					setCurrentTime(text);
				}
				return;
			}
			if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String title = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				final String text;
				if (title == null || title.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// While stopped with a real title shown, the new text is blanked so a stale
					// now-playing text does not reappear.
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						text = "";
					else
						text = title;
				}
				setTrackTitle(text);
				return;
			}
			if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.MiviVan.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
				// An error message is shown in the title slot and stays until the next title
				// update.
				if (errorMessage != null) setTrackTitle(errorMessage);
				return;
			}
		}

	}

	private void setTrackTitle(final String text)
	{
		// The text is recorded before the view lookup so the saved state keeps it even without the
		// view.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one,
	 * keeps the current modes, and is reconciled with the service's copy.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old local playlist, before it is replaced below.
				final boolean replaceExisting =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist
					().isSameAs(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio218116_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					{
						if (audioService != null && playlist != null)
						{
							// If the service holds a playlist that does not match and is not the
							// same list, the break leaves the service's playlist unchanged. For
							// the same list, the service's current index is reused when its item
							// equals the service's current item; otherwise the current item is
							// searched in the new list by item, then by URI. For example, with a
							// mismatch and the current item at index 6 of the new list, the local
							// index becomes 6.
							syncPlaylistWithService:
							{
								final Playlist servicePlaylist = audioService.getPlaylist();
								if (servicePlaylist != null)
								{
									Playlist.prepare();
									if (!servicePlaylist.matches(playlist))
									{
										if (!servicePlaylist.isSameAs(playlist)) break syncPlaylistWithService;
										int trackIndex = servicePlaylist.getCurrentIndex();
										boolean trackMismatch;
										if (trackIndex != -1)
										{
											AudioItem audioItem = servicePlaylist.getItem(trackIndex);
											trackMismatch = !AudioItem.areSame(audioItem, audioService.getCurrentItem());
										}
										else
											trackMismatch = true;
										if (trackMismatch)
										{
											AudioItem audioItem = audioService.getCurrentItem();
											if (audioItem != null)
											{
												trackIndex = playlist.indexOf(audioItem);
												if (trackIndex == -1)
													trackIndex = playlist.indexOfUri(audioItem.uri);
											}
											else
												trackIndex = -1;
										}
										if (playlist.isValidIndex(trackIndex))
											playlist.setCurrentIndex(trackIndex);
									}
									playlist.playbackState = audioService.getPlaybackState();
								}
								// Reached when the service had no playlist, or after a same-list
								// sync; the service then receives the new playlist.
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
					}
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back so its file reflects the current modes
					// and index.
					savePlaylistFile();
					if (replaceExisting)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null) blinker.start();
							}
						}
					}
				}
				return;
			}
			if ("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
				return;
			}
			// Same reconciliation as PLAYLIST_LOADED, without saving because the manager saves
			// after expanding. Progress is hidden even when no playlist was delivered.
			if ("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean replaceExisting =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist
					().isSameAs(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio218116_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					{
						if (audioService != null && playlist != null)
						{
							syncPlaylistWithService:
							{
								final Playlist servicePlaylist = audioService.getPlaylist();
								if (servicePlaylist != null)
								{
									Playlist.prepare();
									if (!servicePlaylist.matches(playlist))
									{
										if (!servicePlaylist.isSameAs(playlist)) break syncPlaylistWithService;
										int trackIndex = servicePlaylist.getCurrentIndex();
										boolean trackMismatch;
										if (trackIndex != -1)
										{
											AudioItem audioItem = servicePlaylist.getItem(trackIndex);
											trackMismatch = !AudioItem.areSame(audioItem, audioService.getCurrentItem());
										}
										else
											trackMismatch = true;
										if (trackMismatch)
										{
											AudioItem audioItem = audioService.getCurrentItem();
											if (audioItem != null)
											{
												trackIndex = playlist.indexOf(audioItem);
												if (trackIndex == -1)
													trackIndex = playlist.indexOfUri(audioItem.uri);
											}
											else
												trackIndex = -1;
										}
										if (playlist.isValidIndex(trackIndex))
											playlist.setCurrentIndex(trackIndex);
									}
									playlist.playbackState = audioService.getPlaybackState();
								}
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
					}
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (replaceExisting)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			if ("com.MiviVan.Audio218116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				return;
			if ("com.MiviVan.Audio218116.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws if the status names no PlaylistStatus; only ERROR_EXPANDING
				// changes the UI, by hiding the progress.
				final String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("com.MiviVan.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * The running info fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Item whose info is being fetched; it is kept in the saved state under "GettingTrackInfo".
	 */
	AudioItem pendingItem;

	/**
	 * Content view of dialog 2, used by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * True while dialog 2 is on screen; its OK and cancel handlers reset it.
	 */
	boolean trackInfoShowing;

	/**
	 * Vertical scroll of the info text, saved while the dialog shows and re-applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * A live item whose URI equals this value skips the metadata fetch; volatile makes writes from
	 * other threads visible to isNewUrl.
	 */
	volatile String lastBadUrl;

	/**
	 * Fields shown by dialog 2; showTrackInfo and the info listener fill them, and an empty value
	 * hides that section.
	 */
	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoYear;

	String infoShoutcast;

	String infoDescription;
}
