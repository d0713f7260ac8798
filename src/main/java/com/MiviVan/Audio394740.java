/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback by sending action intents to a bound AudioService. In
 * onStart it binds AudioService and AudioCacheService and registers local receivers; onStop undoes
 * all of this. The playlist comes from one of two places: it is built at once from resource
 * arrays, or it is loaded, expanded and saved by Audio394740_PlaylistManager, which reports back
 * through PlaylistManagerReceiver. The activity and the service may share one Playlist instance,
 * and isPlayingThisPlaylist decides whether controls and broadcasts apply to this screen. Shuffle
 * and repeat modes persist in SharedPreferences. Long-pressing a row opens a context menu that can
 * show track info, set a ringtone through permission flows, share, or run cache actions.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.Map;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu for each row.
 */
public class Audio394740 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog: onCreateDialog builds the dialog once, and onPrepareDialog fills
	 * it on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while a background task reads a track's metadata; onPrepareDialog
	 * starts that task for pendingTrackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * playlistKey is set as the builder key for every playlist built here; playlistFile is the
	 * FILENAME extra for manager load, save and expand intents; cacheFile is selected in the cache
	 * service once it connects.
	 */
	private static final String playlistKey = "Audio394740/playlist_18",
								playlistFile = "Audio394740_playlist.json",
								cacheFile = "audio_cache.dat";

	/**
	 * Shared by every instance; used only by isParentReachable.
	 */
	private static ParentChecker parentResolver = new ParentChecker();
	private static boolean firstLaunch = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share fallback text
	 * uses it for the display name.
	 */
	int themeIndex = -1;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index while
	 * a write-settings or storage permission is being asked for; -1 means nothing is pending, and
	 * every exit path of the permission flow resets both to -1.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colours for the controls; both start as a translucent white ARGB value until
	 * applyThemeColors sets them from the theme or toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF, toolbarColor, inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop still unbinds when the connection has not arrived yet; serviceBound is set only in
	 * onServiceConnected.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * Gates for the context-menu entries and the share action; all start true, and the shown code
	 * never changes them.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
	private boolean shareEnabled = true, shareActionEnabled = true;
	/**
	 * Flipped by each blinker tick, so the current-time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; task callbacks post dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, in onServiceConnected or refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text shown in the title view; it is saved in the instance state and compared with the
	 * no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * URL of the last live stream whose metadata fetch failed with code -3 or -1, so isNewHtml
	 * skips refetching it; it is volatile, so a write from another thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager broadcastManager;
	/**
	 * playlistExpandable selects the manager route for the playlist; pendingAutoPlay makes the
	 * first connection or refresh play track 0; wasRetained is set on configuration retention and
	 * cleared in onPause.
	 */
	private boolean playlistExpandable, pendingAutoPlay, wasRetained;
	/**
	 * Item whose info is being fetched; it is parcelled into the saved state so the fetch can
	 * restart after recreation. trackInfoTask is the running fetch, cancelled on dialog cancel and
	 * in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Runs when the AudioService binding is made; it reconciles the service's playlist with this
	 * activity's playlist and handles any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder holds a reference whose get() is cast to the service; the null checks
			// below cover the case where it returns null.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// Refresh the controls at once so the seek bar and buttons show the service's current
			// state.
			updateControls();
			// resume blinking in case this Activity got destroyed and restored
			if (audioService != null)
				if (isPlayingThisPlaylist())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
			// Reconcile playlists: if the service has none, this activity's playlist is handed
			// over without autostart. If both are the same playlist, the activity takes the
			// service's instance, so the current index and playback state are shared.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)                // no playlist in service?
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// From here on, both sides share one Playlist object, and the adapter is
					// pointed at it so highlighted rows follow the service.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A track requested by the launching intent wins over the generic autoplay of
				// track 0; both flags are cleared so later connections do not replay.
				if (autoPlayTrack >= 0)                // play track passed to activity within autoplay
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// The indicators are redrawn here because getShuffleMode and getRepeatMode can now
			// fall back to the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		   trackInfoShoutcast,
		   trackInfoDescription;
	boolean showingTrackInfo;
	private boolean progressActive, refreshNeeded;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
	private ImageButton playButton, pauseButton;
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheLoadTask pendingTask;
	/**
	 * Cache service binding: cacheService is used directly when bound, and the callers below fall
	 * back to startService intents when it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			// Select the shared cache file first, then pass the activity-specific file name to
			// mergeAndDelete on the service.
			cacheService.selectFile(cacheFile);
			cacheService.mergeAndDelete("Audio394740_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropped along with the binding.
			pendingTask = null;
		}
	};
	/**
	 * Each tick toggles the current-time view's visibility; startBlinking and stopBlinking run it
	 * while playback is paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time label, then schedules itself again
	 * one second later only while the service is playing, so it stops by itself after pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged, but the label shows
					// 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTimeText(s);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
		}
	};

	/**
	 * Builds the fixed key "audio_event" by lower-casing the literal and adding the suffix.
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
		// write-settings screen. On return the permission is checked again, and the saved ringtone
		// request is retried only if writing is now allowed.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionRequest = pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service before sending the play action, so
					// the service plays this activity's tracks from the playlist's current index,
					// or from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local cursor moves and the list is redrawn so the
				// highlighted row changes.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances when it owns this playlist,
				// otherwise the local playlist advances with a MANUAL reason and only the list
				// updates.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap.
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
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a click that did not resolve to a row, are ignored.
		if (index < 0)
			return;
		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each menu entry encodes its action in the group id and the track index in the item id;
		// onContextItemSelected reads both back. Group 6 is added only for a non-null item, and
		// the ringtone entry only on devices with a phone service.
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles the selection.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 stores the item and opens the progress dialog; the actual fetch starts in
		// onPrepareDialog, so it also restarts after the activity is recreated.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Groups 1 to 3 each need write-settings access: with it, they go on to the
			// storage-permission check, and without it, they first ask the user.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			// Share sends a plain-text ACTION_SEND built from the item's tags and URI; a toast
			// reports a missing item or playlist instead.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							String message = text.length() == 0 ?
								getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeIndex)) :
								text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Play and save: a play intent for this track is wrapped in a PendingIntent and given
			// to the cache service, so playback starts once the download is done.
			case 11:                // play and save
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Both PendingIntents get fresh request codes from IdGenerator; the system
						// matches PendingIntents by intent and request code, so distinct codes
						// keep them from replacing each other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
							Audio394740_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.MiviVan.extra.TITLE", title);
						// The load PendingIntent lets the receiving service reload this playlist
						// file when it needs it.
						Intent loadIntent = Audio394740_PlaylistManager.createLoadIntent(this, playlistFile);
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// When the cache service is bound, it is called directly; otherwise
							// the same request goes out as a DOWNLOAD intent with autoplay extras.
							if (cacheService != null)
								cacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							// Breaking here skips the toast below, which is reached only when no
							// PendingIntent was obtained.
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:                // download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Only downloadable, non-live items can be downloaded; a live stream has no
					// end to fetch.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							cacheService.requestDownload(audioItem.uri);
					}
				}
				break;
			case 13:                // cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Both groups simply play the chosen track.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:                // pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:                // stop
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					// Rewinds the chosen track: the playing track is sought to 0, and in both
					// cases the cache service's stored value for the URI is set to 0. The list is
					// redrawn only if something changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemValue(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemValue(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:                // remove from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Without a bound cache service, deletion goes out as a DELETE intent
						// carrying the URI.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio394740_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names are read from a string-array resource and handed to the base class for
		// parent navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() 
    { 
        return true; 
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order below matters: controls are inflated and wired before the playlist is built,
		// because refreshList and the saved title text need the list and the title view.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		int toolbarTitleId = R.string.Audio394740_activity_title;
		setToolbarTitle(toolbarTitleId);
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null)
		{
			// setInflatedId(View.NO_ID) keeps the id set in the inflated layout's root, so
			// onToolbarSwatchReady can find it by R.id.music_controls.
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsViews = musicControlsViewStub.inflate();
			if (musicControlsViews == null)
				musicControlsViewStub.setVisibility(View.GONE);
		}
		
		// Buttons may already be cached by updatePlayPauseButtons; each is wired only if the
		// layout contains it.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// The layout must contain the recycler; it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeColor(this);
		Bundle bundle = savedInstanceState;
		boolean showingTrackInfo = false, pendingTrackInfo = false;
		// Restores the track-info dialog fields, the title text and the manager-related flags
		// after recreation.
		if (bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			// A parcelled item means a fetch was in progress; its presence later forces an
			// immediate playlist load.
			pendingTrackInfo = (pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo")) != null;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the same
		// track again.
		if (intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is not busy, the playlist is either requested from the manager or built
		// locally; when it is busy, the activity waits for its broadcasts.
		if (!Audio394740_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio394740_track_types, R.array.Audio394740_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;                // needed here because loadPlaylist may complete before onCreateOptionsMenu is called
				// The age limit passed to the manager is 0 while track info is showing or pending,
				// and otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0 : 86400000);
			}
			else
			{
				// When isExpandable is false, the playlist is built here from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = playlistKey;
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio394740_track_files, R.array.Audio394740_track_titles, R.array.Audio394740_track_descriptions,
					R.array.Audio394740_track_types);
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
			// The flags are recomputed only on a fresh start; after recreation they come from the
			// bundle.
			if (bundle == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio394740_track_types, R.array.Audio394740_track_files);
			}
			// playlist is being loaded/expanded and nothing should interfere
			if (Audio394740_PlaylistManager.isExpanding(this))
				startProgressUpdates();
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the colour from the toolbar theme; a real swatch
		// arrives later through onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Both dialogs are built once; their contents are filled in onPrepareDialog on every show.
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id)
		{
			case DIALOG_TRACK_INFO:                // Shows track properties
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								default:
								case DialogInterface.BUTTON_POSITIVE:
									// Dismissing or cancelling clears showingTrackInfo, so the
									// saved state does not reopen the dialog after recreation.
									showingTrackInfo = false;
									break;
							}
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
			case DIALOG_GETTING_TRACK_INFO:                // Status: waiting for track data
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and drops the cached
						// dialog, so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Puts the share action on the toolbar when enabled and removes it otherwise.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for manager-built playlists. If startProgressUpdates ran
		// before the menu existed, progressActive is still set and the action view is expanded
		// now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startProgressUpdates();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops any metadata fetch so its callback does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This handler always only toasts no_current_track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position and asks the manager to rebuild the playlist
				// from its sources.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text comes from the service's track title plus the item URI when the
				// service has a track. Otherwise it comes from the playlist's current item. It
				// falls back to the app display name when empty.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					// A title equal to the no_track placeholder is not worth sharing, so it is
					// skipped.
					if (title != null && title.length() > 0
						 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			// These two cases leave handled false, so the base class is also called for them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on pause keeps the list position and current track even if the process is then
		// killed.
		saveListPosition();
		wasRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields; each section's heading, divider and
		// text are shown only when its value is non-empty.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)                        // dialog is active
			{
				if (trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading), artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading), albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading), yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading), descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						int flags = View.VISIBLE;
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(flags);
						if (descriptionLine != null)
							descriptionLine.setVisibility(flags);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(flags);
							// The scroll is posted so it runs after layout; scrolling a view that
							// has not been measured yet has no effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// restore the saved scroll position once laid out
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Chooses the fetch: live items read stream metadata, asset items read the packaged
			// file, and other items read from their URI.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLive())        // show shoutcasts
				{
					// A live stream that last failed with a recorded error code, or has no URI,
					// skips the network and shows the item's own fields at once.
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						final StreamInfoTask2.AudioLoadListener metadataListener = new StreamInfoTask2.AudioLoadListener()
						{
							@Override
							public void onLoaded(StreamMetadata metadata)
							{
								// Metadata identical to StreamMetadata.empty() is treated as no
								// data, and showTrackInfo then uses only the item's title and
								// description.
								if (metadata != null && metadata != StreamMetadata.empty())
									showTrackInfo(item, metadata);
								else
									showTrackInfo(item, StreamMetadata.empty());
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 record the URL in lastBadHtml.
								if (code == -3 || code == -1)
									lastBadHtml = url;
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(metadataListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
					pendingTrackInfoItem = item;
					final TrackInfoListener metadataListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							// The tags, or blanks when none were read, go in the dialog with the
							// item's title and description.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							new Audio394740TrackInfoReadyListener(Audio394740.this, item).onTrackInfo(metadata);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataListener);
						trackInfoTask = task;
						try
						{
							// Asset URIs are relative to the playlist folder when one is set; for
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String fileName = item.uri,
								   asset = playlist != null ? playlist.folder : null;
							if (asset != null && !"".equals(asset))
								fileName = asset + '/' + fileName;
							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							// On failure the state is cleared, and the dialog removal and toast
							// are posted, because this code runs inside onPrepareDialog while the
							// dialog is being shown.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio394740.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
									}
								});

						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(metadataListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No item to fetch, for example after a cancelled fetch: the progress dialog is
				// closed on the next loop pass and a toast is shown.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio394740.this, getString(R.string.no_track), Toast.LENGTH_SHORT).show();
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem subMenuItem;
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry that matches the current mode, so the radio group shows
				// the state that getShuffleMode and getRepeatMode report.
				Playlist.ShuffleMode mode = getShuffleMode();
				subMenuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group passed by setRingtoneWithPermission; group 3 maps to
		// ringtone type 4, which getSoundTypeName treats as the alarm sound.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, so a later grant cannot apply an old
		// index.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen, an EXPANDED manager status triggers a fresh expansion, and a
		// SAVED status reloads the file with the one-day age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio394740_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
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
		// Marks that the activity is being recreated for a configuration change rather than
		// finishing.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is up; otherwise the last stored value
		// is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type preference is re-read each time the screen becomes visible.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Both services are bound together once per start; the START action intent also carries
		// player type 0 for the binding.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when absent, so repeated onStart calls without
		// onStop do not register twice.
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
			filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			filter.addAction("com.MiviVan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MiviVan.Audio394740.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the current state at once, even before the service connection completes.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written back unless the manager is already saving or expanding, so this
		// save does not run during the manager's own work.
		if (playlistExpandable &&
				 (!Audio394740_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a bind was merely requested too, matching the bindService calls made in
		// onStart and playTrackAt.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// Cached views are dropped, so updateControls and setTrackTitle look them up again after
		// the next start.
		titleView = null;
		seekBar = null;
		stopProgressUpdates();
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int swatch)
	{
		// A swatch colour of -1 means none was found; the control bar then keeps its background
		// and only the tints are recomputed.
		if (bg != -1)
		{
			toolbarColor = bg;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share text as "title (artist, album, year) uri", leaving out missing parts; for
	 * example, title Song with artist A and year 1999 gives "Song (A, 1999)". Without a title it
	 * falls back to the URI alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String message = null;
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() == 0)
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					message = item.uri;
				else
					message = "";
			}
			else
			{
				String artist = item.artist, album = item.album, year = item.year;
				boolean
					hasArtist = artist != null && artist.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
							message += ", " + album;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasYear)
						message += year;
					message += ")";
				}
				String url = item.uri;
				if (item.hasUrl())
				{
					if (message.length() > 0)
						message += " ";
					message += url;
				}
			}
		}
		else
			message = "";
		// The result is always wrapped in the listening_to format string, even when the message
		// part is empty.
		return getString(R.string.listening_to, message);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) write-settings access was granted at install, so only newer releases
		// need the runtime check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
		// disables the ringtone option.
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.PHONE_TYPE_NONE==0
		return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyThemeColors(int swatch)
	{
		// active color: from the swatch, or the toolbar theme's accent color
		if (swatch == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = swatch;
			}
		}
		else
			activeColor = swatch;
		// inactive color
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(activeColor);
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView iconImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconImageView != null)
			iconImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconImageView != null)
			iconImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(activeColor);
	}

	/**
	 * The manager receives an empty playlist with this activity's key, modes and id, plus the
	 * resource array ids, then fills and saves it; PLAYLIST_EXPANDED brings the result back.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.MiviVan.Audio394740.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio394740_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = playlistKey;
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio394740_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio394740_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio394740_track_titles);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio394740_track_descriptions);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio394740_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner starts now; the expanded or error broadcast stops it.
		startProgressUpdates();
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file shared by audio screens, holding the shuffle and repeat choices; list
		// position uses the activity's own preferences instead.
		return getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// if there is a saved value, use that
		Playlist.RepeatMode savedRepeatMode = loadSavedRepeatMode();
		if (savedRepeatMode != null)
			return savedRepeatMode;
		if (playlist != null)
			return playlist.repeatMode;
		else if (audioService != null)
			return audioService.getRepeatMode();
		else
			return Playlist.RepeatMode.OFF;        // no saved value, no playlist or audio service, just go with off
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same pattern as getRepeatMode: the saved value, or SEQUENTIAL when none is stored,
		// normally decides the result.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode != null)                // there was a value saved
			return mode;
		if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
			return audioService.getShuffleMode();
		else
			return Playlist.ShuffleMode.SEQUENTIAL;        // no saved value, no playlist, just go with sequential mode
	}

	private String getSoundTypeName(int ringtoneType)
	{
		// Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
		// IllegalArgumentException.
		int resId;
		if (ringtoneType != 4)
		{
			switch (ringtoneType)
			{
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isNewHtml(String badHtml)
	{
		// True only for a non-null URL that differs from the last URL whose fetch failed with a
		// recorded code.
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds this activity's playlist, whether or not it is playing right
		// now.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// RepeatMode constant name.
			return Playlist.RepeatMode.valueOf(savedMode);
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(savedMode);
		}
		return null;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than the given age, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.MiviVan.Audio394740.PlaylistManager.action.LOAD", null, this,
			Audio394740_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void playTrackAt(int index)
	{
		// The local cursor moves even when the service is not bound, so the row highlight follows
		// the tap.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and the service
		// reference is set.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updateControls to look the title view up again and refresh the title for the
			// new track.
			titleView = null;
			// If the binding has dropped, the play intent is reused to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created on the first call and receives the new playlist on later calls,
		// which keeps its click and menu listeners.
		if (recyclerView.getAdapter() == null)                // initial activation
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio394740));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay fires only when the service is stopped, or is paused on another
				// playlist (&& binds tighter than ||), so music the user is already playing here
				// is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsSame)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no requested track, track 0 plays only when pendingAutoPlay was set.
				if (!pendingAutoPlay)
					return;
				boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsSame)
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// Stores the first fully visible row, or 0 when none is fully visible, together with the
		// playback state name and current index.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.MiviVan.Audio394740.PlaylistManager.action.SAVE", null, this,
			Audio394740_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", playlistFile);
		// The playlist is passed through a static holder in the manager, and the intent carries
		// only the file name.
		Audio394740_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingPermissionIndex = index;
		// Stores the request, then asks the user. OK opens the system write-settings screen for
		// this package, whose result arrives in onActivityResult with code 50; cancel or dismiss
		// clears the request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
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
						pendingPermissionRequest = pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = pendingPermissionIndex = -1;
			}
		});
	}

	private void setAsSound(int index, int ringtoneType)
	{
		// Each check below toasts its own reason: no external storage, no playlist, no item, a
		// live stream, or a ringtone on a device without a phone.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The ringtone service gets the item, the playlist folder to resolve asset
					// paths, and the ringtone type; its broadcasts go to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName
				(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String message)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(message);
	}

	private void setRingtoneWithPermission(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingPermissionIndex = index;
		// Storage permission comes after write-settings; when a rationale is due, a confirm dialog
		// runs before the system prompt. The prompt's request code is the menu group, so
		// onRequestPermissionsResult can finish the same action.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio394740.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = pendingPermissionIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// With permission already held, the group maps to a ringtone type (3 becomes 4 for alarm)
		// and the request is finished at once.
		switch (type)
		{
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
		}
		pendingPermissionRequest = pendingPermissionIndex = -1;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
	{
		// The mode goes to the service, the local playlist, the indicator and the preferences, so
		// both sides and later launches agree.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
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
		if (statusMessage != null && statusMessage.length() > 0)
			showToast(statusMessage);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
	{
		// Shuffling the local playlist reorders it now; the service's playlist is shuffled
		// separately below.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when hasSameOrder reports that it differs
			// from the local one, or when there is no local playlist, so a shared or already
			// matching instance is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
				!servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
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
		if (statusMessage != null && statusMessage.length() > 0)
			showToast(statusMessage);
	}

	private void setTotalTimeText(String message)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(message);
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface
		.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated toggles replace the text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Takes the result of a live-stream fetch and opens the info dialog. The work is posted to the
	 * handler, so the dialog changes happen on the handler's thread even when the callback arrives
	 * elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String line = System.getProperty("line.separator");
						// With stream data, the title is the item title, a blank line, then the
						// current song; the status block lists online state, listeners, peak, max
						// and bitrate, one per line.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
							item.title + line + line + metadata.getSongTitle() :
							item.title;
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + line
							+
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line
							+
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line
							+
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + line
							+
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams carry no artist, album or year, so those sections are blanked
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Visibility is restored only when the view exists; otherwise the blinker keeps running.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startProgressUpdates()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		// Without a menu item yet, progressActive stays true so onCreateOptionsMenu expands the
		// spinner later; for example, a call from onCreate before the menu exists sets it true.
		progressActive = refreshMenuItem == null;
	}

	private void stopProgressUpdates()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	// brings the service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist playlist)
	{
		// Callers have already stored the new playlist in this.playlist. A service playlist that
		// does not match it, and is not the same playlist, is left untouched; otherwise the
		// service's current item is located in the new list.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)this.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's playlist index is trusted only if it still points at the item
					// the service is playing; otherwise the item is searched by identity, then by
					// URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// Copying the playback state lets rows show playing or paused for the handed-over
				// list.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service title replaces the current one only when no title view is
					// cached, no text is set, or the text is the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
					String text;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					text = "0:00";
					duration = audioService.getDuration();
					// A duration of -1, meaning unknown, shows 0:00 as the total.
					if (duration != -1)
					{
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service is playing this playlist;
				// otherwise just the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService == null)
								return;
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							String s = TimeFormatter.format(progress);
							setCurrentTimeText(s);
						}
					}

					@Override
					public final void onStartTrackingTouch(android.widget.SeekBar seekBar)
					{

					}

					@Override
					public final void onStopTrackingTouch(android.widget.SeekBar seekBar)
					{

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without this playlist in the service, every control resets and the list redraws
				// to drop any highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// show pause while this playlist is playing, play otherwise
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
		// differ only in tint.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable
						.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// Only the last setColorFilter call stays in effect, so the ALL_TRACKS icon
					// ends up tinted activeColor.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			switch (mode)
			{
				// Shuffle tints the current drawable with the active colour; the other modes reset
				// the drawable and use the inactive tint.
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Runs in the background and brings the cache service's entries for this playlist in line with
	 * the files on disk and the player state. It returns true when any entry changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, because
	 * doInBackground reads it directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio394740 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean notify = false;
			// With no playlist or no bound cache service, nothing is checked and the result is
			// false.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			else
			{
				boolean
					isCacheEnabled = CachePreferences.isCacheEnabled(),
					isDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, the current item is the empty item,
					// so no row counts as current.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem
						.empty();
					int size = activity.playlist.size();
					notify = false;
					for (int i = 0; i < size; i++)
					{
						// Checked on every item so cancel(true) from onStop ends the loop early.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A pinned entry whose file is missing, or cached while caching is
							// disabled, is unpinned.
							if (cacheItem.pinned)
							{
								boolean hasFile;
								if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									hasFile = file.exists();
								}
								else
									hasFile = false;
								if (!hasFile)
								{
									activity.cacheService.setItemFlag(url, false);
									notify = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasFile;
								if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									hasFile = file.exists();
								}
								else
									hasFile = false;
								if (hasFile)
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								notify = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded only when auto-download is on and the
							// item is a finite, downloadable track.
							if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
									activity.cacheService.requestDownload(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a row that is no longer
								// current is turned into STOPPED.
								if (!playingThisPlaylist || !isCurrentItem)
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}
						}
						// The current row is marked STREAMING or PLAYING while the service plays,
						// and PAUSED while it is paused.
						if (playingThisPlaylist)
							if (isCurrentItem)
								if (activity.audioService.isPlaying())
								{
									if ((activity.audioService.isStreaming()))
										activity.cacheService.setItemStatus(url, CacheItem.CacheState
											.STREAMING);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState
											.PLAYING);
									notify = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									notify = true;
								}
					}
				}
				else
				{
					int size = activity.playlist.size();
					notify = false;
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.cacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.pinned)
							{
								boolean hasFile;
								if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.cacheService.getFilePath(cacheItem
										.fileName));
									hasFile = file.exists();
								}
								else
									hasFile = false;
								if (!hasFile)
								{
									activity.cacheService.setItemFlag(url, false);
									notify = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasFile;
								if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.cacheService.getFilePath(cacheItem
										.fileName));
									hasFile = file.exists();
								}
								else
									hasFile = false;
								if (hasFile)
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								notify = true;
							}
						}
					}
				}
			}
			return notify;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean notify = (Boolean)result;
			// The list redraws only if the task was not cancelled and reported a change.
			if (!isCancelled())
				if (notify)
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts; every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String state, message;
			int value;

			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, because Enum.valueOf throws
				// for null or unknown names.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the time label blinks.
						startBlinking();
						break;
				}
				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					value = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					state = TimeFormatter.format(value);
					setCurrentTimeText(state);
				}
			}
			else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				message = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped, a
				// non-placeholder title is blanked instead of showing the new text.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else
					if (audioService != null)
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								message = "";
				setTrackTitle(message);
			}
			else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
				&& "com.MiviVan.broadcast.ERROR".equals(action))
			{
				// Error broadcasts put their message in the title line.
				message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Takes results from the playlist manager: a loaded or expanded playlist replaces the current
	 * one, a missing one triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if ("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service's playlist is compared with the old playlist before it is replaced;
				// a null service playlist also counts as the same.
				boolean samePlaylist = false;
				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						samePlaylist = true;
				// Modes are read before the replacement, so the stored preferences, not the loaded
				// file, decide them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio394740_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio394740.this.playlist = playlist;
					Audio394740.this.playlist.repeatMode = repeatMode;
					Audio394740.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio394740.this.playlist);
					refreshList();                // display the new playlist
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();
					// When the service held the old list, or none, it receives the new instance so
					// both keep sharing one playlist.
					if (samePlaylist)
					{
						audioService.setPlaylist(Audio394740.this.playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// resume blinking in case this Activity got destroyed and restored
					if (audioService != null)
						if (isPlayingThisPlaylist())
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								startBlinking();
				}
			}
			else if ("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = false;
				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						samePlaylist = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio394740_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio394740.this.playlist = playlist;
					Audio394740.this.playlist.repeatMode = repeatMode;
					Audio394740.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio394740.this.playlist);
					refreshList();                // display the new playlist
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(Audio394740.this.playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion is done, so the refresh spinner collapses whether or not a playlist
				// came back.
				stopProgressUpdates();
			}
			else if (!"com.MiviVan.Audio394740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.MiviVan.Audio394740.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopProgressUpdates();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
