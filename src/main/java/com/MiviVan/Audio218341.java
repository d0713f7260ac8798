/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents. A second binding, to
 * AudioCacheService, handles downloads, cached copies and stored positions. Loading, expanding and
 * saving the playlist go through a playlist manager service, whose results return as local
 * broadcasts to PlaylistManagerReceiver, while playback state and position return to
 * AudioServiceReceiver. The activity's playlist and the service's playlist are kept in step on
 * connect, load and expand. Shuffle and repeat modes live in shared preferences and are mirrored
 * to both playlists and the indicator buttons.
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. Row taps arrive in onItemClick, long presses in onCreateItemContextMenu,
 * and the chosen entry comes back through onContextItemSelected.
 */
public class Audio218341 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu constants serve as menu group ids, while the item id carries the track index.
	 * The ringtone, notification and alarm values also serve as runtime permission request codes,
	 * which onRequestPermissionsResult switches on to know which sound type to set.
	 */
	protected static final int CONTEXT_MENU_RINGTONE = 1;
	protected static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_ALARM_SOUND = 3;
	protected static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Cache and playback actions; onContextItemSelected handles each one and reads the menu item
	 * id as the track index.
	 */
	private static final int CONTEXT_MENU_PLAY_CACHED = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_AGAIN = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED = 19;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to retry the pending ringtone request.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids passed to showDialog. The notice id shows an indeterminate progress dialog whose
	 * onPrepareDialog starts the metadata fetch; the track info id shows the finished details.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_TRACK_INFO_NOTICE = 3;
	/**
	 * Maximum age handed to the playlist manager when loading the saved playlist: 1000 × 60 × 60 ×
	 * 24 = 86,400,000 ms, which is one day.
	 */
	private static final long EXPIRATION_TIME_MILLISECS = 1000 * 60 * 60 * 24;

	private static boolean firstRun = true;
	/**
	 * Shared across instances and consulted by isParentReachable with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the accent as unresolved, and onCreate replaces it from ThemeHelper. Both share
	 * actions pass it to ThemeHelper.getDisplayName for their fallback text.
	 */
	private int accentColor = -1;
	private int toolbarColor;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays. It is restored from saved
	 * state, so it is already correct when the menu is built after recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set only through serviceConnection and cleared in onDestroy. Binding is asynchronous, so the
	 * UI can be used before the connection arrives; that is why most methods test it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised as soon as bindService is called, so onStart and playTrack do not
	 * bind twice while the connection is pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, the activity reconciles its playlist with the service's. If the service already
	 * holds the same non-empty playlist, the activity adopts that instance so both sides share one
	 * object. Otherwise it hands its own playlist over without auto-starting.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// ServiceBinder exposes the service through serviceReference; the null checks below
			// cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// When the service is paused on this playlist, the current time starts blinking as the
			// paused cue, matching the Paused branch in AudioServiceReceiver.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// hand the playlist to the service
			if (playlist != null && audioService != null) {
				Playlist playlistInService = audioService.getPlaylist();
				if (playlistInService != null && playlistInService.size() != 0) {
					// Adopting the service's object keeps its current index and playback state
					// visible in the list. The adapter is pointed at the same instance so its rows
					// reflect them.
					if (playlist.isSameAs(playlistInService)) {
						playlist = playlistInService;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) list.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistInService);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent takes priority over a pending refresh.
				// Both flags are cleared so refreshList does not restart playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack); // restarts the playlist
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0); // restarts the playlist
					refreshPending = false;
				}
			}
			// The indicators are redrawn from the modes as getShuffleMode and getRepeatMode
			// resolve them, now that the service can supply fallbacks.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Selects the shared cache file, then calls mergeAndDelete with this activity's own cache file
	 * name. The context menu actions use this service directly while it is bound and fall back to
	 * intents otherwise.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio218341_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loading task reference is dropped together with the connection.
			loadingTask = null;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the current contents of the track info dialog. onPrepareDialog reads these fields and
	 * onSaveInstanceState stores them, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean playlistExpandable;
	/**
	 * Raised when a refresh animation is requested before the options menu exists.
	 * onCreateOptionsMenu checks it and starts the animation once the refresh item is found.
	 */
	private boolean startProgressWhenActionReady;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next service connection or refreshList restarts the playlist at track 0;
	 * onCreate clears it.
	 */
	private boolean refreshPending;
	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheLoadTask loadingTask;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private TrackInfoTask metadataTask;
	/**
	 * The item whose details the notice dialog is fetching. It is parcelled into saved state, so
	 * the fetch can start again after recreation.
	 */
	private AudioItem pendingItem;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Compared by hasChangedHtml and carried through saved state under the "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * A ringtone request waiting on permission dialogs; -1 in either field means nothing is
	 * pending. Both fields are cleared once the request completes, is refused or is cancelled.
	 */
	private int ringtoneType = -1;
	private int ringtoneTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tint values, kept until applyThemeColors assigns the active colour and its dim
	 * variant.
	 */
	private int activeColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * Switches for the context menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity. Dialog changes from metadata callbacks
	 * are posted through it, so they run as separate messages on that thread.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and the field
	 * is reset once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Each blinker tick flips the current time between visible and invisible, with blinkState
	 * holding the state to apply next. startBlink halts it and leaves the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service once a second while a track plays. It copies the position to the seek bar
	 * and time label, then reposts itself only if playback continues, so polling ends by itself
	 * when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// keep updating while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses, then the uri
	 * when hasUrl, all wrapped in the listening_to format string. For title "Song", artist "Band"
	 * and year "1999", with no album and no url, the label is "Song (Band, 1999)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// (artist, album, year)
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				if (item.hasUrl()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				label = itemTitle;
			} else {
				label = item.uri;
				if (label == null || label.length() <= 0) {
					label = "";
				}
			}
		}
		return getString(com.MiviVan.R.string.listening_to, label);
	}

	/*
	 * Check WRITE_EXTERNAL_STORAGE permission and set the item as a
	 * ringtone, notification or alarm sound, if possible.
	 */
	private void setRingtoneWithPermission(
			int type, final int selectedTrackIndex) {
		// The request is stored first, because the permission callback sees only a request code
		// and must resume with the same type and track.
		ringtoneType = type;
		ringtoneTrackIndex = selectedTrackIndex;
		// check for write storage permission
		int permissionStatus = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the permission, the outcome arrives later in onRequestPermissionsResult under a
		// request code equal to type. Only the already-granted path sets the sound here.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains it. OK requests the
			// permission with ringtoneType as the request code; Cancel, back or any other button
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why we need the permission
				String msg = getString(com.MiviVan.R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio218341.this,
												new String[]{Manifest
														.permission
														.WRITE_EXTERNAL_STORAGE},
												ringtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										ringtoneType = -1;
										ringtoneTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								ringtoneType = -1;
								ringtoneTrackIndex = -1;
							}
						});
			} else {
				// try requesting it (if it was not refused already, the
				// system may show a dialog. otherwise nothing will happen)
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// permission already granted
			switch (type) {
				// Maps the context menu constant to the matching RingtoneManager type. Other
				// values set nothing but still clear the pending request below.
				case CONTEXT_MENU_RINGTONE:
					setRingtone(selectedTrackIndex, RingtoneManager
							.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setRingtone(selectedTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setRingtone(selectedTrackIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			ringtoneType = -1;
			ringtoneTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit.
	 * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expirationTimeMillisecs) {
		Intent intent = new Intent(
				"com.MiviVan.Audio218341.PlaylistManager.action.LOAD",
				null, this, Audio218341_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
				"Audio218341_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expirationTimeMillisecs);
		startService(intent);
	}

	/**
	 * Called when metadata arrives. It clears the pending task, then on the handler closes the
	 * progress notice, fills the track info fields and shows the details dialog.
	 */
	void showTrackInfo(final AudioItem item,
	                           final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_ID_TRACK_INFO_NOTICE);
					String line = System.getProperty("line.separator");
					trackInfoTitle = item.title;
					String shoutcast = "";
					// A reference comparison: the shared empty instance means no stream data,
					// which leaves the shoutcast text empty so onPrepareDialog hides that section.
					if (metadata != null && metadata !=
							StreamMetadata.empty()) {
						// info from shoutcast
						if (metadata.getSongTitle().length() > 0) {
							// The stream's song title goes after a blank line, so the dialog shows
							// the item title, an empty line, then the song title.
							trackInfoTitle += line + line +
									metadata.getSongTitle();
						}
						String status =
								getString(metadata.online != 0 ?
										com.MiviVan.R.string
												.metadata_status_online :
										com.MiviVan.R.string
												.metadata_status_offline);
						shoutcast += status + line;
						shoutcast += getString(
								com.MiviVan.R.string
										.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + line;
						shoutcast += getString(
								com.MiviVan.R.string
										.metadata_peak_listeners,
								metadata.peakListeners) + line;
						shoutcast += getString(
								com.MiviVan.R.string
										.metadata_max_listeners,
								metadata.maxListeners) + line;
						shoutcast += getString(
								com.MiviVan.R.string.metadata_bitrate,
								metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so their dialog rows stay hidden, and the
					// scroll offset returns to the top for the new item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	// if given, notify user of the change, as a toast
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Updates the activity's playlist first, then the service's, then the indicator and the
		// stored preference, and shows a toast only for non-empty text. The service copy is
		// compared against the freshly shuffled activity copy below, so this order matters.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// shuffle the playlist
			if (mode == Playlist.ShuffleMode
					.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistInService = null;
		if (audioService != null) {
			playlistInService = audioService.getPlaylist();
		}
		if (playlistInService != null) {
			playlistInService.shuffleMode = mode;
			// shuffle the playlist unless it has the same order
			if (mode == Playlist.ShuffleMode
					.SHUFFLE) {
				// hasSameOrder keeps the service copy from being shuffled a second time when its
				// order already matches the order just produced above.
				boolean isPlayingPlaylist = false;
				if (playlist != null) {
					isPlayingPlaylist = playlistInService.hasSameOrder(playlist);
				}
				if (!isPlayingPlaylist) {
					playlistInService.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored as the enum name under "PLAYLIST_MODE"; getSavedShuffleMode reads it back with
		// valueOf. commit writes synchronously.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor =
					settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL gets the plain icon with the dim tint, and SHUFFLE gets the active tint. Any
	 * other value is drawn dim and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton =
				(ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	// if given, notify user of the change, as a toast
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String toastText) {
		// The service is told first so playback follows the new mode at once. The activity copy,
		// the indicator and the "REPEAT_MODE" preference follow.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor =
					settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF draws the plain repeat icon dim, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
	 * the plain icon active. The shared filter call at the end applies the chosen colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(com.MiviVan
				.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							com.MiviVan.R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							com.MiviVan.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							com.MiviVan.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							com.MiviVan.R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							com.MiviVan.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One listener serves both buttons and must branch on which. Back or outside taps go to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener
			                               cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button shows only while playback runs on this playlist; in every other case play
	 * is shown. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = false;
		if (isPlaying && isPlayingPlaylist()) {
			isPlayingPlaylist = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.MiviVan.R.id
					.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null url that differs from lastHtml. While lastHtml is null, any
	 * non-null url counts as changed; a null url never does.
	 */
	private boolean hasChangedHtml(String url) {
		if (url != null && !url.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. It returns without
	 * handing over when the service's playlist matches neither the old activity playlist nor the
	 * new one, so an unrelated playlist keeps playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// find the current track within the new playlist
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's cursor where it
					// was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the adapter draws the playing row correctly
				// after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. The confirm dialog leads to the system
	 * write-settings screen for this package, and onActivityResult retries the stored request.
	 */
	private void requestWriteSettingsPermission(int type, int
			selectedTrackIndex) {
		ringtoneType = type;
		ringtoneTrackIndex = selectedTrackIndex;
		String msg = getString(com.MiviVan.R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// start settings for a result
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.MiviVan"));
								// onActivityResult() will be invoked
								startActivityForResult(intent,
										Audio218341.REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								ringtoneType = -1;
								ringtoneTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						ringtoneTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the primary colour of the toolbar theme; if that theme attribute is absent,
	 * activeColor keeps its previous value. dimColor is the theme's secondary colour relative to
	 * activeColor, or equals activeColor when there is no theme. Controls get the active tint, and
	 * the shuffle and repeat indicators get the dim one.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					com.MiviVan.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
						toolbarTheme));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
		dimColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				com.MiviVan.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this,
					toolbarTheme), activeColor);
		}
		ImageView icon = (ImageView) findViewById(com.MiviVan.R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.MiviVan.R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
				(TextView) findViewById(com.MiviVan.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView =
				(TextView) findViewById(com.MiviVan.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(com.MiviVan.R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.MiviVan.R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon =
				(ImageView) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(dimColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon =
				(ImageView) findViewById(com.MiviVan.R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(dimColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView =
				(TextView) findViewById(com.MiviVan.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/*
	 * Set the item as ringtone, notification or alarm sound.
	 */
	private void setRingtone(int selectedTrackIndex, int type) {
		// Each rejection is reported as a toast: external storage not writable, no playlist, an
		// invalid index, a live stream, or a ringtone on a device without telephony. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (Audio218341.isExternalStorageMounted()) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(selectedTrackIndex)) {
					selectedItem = playlist.getItem(selectedTrackIndex);
				}
				if (selectedItem != null) {
					// getRingtoneTypeName throws for unknown types, so callers pass only the three
					// RingtoneManager constants.
					if (selectedItem.type.isLive()) {
						String notAllowed = getString(
								com.MiviVan.R.string
										.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, notAllowed,
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.MiviVan.R.string
								.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService
										.class);
						intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, com.MiviVan.R.string
							.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.MiviVan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String notMounted = getString(
					com.MiviVan.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, notMounted,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.MiviVan.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the playlist cursor before handing the playlist over, so the service receives the
	 * chosen index both in the playlist and in the TRACK_INDEX extra. Nothing happens when the
	 * adapter has no item at the index or the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.list.getAdapter();
		final AudioItem audioItem =
				adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi rewrite the title from the
			// service.
			trackTitleView = null;
			// When unbound, binds with the play intent and lets onServiceConnected refresh the UI;
			// otherwise the UI is refreshed here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(com.MiviVan.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.MiviVan.R.string.Audio218341_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.MiviVan.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type falls out of the switch to
	 * the IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.MiviVan.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.MiviVan.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(com.MiviVan.R.string.alarm_sound);
			default:
		}
		throw new IllegalArgumentException(
				"Invalid type: " + String.valueOf(type));
	}

	/**
	 * statusText is kept even when the view is missing, because refreshPlayerUi compares it with
	 * the no_track placeholder and onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(com.MiviVan.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist header with the saved modes and a fixed key, and registers it as the
	 * manager's current playlist. It then asks the manager to expand it from the track resource
	 * arrays and save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// expand the playlist
		Intent intent = new Intent(
				"com.MiviVan.Audio218341.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio218341_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio218341/playlist_0";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio218341_PlaylistManager.setCurrentPlaylist(
				playlistBuilder.build());
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio218341_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio218341_track_titles);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio218341_track_descriptions);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio218341_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
				"Audio218341_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
	 * saved scroll position. With a connected service it may start playback, but only when the
	 * service is stopped, or paused on a different playlist, so an active session is not
	 * interrupted.
	 */
	private void refreshList() {
		if (list == null) {
			return;
		}
		if (list.getAdapter() == null) {
			list.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout
							.audio_list_row_audio218341));
		} else {
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) list.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!isPlayingPlaylist)) {
					playTrack(autoPlayTrack); // restarts the playlist
				}
				// autoPlayTrack is consumed even when playback was not started. The pending
				// refresh is cleared after either branch; with neither pending, the method returns
				// early.
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!isPlayingPlaylist)) {
					playTrack(0); // restarts the playlist
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * The preference file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.MiviVan.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode supplies OFF when the key is absent, so the playlist and service
	 * fallbacks are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Resolves the mode the same way as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Called from refreshList after every adapter update, scrolling to the index that
	 * saveListPosition stored.
	 */
	private void restoreListPosition() {
		// getPreferences() is a file private to this activity, separate from the
		// "com.MiviVan.AudioActivity" file used for the modes. The default 0 scrolls to the
		// top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position =
					settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible. It also saves the
	 * playlist's playback state and current index in the activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor =
						settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist
								.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack",
								currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs the activity's.
	 * Most player controls act through the service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Check if external storage is mounted for read and write.
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED yields true; read-only media counts as unavailable.
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// we can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// we can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without the item yet,
	 * the flag defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			// start once the menu item exists
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Finds the seek bar again on each call, because onStop clears it. When the service plays this
	 * playlist, the seek bar, title, times and buttons are filled from the service, and polling
	 * starts while playing. Otherwise the controls reset to placeholders and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(com.MiviVan.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no title view is cached, no status
					// exists, or the status is still the no_track placeholder. This keeps error or
					// now-playing text set by broadcasts from being overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(
									com.MiviVan.R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// keep updating while playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second polling loop driven by progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// listen for seek bar changes
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar,
							                              int progress, boolean fromUser) {
								/* We only want to know about changes from the user. */
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									// update time info
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				// pause vs play buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.MiviVan.R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist object reaches the manager through a static setter, not the intent; only the
	 * file name travels as an extra.
	 */
	private void savePlaylist() {
		// save the playlist
		Intent intent = new Intent(
				"com.MiviVan.Audio218341.PlaylistManager.action.SAVE",
				null,
				this,
				Audio218341_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
				"Audio218341_playlist.json");
		Audio218341_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Halts the blinker and forces the time label visible, since a halted blinker may have left it
	 * hidden.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indexes are ignored; any other index starts that track through playTrack.
	 */
	@Override
	public void onItemClick(final int selectedTrackIndex) {
		if (selectedTrackIndex < 0) {
			return;
		}
		playTrack(selectedTrackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group id and the track index as its item id, which
	 * onContextItemSelected decodes. The ringtone entry also requires telephony, and a missing
	 * item gets only a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
						com.MiviVan.R.string
								.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.MiviVan.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0,
						com.MiviVan.R.string
								.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
						com.MiviVan.R.string
								.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0,
						com.MiviVan.R.string
								.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0,
						com.MiviVan.R.string
								.audio_context_menu_share);
			}
		}
	}

	/**
	 * Once the write-settings screen returns, a pending ringtone request moves on to the storage
	 * permission step if the grant was given; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// try again
					if (ringtoneType != -1 && ringtoneTrackIndex !=
							-1) {
						setRingtoneWithPermission(
								ringtoneType,
								ringtoneTrackIndex);
					}
				} else {
					ringtoneType = -1;
					ringtoneTrackIndex = -1;
				}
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
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			// Play hands the playlist over and plays its current index, or index 0 without a
			// playlist.
			case com.MiviVan.R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent =
							new Intent(
									audioService
											.getPlayAction(),
									null,
									this,
									audioService.getClass());
					// play the current track, or the first one
					int trackIndex = playlist != null ?
							playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MiviVan.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case com.MiviVan.R.id.pause:
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService
											.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				break;
			case com.MiviVan.R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				break;
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn to show it.
			case com.MiviVan.R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent =
							new Intent(
									audioService
											.getPrevAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// go to previous track
						playlist.previous();
						RecyclerView.Adapter adapter =
								list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.MiviVan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case com.MiviVan.R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent =
							new Intent(
									audioService
											.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// go to next track
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.MiviVan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			case com.MiviVan.R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode ==
						Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode
									.SHUFFLE,
							getString(com.MiviVan.R.string
									.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode
									.SEQUENTIAL,
							getString(com.MiviVan.R.string
									.audio_shuffle_is_off));
				}
				break;
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			case com.MiviVan.R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(com.MiviVan.R.string
										.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(com.MiviVan.R.string
										.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(com.MiviVan.R.string
										.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * The item id is the track index set in onCreateItemContextMenu. -1 means an entry not created
	 * there, which goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		AudioItem selectedItem;
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only stores the item and opens the progress notice; onPrepareDialog for that id
			// starts the actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingItem =
								selectedItem;
						showDialog(DIALOG_ID_TRACK_INFO_NOTICE);
					}
				}
				break;
			// The sound entries need the write-settings grant first; setRingtoneWithPermission
			// then handles the storage permission.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								CONTEXT_MENU_RINGTONE,
								index);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_MENU_RINGTONE,
								index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								CONTEXT_MENU_NOTIFICATION_SOUND,
								index);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_MENU_NOTIFICATION_SOUND,
								index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								CONTEXT_MENU_ALARM_SOUND,
								index);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_MENU_ALARM_SOUND,
								index);
					}
				}
				break;
			// Sends the item's label as plain text; a missing item or playlist shows a toast
			// instead.
			case CONTEXT_MENU_SHARE:
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String itemTitle = buildTrackLabel(selectedItem);
							if (itemTitle.length() == 0) {
								itemTitle =
										getString(com.MiviVan.R.string
												.listening_to,
												ThemeHelper.getDisplayName(this,
														accentColor));
							}
							intent =
									new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									itemTitle);
						} else {
							Toast.makeText(this, com.MiviVan.R.string
									.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a play intent for the service and wraps it in a PendingIntent with a fresh
			// IdGenerator id, carrying a second PendingIntent that reloads the playlist. The
			// result goes to the cache service, directly while it is bound, or through a DOWNLOAD
			// intent with AUTOPLAY set and the PendingIntent as AUTOPLAY_INTENT.
			case CONTEXT_MENU_PLAY_CACHED:
				// start service and ask it to play the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) {
						String uri = audioItem.uri;
						int notificationId = IdGenerator.next();
						Playlist tempPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playTrack = new Intent(
								"com.MiviVan.audio.action.PLAY",
								null, this,
								AudioService
										.class);
						playTrack.putExtra("com.MiviVan.extra.TRACK_INDEX",
								index);
						playTrack.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
						if (tempPlaylist != null) {
							playTrack.putExtra("com.MiviVan.extra.PLAYLIST_ID",
									tempPlaylist.id);
						}
						playTrack.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
								Audio218341_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playTrack.putExtra("com.MiviVan.extra.TITLE", itemTitle);
						}
						Intent loadPlaylist = Audio218341_PlaylistManager.createLoadIntent(
								this, "Audio218341_playlist.json");
						playTrack.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadPlaylist, 0));
						PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										notificationId,
										playTrack, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(uri, false,
										true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.MiviVan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.MiviVan.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.MiviVan.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without autoplay; live streams and items that are not downloadable are
			// skipped.
			case CONTEXT_MENU_DOWNLOAD:
				// start service and ask it to download the file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) {
						String uri = audioItem.uri;
						if (audioCacheService != null) {
							audioCacheService.requestDownload(uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", uri);
							downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_AGAIN:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Resetting the current track also seeks the player to 0. For any track, the cache
			// service's stored value for its uri becomes 0, and the list is redrawn if anything
			// changed.
			case CONTEXT_MENU_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(index), 0);
						changed = true;
					}
					// refresh adapter
					if (changed) {
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case CONTEXT_MENU_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.MiviVan.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the player UI and restores saved state, then chooses how to obtain the playlist.
	 * Tracks that can be expanded online go through the playlist manager; static tracks are built
	 * straight from resources. The service bindings happen later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.MiviVan.R.string.Audio218341_activity_title);
		// The controls are inflated from a ViewStub. NO_ID lets the inflated view keep its own
		// layout id, which later findViewById calls rely on.
		ViewStub musicControls =
				(ViewStub) findViewById(com.MiviVan.R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View playerView = musicControls.inflate();
			if (playerView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(com.MiviVan.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.MiviVan.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.MiviVan.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton) findViewById(com.MiviVan.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		list =
				(RecyclerView) findViewById(com.MiviVan.R.id.recycler);
		// The recycler must exist in the layout: it is dereferenced here and in later methods
		// without a null check.
		list.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);
		boolean restoredTrackInfo = false;
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeColor(this);
		}
		// restore track info
		if (savedInstanceState != null) {
			// restoredTrackInfo becomes true if the dialog was showing or if info was still being
			// fetched.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			// keep the same info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// restore even before onCreateOptionsMenu()
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay request is read only on a fresh start, so recreation after rotation does
		// not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}
		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and the refresh animation resumes if it is expanding.
		boolean loadingOrExpanding = Audio218341_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio218341_track_types,
							R.array.Audio218341_track_files);
			if (playlistExpandable) {
				// data can be expanded on-line
				needRefreshAction = true;
				// The maximum age is one day normally, or 0 when track info is being restored.
				loadPlaylist(!showingTrackInfo &&
						!restoredTrackInfo ? Audio218341.EXPIRATION_TIME_MILLISECS : 0);
			} else {
				// static data
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio218341/playlist_0";
				// Static playlists are built synchronously from the four resource arrays and shown
				// at once.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
						.fromResources(this,
								R.array.Audio218341_track_files,
								R.array.Audio218341_track_titles,
								R.array.Audio218341_track_descriptions,
								R.array.Audio218341_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio218341_track_types,
								R.array.Audio218341_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio218341_PlaylistManager.isExpanding(this);
			if (expanding) {
				// restart the refresh progress
				startRefreshAnimation();
			}
		}
		// control stream for hardware buttons. works when we're
		// the foreground activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// set up ads
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout));
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// set default color
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
	 * The notice is an indeterminate progress dialog, and cancelling it stops the metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(
								R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(
								this)
								.setTitle(com.MiviVan.R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case DIALOG_ID_TRACK_INFO_NOTICE:
				String message = getString(com.MiviVan.R.string.getting_track_info);
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(message);
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							// close the alert
							removeDialog(DIALOG_ID_TRACK_INFO_NOTICE);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item becomes an action button only when shareMenuVisible is set. The refresh item
	 * is kept only when needRefreshAction is set, and a deferred animation starts once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
				R.menu.audio_list_options_menu,
				menu);
		if (shareMenuVisible) {
			// put share in the action bar
			MenuItem shareItem =
					menu.findItem(com.MiviVan.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(com.MiviVan.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove share entry
			menu.removeItem(com.MiviVan.R.id.share);
		}
		// add the refresh item when able.
		if (needRefreshAction) {
			// restore isRefreshing state
			refreshMenuItem =
					menu.findItem(com.MiviVan.R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			// remove refresh entry when loading static content
			refreshMenuItem = null;
			menu.removeItem(com.MiviVan.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout));
	}

	/**
	 * The metadata task is cancelled so its result is not delivered after destruction.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items require a playlist. The shuffle items leave result false, so the base class
	 * also sees them and supplies the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case com.MiviVan.R.id.goto_current_track:
				Toast.makeText(this, com.MiviVan.R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case com.MiviVan.R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							null);
					result = true;
				}
				break;
			case com.MiviVan.R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode =
							Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
							null);
					result = true;
				}
				break;
			case com.MiviVan.R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode =
							Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							null);
					result = true;
				}
				break;
			// Share prefers the service's now-playing title, skipping the no_track placeholder,
			// followed by the current item's uri. Without a service track it uses the label of the
			// playlist's current item, and as a last resort a display name.
			case R.id.share:
				String itemTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					// get now playing info from the service
					String serviceText = audioService.getTrackTitle();
					if (serviceText != null && serviceText.length() > 0 &&
							!serviceText.equals(getString(com.MiviVan.R.string.no_track))) {
						itemTitle =
								getString(com.MiviVan.R.string.listening_to, serviceText);
					}
					AudioItem serviceTrack =
							audioService.getCurrentItem();
					if (serviceTrack != null && serviceTrack.hasUrl()) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}
						itemTitle += serviceTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					itemTitle = buildTrackLabel(playlist.getCurrentItem());
				}
				if (itemTitle.length() == 0) {
					itemTitle =
							getString(com.MiviVan.R.string.listening_to,
									ThemeHelper.getDisplayName(this, accentColor));
				}
				Intent shareIntent =
						new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
				startActivity(shareIntent);
				result = true;
				break;
			case com.MiviVan.R.id.shuffle_mode_off:
				shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,
						null);
				break;
			case com.MiviVan.R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,
						null);
				break;
			case com.MiviVan.R.id.stop:
				if (audioService != null) {
					// this intent will stop the service
					Intent stopIntent =
							new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			// The scroll position is saved first, so refreshList can restore it once the expanded
			// playlist arrives.
			case com.MiviVan.R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			default:
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section, made of heading, divider line and text, shows only when
	 * its field is non-empty. For the notice dialog, this is where the metadata fetch begins.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView contentView;
		View labelView;
		View lineView;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id
									.title_text);
					if (contentView != null) {
						String itemTitle =
								trackInfoTitle == null || trackInfoTitle
										.length() <= 0 ? getString(com.MiviVan.R
										.string.track_has_no_title) : trackInfoTitle;
						contentView.setText(itemTitle);
					}
					lineView = trackInfoView.findViewById(
							com.MiviVan.R.id.artist_heading);
					labelView = trackInfoView.findViewById(
							com.MiviVan.R.id.artist_line);
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id
									.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() >
							0) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView
									.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					lineView = trackInfoView.findViewById(
							com.MiviVan.R.id.album_heading);
					labelView = trackInfoView.findViewById(
							com.MiviVan.R.id.album_line);
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id
									.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() >
							0) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					lineView = trackInfoView.findViewById(
							com.MiviVan.R.id.year_heading);
					labelView = trackInfoView.findViewById(
							com.MiviVan.R.id.year_line);
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					lineView = trackInfoView.findViewById(
							com.MiviVan.R.id.shoutcast_heading);
					labelView = trackInfoView.findViewById(
							com.MiviVan.R.id.shoutcast_line);
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id
									.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length()
							> 0) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					lineView = trackInfoView.findViewById(
							com.MiviVan.R.id.description_heading);
					labelView = trackInfoView.findViewById(
							com.MiviVan.R.id.description_line);
					contentView = (TextView)
							trackInfoView.findViewById(com.MiviVan.R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(
									trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out the new
							// text; trackInfoScrollY holds the offset saved before recreation.
							final ScrollView scrollview =
									(ScrollView) trackInfoView.findViewById(
											com.MiviVan.R.id
													.scrollview);
							if (scrollview != null) {
								scrollview
										.post(new Runnable() {

											@Override
											public void run() {
												scrollview
														.scrollTo(0,
																trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_ID_TRACK_INFO_NOTICE:
				// Live streams fetch stream info only when the url differs from lastHtml;
				// otherwise the dialog opens with empty metadata. Results go to showTrackInfo,
				// which closes the notice.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLive()) {
						if (hasChangedHtml(item.uri)) {
							pendingItem =
									item;
							StreamInfoTask2 streamInfoTask =
									new StreamInfoTask2(
											new StreamInfoTask2.AudioLoadListener() {

												@Override
												public void onLoaded(StreamMetadata metadata) {
													showTrackInfo(item, metadata);
												}

												@Override
												public void onError(String url, int code) {
													// onLoaded follows with StreamMetadata.empty(),
													// which shows the item's title and description.
												}
											});
							metadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item,
									StreamMetadata.empty());
						}
					} else {
						pendingItem =
								item;
						TrackInfoListener listener =
								new TrackInfoListener() {

									@Override
									public void onTrackInfo(
											TrackInfo info) {
										metadataTask = null;
										pendingItem = null;
										new Audio218341TrackInfoListener(Audio218341.this, item).onTrackInfo(info);
									}
								};
						// Assets are opened by a path relative to the playlist folder: folder
						// "music" and uri "a.mp3" give "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							metadataTask = assetInfoTask;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null &&
										!"".equals(folder)) {
									filename =
											folder + "/" + filename;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{
										getAssets().openFd(filename)});
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state clears and the
								// notice is removed through the handler.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_ID_TRACK_INFO_NOTICE);
										}
									});
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							metadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item, such as after a restore with no fetch in progress,
					// the notice is removed at once.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_ID_TRACK_INFO_NOTICE);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the modes getShuffleMode and getRepeatMode resolve.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem;
		SubMenu subMenu;
		MenuItem childItem;
		parentItem =
				menu.findItem(com.MiviVan.R.id.shuffle_mode);
		if (parentItem != null) {
			subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = mode ==
						Playlist.ShuffleMode.SEQUENTIAL ?
						com.MiviVan.R.id.shuffle_mode_off : com.MiviVan.R.id.shuffle_mode_on;
				childItem = subMenu.findItem(resId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(com.MiviVan.R.id.repeat_mode);
		if (parentItem != null) {
			subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = com.MiviVan.R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						resId = com.MiviVan.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = com.MiviVan.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				childItem = subMenu.findItem(resId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context menu constant stored as ringtoneType. A grant retries
	 * setRingtone with the saved track index, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager
								.PERMISSION_GRANTED) {
					// permission was granted
					setRingtone(ringtoneTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager
								.PERMISSION_GRANTED) {
					// permission was granted
					setRingtone(ringtoneTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager
								.PERMISSION_GRANTED) {
					// permission was granted
					setRingtone(ringtoneTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		ringtoneType = -1;
		ringtoneTrackIndex = -1;
	}

	/**
	 * When the playlist is expandable, ads are refreshed and the manager's last status decides
	 * what happens: an expanded list is expanded again, and a saved one is reloaded with the
	 * one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio218341_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio218341.EXPIRATION_TIME_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Records that the instance is being retained across a configuration change; onPause clears
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
	 * only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview =
					trackInfoView.findViewById(com.MiviVan.R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services once, guarded by serviceBound and serviceBinding, then
	 * registers the three local receivers and fills the player UI. onStop undoes both bindings
	 * together.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bind the service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action with PLAYER_TYPE 0 serves as the binding intent.
			Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// receive progress updates from the service or refresh UI
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.MiviVan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.MiviVan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// receive updates from the playlist manager service
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.MiviVan.Audio218341.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// init the UI
		refreshPlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, and unbinds both services. It also unregisters the receivers and drops cached views,
	 * so onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		boolean expanding = Audio218341_PlaylistManager.isSavingOrExpanding(this);
		boolean saveAfterStop =
				playlistExpandable && !expanding;
		if (saveAfterStop) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means none; otherwise the controls' background takes it. The title colour
	 * then becomes the active tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout progressView = (LinearLayout) findViewById(com.MiviVan.R.id
					.music_controls);
			if (progressView != null) {
				progressView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
	 * the buttons, the blink, the seek bar and the title from the PlaybackState name in its extra;
	 * valueOf throws if that extra is missing or unknown.
	 */
	public class AudioServiceReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.MiviVan.broadcast.STATE_CHANGED"
					.equals(action)) {
				String playbackState =
						intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState
						.valueOf(playbackState)) {
					// Preparing shows pause already and resets the progress to 0:00 while the new
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the progress and blanks the title unless it already shows the
					// placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar =
									(SeekBar) findViewById(com.MiviVan.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null &&
								!statusText
										.equals(getString(com.MiviVan.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing runs a full refresh, which also restarts progress polling.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change, so the row icons follow playback.
				RecyclerView.Adapter adapter =
						list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.MiviVan.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.MiviVan.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Empty text becomes the placeholder. Real text is blanked while stopped, unless
				// the placeholder is already showing.
				String text =
						intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(com.MiviVan.R.string.no_track);
				} else {
					// don't show the text when stopped
					if ((audioService != null) && audioService.getPlaybackState()
							== AudioService.PlaybackState
							.Stopped && statusText != null &&
							!statusText
									.equals(getString(com.MiviVan.R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.MiviVan.broadcast.TRACK_CHANGED"
					.equals(action) && "com.MiviVan.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR reaches here, and its message replaces the title; TRACK_CHANGED gets
				// no action.
				String status = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.MiviVan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Whether the service is on this playlist, or has
	 * none, is decided against the old playlist before the field is replaced.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isPlayingPlaylist =
						audioService != null && (
								audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				// The saved modes override whatever the loaded playlist carried, and savePlaylist
				// then writes them back to the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist =
						Audio218341_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// save new shuffle and repeat modes
					savePlaylist();
					if (isPlayingPlaylist) {
						audioService
								.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService
								.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// PLAYLIST_NOT_LOADED starts a fresh expansion.
				expandPlaylist();
			} else if ("com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Adopts the playlist as for a load but skips savePlaylist, since the expand
				// request already asked the manager to save. The refresh animation ends either
				// way.
				boolean isPlayingPlaylist =
						audioService != null && (
								audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist =
						Audio218341_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingPlaylist) {
						audioService
								.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.MiviVan.Audio218341.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) && "com.MiviVan.Audio218341.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING needs the refresh
				// animation stopped.
				String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus
									.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with what the player is
	 * doing, off the main thread. Every read goes through activity, which must be set before
	 * execute. A true result makes onPostExecute redraw the list.
	 */
	class CacheSyncTask extends AsyncTask<Object,
			Object, Boolean> {

		Audio218341 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... arg0) {
			boolean changed = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				// A file counts as cached only when caching is enabled and the named file exists
				// at the cache service's path.
				boolean shouldShowFilenames =
						CachePreferences.isCacheEnabled();
				boolean autodownload =
						CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off this playlist, the comparison item is AudioItem.empty(), so
					// isCurrentItem is computed against a blank item.
					AudioItem currentItem = isPlayingPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled();
					     i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem =
								audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem item =
									activity.audioCacheService.getItem(uri);
							// A pinned entry whose file is gone is unpinned. A DOWNLOADED entry is
							// pinned when its file exists, or reset to NONE when it does not.
							if (item.pinned) {
								// clear the flag when the file is gone
								boolean cached = shouldShowFilenames &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 && new File(
										activity.audioCacheService.getFilePath(item.fileName))
										.exists();
								if (!cached) {
									activity.audioCacheService.setItemFlag(
											uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState
									.DOWNLOADED) {
								boolean cached = shouldShowFilenames &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 && new File(
										activity.audioCacheService.getFilePath(item.fileName))
										.exists();
								if (cached) {
									activity.audioCacheService.setItemFlag(
											uri, true);
								} else {
									activity.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = item.state;
							// Queued items are requested for download when autodownload is on.
							// Entries still marked PLAYING or STREAMING become STOPPED unless they
							// are the track the service is on.
							if (autodownload && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() &&
										!audioItem.type.isLive()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status ==
											CacheItem.CacheState
													.STREAMING) {
								// no longer playing. set the item in stopped mode
								if (!isPlayingPlaylist || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheState
													.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's entry takes its state from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused, unchanged otherwise.
						if (isPlayingPlaylist && isCurrentItem) {
							CacheItem.CacheState status = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status =
											CacheItem.CacheState
													.STREAMING;
								} else {
									status =
											CacheItem.CacheState
													.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								status =
										CacheItem.CacheState
												.PAUSED;
							}
							if (status != null) {
								activity.audioCacheService.setItemStatus(
										uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service, only the file checks run; a pinned entry whose
					// file exists is skipped through continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled();
					     i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem item =
									activity.audioCacheService.getItem(uri);
							if (item.pinned) {
								// clear the flag when the file is gone
								boolean cached = shouldShowFilenames &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 && new File(
										activity.audioCacheService.getFilePath(item.fileName))
										.exists();
								if (cached) {
									continue;
								}
								activity.audioCacheService.setItemFlag(
										uri, false);
								changed = true;
							} else if (item.state == CacheItem.CacheState
									.DOWNLOADED) {
								boolean cached = shouldShowFilenames &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 && new File(
										activity.audioCacheService.getFilePath(item.fileName))
										.exists();
								if (cached) {
									activity.audioCacheService.setItemFlag(
											uri, true);
								} else {
									activity.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only if the run was not cancelled and something changed.
			if (!isCancelled() && changed.booleanValue() &&
					activity.list != null) {
				RecyclerView.Adapter adapter = activity.list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
