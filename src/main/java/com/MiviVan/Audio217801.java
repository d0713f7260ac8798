/*
 * Shows a fixed audio playlist as a list with music controls, and drives playback through a bound
 * player service and a bound cache service. Both services are bound in onStart and unbound in
 * onStop. When the player connects, the local playlist and the service's playlist are reconciled
 * before any pending auto-play starts. Playlists built by the playlist manager service arrive as
 * local broadcasts that replace the local list, while player broadcasts update the seek bar, title
 * and play/pause buttons. Per-track context menu actions cover track info dialogs, downloads,
 * cache deletion, sharing and setting system sounds after the storage and write-settings
 * permissions; shuffle and repeat modes are stored in shared preferences and override the
 * playlist's own modes.
 */
package com.MiviVan;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Audio217801 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	// Item(s) shared among all audio activities
	private static ParentChecker parentChecker = new ParentChecker();

	// Android intents
	private final static String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

	// Saved instance state
	final static String RESTORE_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle keys from here down are written by onSaveInstanceState and read back by onCreate;
	 * changing a value loses state saved under the old key.
	 */
	final static String LAST_BAD7_HTML_KEY = "LastBad7Html";
	final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * Holds the title text shown in the controls, so onCreate can put it back through
	 * setTrackTitle before the service reconnects.
	 */
	final static String STATUS_TEXT = "StatusText";
	/**
	 * Stores progressPending, so a refresh spinner requested before the options menu existed is
	 * still shown after recreation.
	 */
	final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Ringtone types passed to SetRingtoneService
	private final static int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Together with the ringtone value, these are the only types getRingtoneTypeName accepts; any
	 * other value reaching it makes it throw IllegalArgumentException.
	 */
	private final static int RINGTONE_TYPE_NOTIFICATION = 2;
	private final static int RINGTONE_TYPE_ALARM = 4;

	// Context menu groups
	private final static int MENU_GROUP_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on these group ids, while the item id carries the track
	 * position. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm
	 * and share groups; items in the other groups are handled whenever they reach
	 * onContextItemSelected.
	 */
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY = 14;
	private final static int MENU_GROUP_RESUME = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_RESET = 18;
	private final static int MENU_GROUP_DELETE = 19;

	// Permission request codes
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These are also the ActivityCompat request codes, so onRequestPermissionsResult can tell
	 * which kind of sound to set once WRITE_EXTERNAL_STORAGE is granted.
	 */
	private final static int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private final static int PERMISSION_REQUEST_ALARM_SOUND = 3;

	// Activity result code of the system write settings screen
	private final static int REQUEST_SYSTEM_SETTINGS = 50;

	// Configuration preference names
	private final static String MODES_PREFERENCES = "com.MiviVan.AudioActivity";
	/**
	 * Both keys store enum constant names in the MODES_PREFERENCES file; the getSaved methods
	 * parse them back with valueOf, so renaming a constant makes an old stored value throw.
	 */
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

	// Instance state
	int themeColor = -1;

	// State saved temporarily while asking for WRITE_EXTERNAL_STORAGE
	// permission or for the WRITE_SETTINGS permission
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this field holds the track position chosen in the context menu, which
	 * setRingtone later uses as the playlist index. A value of -1 in either pending field means no
	 * save is waiting; both are cleared after the permission outcome or when the user declines a
	 * dialog.
	 */
	private int pendingRingtoneType = -1;

	// Service binders
	private AudioService audioService;
	/**
	 * Set once the cache connection delivers its binder. While it is null, the download and delete
	 * actions fall back to starting the cache service with an intent.
	 */
	private AudioCacheService cacheService;

	/**
	 * bindRequested stops onStart from binding again while a bind is still in flight. onStop
	 * unbinds both connections when either flag is set, then clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Tracked by the cache connection callbacks. Unbinding follows the player flags instead,
	 * because both services are bound in the same step.
	 */
	private boolean cacheBound;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync does not outlive the bound cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog
	private final static int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog: one shows the track details, the other
	 * is a progress dialog shown while the details are fetched.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Inflated each time the track info dialog is created, and refilled by onPrepareDialog every
	 * time the dialog is shown.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so the progress dialog can
	 * restart the lookup after recreation, and every success, failure and cancel path clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status lookup failed. hasNewHtml skips a new lookup for
	 * that same URI, and a successful lookup resets this field to null.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the playlist is built by the playlist manager service rather than
	 * directly from resource arrays; it decides whether onStop saves the list and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	// UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Kept only while refreshActionNeeded is set and null otherwise; when it is null,
	 * showRefreshAction records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending; // progress must be shown once the
										// refresh menu item is available
	private boolean refreshActionNeeded;

	/**
	 * True while the track info dialog is meant to be visible. It is saved with the instance state
	 * and reset by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	// Music controls
	private Playlist playlist;

	private CacheLoadTask progressTracker;

	/**
	 * Reloaded from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	/**
	 * Tint for play, pause, prev and next and for the title and time texts. applyThemeColors
	 * replaces it in onCreate and again when the toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
	 * it from the toolbar theme and primaryColor.
	 */
	private int secondaryColor = -536870913;

	private int swatchColor;

	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing. Several
	 * checks compare it with the no_track string to tell whether a real title is shown.
	 */
	private String statusText;

	/**
	 * These flags decide which context menu items are added and whether their handlers act. With
	 * the values set here, the share item is not added.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;

	/**
	 * Flipped on every blinker tick, so the current time alternates between visible and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	// The handler where the track info results are posted
	private final Handler handler = new Handler();

	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	// Auto-play track index
	private int pendingAutoPlayTrack = -1;

	// Connection with background player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called on the main thread once the bind succeeds. It keeps a direct service reference
		// and reconciles the playlists before any pending auto-play, because playTrack hands the
		// local playlist to the service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

			// The binder carries a reference to the service object itself, so this cast works only
			// when the service runs in the same process.
			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Needs audioService set first; without it, updateSeekBar treats playback as idle and
			// resets the controls.
			updateSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a playlist, sync up the list
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance, so both sides share one current index and play state,
					// and the adapter is pointed at that instance.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition 0 and autoStart false mean that connecting alone never
						// starts or repositions playback.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);

					}
				}
				// Otherwise hand the local playlist to the service
				else {
					// With no playlist, or an empty one, in the service, the local list is handed
					// over so that play, prev and next act on it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// A track index from the launch intent takes precedence over the generic auto-play
				// flag, which plays track 0. Both are cleared, so auto-play happens at most once
				// per connection.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat indicators
			updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Connection with background cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder serviceBinder) {

			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before this activity's own cache file is merged
			// into the store and deleted.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio217801_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// progressTracker is dropped together with the connection.
			progressTracker = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick shows the time when blinkVisible is true and hides it otherwise, then flips
		// the flag, so successive ticks alternate.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Posts itself again one second later only while the service reports playing, so pausing
		// or stopping ends the loop at the next tick. A missing service or seek bar ends the loop
		// at once.
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (progressSeekBar == null)
				return;
			// -1 means the service has no position. The seek bar is still given -1, which the
			// progress bar clamps to its minimum, and the time reads 0:00.
			int second = audioService.getPosition();

			if (second != -1) {
				progressSeekBar.setProgress(second);
				setCurrentTimeText(TimeFormatter.format(second));
			}
			else {
				progressSeekBar.setProgress(second);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Keep running updater if and only if it's actually playing
				progressSeekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217801_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared static checker, keyed by the string given
		// here.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share text for a track. With a title, any non-empty artist, album and year go in
	 * parentheses in that order: title Song, artist A, no album and year 1999 give "Song (A,
	 * 1999)". Without a title the URI alone is used, and a null item gives empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		// If selected item is valid...
		if (item != null) {
			// If track has a title...
			if (item.title != null && item.title.length() > 0) {
				// Prepare text using track title and information, if present
				final String title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null
						&& artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				boolean addedSomeMetadata = hasArtist || hasAlbum || hasYear;
				String text;

				// Add artist, album, and/or year metadata, if present
				if (addedSomeMetadata) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;
					text += ")";
				} else
					text = title;

				// The title part is never empty here, so the result becomes the title part, a
				// space, and then the item's URI.
				if (item.hasUrl()) {
					// Add a space if there is some text already
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri; // append URL
				}
				nowPlayingText = text;
			} else {
				// Track has no title, try using the URL instead
				if (item.uri != null && item.uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		// The text is wrapped even when it is empty, so the result still contains the fixed part
		// of the listening_to format.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * An item id of -1 or an unknown group goes to the superclass. Every known group returns true,
	 * even when its guard conditions stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {

			int itemGroupId = item.getGroupId();

			Intent playerIntent = null;

			switch (itemGroupId) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Must be set before showDialog, because onPrepareDialog for the progress
						// dialog reads pendingItem to start the lookup.
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// On API 23 and later, changing system sounds needs WRITE_SETTINGS. Without
					// it, the user is first sent to the system settings screen, and the save
					// resumes in onActivityResult.
					if (canWriteSettings())
						saveAudioWithPermission(PERMISSION_REQUEST_RINGTONE,
								position);
					else
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_RINGTONE, position);
				}

				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						saveAudioWithPermission(
								PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
				}

				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
						saveAudioWithPermission(
								PERMISSION_REQUEST_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_ALARM_SOUND, position);
				}
				break;
			case MENU_GROUP_SHARE:

				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0) // no track name
								shareText = getString(R.string.listening_to,
										ThemeHelper.getDisplayName(this, themeColor));

							// Hands the text to any app that accepts a plain-text ACTION_SEND.
							playerIntent = new Intent(Intent.ACTION_SEND);
							playerIntent.setType("text/plain");
							playerIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (playerIntent != null)
						startActivity(playerIntent);
				}
				break;
			// Downloads the track and plays it when done. A PLAY intent for the player service is
			// wrapped in a PendingIntent that the cache service can fire later, so playback can
			// start even if this activity is gone by then. Live streams and non-downloadable items
			// are ignored.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLive()) {
						// A fresh request code for each download keeps the PendingIntents
						// distinct; with flags 0, an intent differing only in extras would match
						// an existing PendingIntent and reuse its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;

						// Intent that starts playback once the download is done
						Intent playIntent = new Intent(
								"com.MiviVan.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX",
								position);
						// Player type 0 is the same value onStart passes when it binds the player.
						playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra(
									"com.MiviVan.extra.PLAYLIST_ID",
									currentPlaylist.id);
						// The action prefix and the embedded load intent let the player rebuild
						// this playlist from its saved file if the list is no longer in memory
						// when the download finishes.
						playIntent.putExtra(
								"com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
								Audio217801_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.MiviVan.extra.TITLE",
									title);
						Intent loadIntent = Audio217801_PlaylistManager
								.createLoadIntent(this,
										"Audio217801_playlist.json");
						playIntent.putExtra(
								"com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes through an intent carrying the AUTOPLAY flag and the
							// PendingIntent.
							if (cacheService != null) {
								cacheService.downloadAudio(selectedItem.uri, false,
										true, autoplayIntent);
							} else {
								playerIntent = new Intent(
										"com.MiviVan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								playerIntent.putExtra(
										"com.MiviVan.extra.FROM_URI",
										selectedItem.uri);
								playerIntent.putExtra(
										"com.MiviVan.extra.AUTOPLAY", true);
								playerIntent.putExtra(
										"com.MiviVan.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(playerIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
					}
				}
				break;
			// A plain download without auto-play, with the same guards as download-and-play.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLive()) {
						if (cacheService == null) {
							playerIntent = new Intent(
									"com.MiviVan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							playerIntent.putExtra(
									"com.MiviVan.extra.FROM_URI",
									selectedItem.uri);
							playerIntent.putExtra(
									"com.MiviVan.extra.AUTOPLAY", false);
							startService(playerIntent);
						} else {
							cacheService.requestDownload(selectedItem.uri);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it, the selection is ignored.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			case MENU_GROUP_PLAY:
			// Resume takes the same path as play: playTrack selects the position and sends the
			// service its play action.
			case MENU_GROUP_RESUME:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this same playlist and its
					// current index is the selected position, so they never affect playback of
					// another list.
					boolean playingThisTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						playerIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(playerIntent);
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						playerIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(playerIntent);
					}
				}

				break;
			// For the track currently playing, reset seeks to 0 and also stores 0 as the cached
			// value for the track's URI. For any other track only the cached value changes, which
			// needs the bound cache service.
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean stateChanged = false;
					boolean playingThisTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setItemValue(playlist.getUri(position), 0);
						stateChanged = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getUri(position), 0);
						stateChanged = true;
					}

					// The list is redrawn only when something was reset, so rows showing per-track
					// state pick up the change.
					if (stateChanged) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Without a bound cache service, the deletion is requested through an
						// intent to the cache service.
						if (cacheService == null) {
							// Delete file through the cache service
							playerIntent = new Intent(
									"com.MiviVan.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							playerIntent.putExtra(
									"com.MiviVan.extra.FROM_URI",
									selectedItem.uri);
							startService(playerIntent);
						} else {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		} else
			return super.onContextItemSelected(item);
	}

	/**
	 * Managed dialogs: each id is built once and reused until removeDialog drops it, while
	 * onPrepareDialog runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(
							R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Both closing paths clear the flag, so a later state save does not
							// restore the dialog.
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
		case DIALOG_GETTING_TRACK_INFO_ID:
			// The cancel handler stops a running lookup and removes the dialog, so the next
			// request builds and prepares a fresh one. Without a task, cancelling only closes the
			// dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

	/**
	 * Called from the lookup listeners, possibly off the main thread. It clears the lookup state
	 * at once, then posts the dialog work to the handler created with the activity on the main
	 * thread.
	 */
	void showTrackInfo(final AudioItem showItem,
			final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			Runnable showRunnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String description;
					// No metadata, or the shared empty instance, gives a title-only dialog with an
					// empty status section.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = showItem.title;
						description = "";
					} else {

						// When there is a song title, the stream's current song appears two line
						// breaks below the item title, with a blank line between them.
						String sep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = showItem.title + sep + sep
									+ metadata.getSongTitle();
						else
							trackInfoTitle = showItem.title;

						// The status section lists online state, current and unique listeners,
						// peak, maximum and bitrate, one per line; any nonzero online value counts
						// as online.
						description = getString(metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ sep
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}

					trackInfoShoutcast = description;
					// Artist, album and year are emptied so that onPrepareDialog hides their
					// sections; only the title, the stream status and the item description can
					// appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = showItem.description;
					// A newly opened dialog starts at the top of the description.
					trackInfoScrollY = 0;

					// Needed in onSaveInstanceState; reset when the user
					// presses OK or cancels the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					hasNewHtml(showItem.uri);

				}
			};

			handler.post(showRunnable);
		}
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields, showing heading, rule and
	 * text only when the value is non-empty. For the progress dialog, this is where the lookup
	 * starts, so each showDialog with that id begins a fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the no-title string instead.
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// The same three locals are reused for every section, and each lookup tolerates
				// views missing from the layout.
				View heading = null;
				View line = null;
				TextView text = null;

				heading = trackInfoView
						.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog has laid out
							// its text; before layout there is no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			final AudioItem showItem = pendingItem;
			// Without a pending item, for example a progress dialog restored after its lookup
			// ended, there is nothing to fetch. The dialog is removed from a posted runnable
			// rather than while it is being prepared.
			if (showItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
				return;
			}

			// Live streams get a status lookup by URI; other items have their tags read, either
			// from the asset or from the stream URI.
			if (showItem.type.isLive()) {

				// Skip streams whose status page already failed
				if (hasNewHtml(showItem.uri)) {
					// Reached only for a non-null URI that differs from the last failed one; a URI
					// that failed last time skips the network and opens the title-only dialog
					// below.
					pendingItem = showItem;
					StreamInfoTask2.AudioLoadListener trackInfoListener = new StreamInfoTask2.AudioLoadListener() {
						public void onError(String url, int code) {
							trackInfoTask = null;
							pendingItem = null;
							// Remembers the failing URI, so the next request for the same stream
							// opens the title-only dialog without a new lookup.
							lastBadHtml = showItem.uri;
							if (handler != null) {
								Runnable showFinishRunnable = new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										String message = getString(R.string.error_getting_track_info);
										Toast.makeText(Audio217801.this, message,
												Toast.LENGTH_LONG).show();
									}
								};

								handler.post(showFinishRunnable);

							}
						}

						public void onLoaded(StreamMetadata metadata) {
							showTrackInfo(showItem, metadata);
							// Clearing after success means a stream that failed earlier will be
							// queried again on its next request.
							lastBadHtml = null;
						}
					};
					StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);

					trackInfoTask = task;
					task.execute(new String[] { showItem.uri });
				}
				else {
					showTrackInfo(showItem, StreamMetadata.empty());

				}

			}
			else {
				pendingItem = showItem;
				TrackInfoListener trackInfoListener = new TrackInfoListener() {
					public void onTrackInfo(TrackInfo info) {
						// The tags could not be read.
						if (info == null) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							Runnable showFinishRunnable = new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									String message = getString(R.string.error_getting_track_info);
									Toast.makeText(Audio217801.this, message,
											Toast.LENGTH_LONG).show();
								}
							};

							handler.post(showFinishRunnable);

						}
						return;
						}
						trackInfoTask = null;
						pendingItem = null;
						// On success, the info goes to Audio217801TrackInfoReadyListener, built
						// for this activity and this item.
						new Audio217801TrackInfoReadyListener(Audio217801.this, showItem).onTrackInfo(info);
					}
				};

				// Read the info of a local asset file
				if (showItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(trackInfoListener);
					trackInfoTask = task;
					try {
						String url = showItem.uri;
						// Assets live under the playlist's folder when it has one: folder "sounds"
						// and URI "a.mp3" open "sounds/a.mp3". A null or empty folder opens the
						// URI as it is.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							url = folder + "/" + url;
						// openFd throws IOException when the asset is missing or stored
						// compressed, which leads to the error path below.
						AssetFileDescriptor assetFd = getAssets().openFd(url);
						task.execute(new AssetFileDescriptor[] { assetFd });

					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							Runnable showFinishRunnable = new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									Toast.makeText(Audio217801.this,
											R.string.error_getting_track_info,
											Toast.LENGTH_LONG).show();
								}
							};

							handler.post(showFinishRunnable);
						}
					}
				}
				else {

					// Items that are neither live nor assets have their tags read from the URI by
					// StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(trackInfoListener);
					trackInfoTask = task;
					task.execute(new String[] { showItem.uri });
				}
			}
		}
	}

	/**
	 * False for a null URI or for the URI of the last failed stream lookup, and true otherwise.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Only the write-settings screen result is handled. The permission is checked again rather
	 * than trusting resultCode; if granted, a pending save continues, and if still denied, the
	 * pending values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SYSTEM_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					saveAudioWithPermission(pendingRequestCode,
							pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share and refresh items are removed from the inflated menu unless enabled.
	 * refreshMenuItem is captured here, so a progress request made before the menu existed can be
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Get reference to the refresh item so its progress can be shown later
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base activity's own overload, which receives the inflater and the
		// menu with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup task is cancelled so its listener does not post dialogs to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share takes its text from the service when the service holds a track: its title, unless it
	 * is the no_track placeholder, plus the current item's URL. Otherwise it uses the local
	 * current item through buildNowPlayingText, and if the text is still empty, the theme's
	 * display name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share:

			String statusText = "";

			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					statusText = getString(R.string.listening_to,
							nowPlaying);

				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.hasUrl()) {
					if (statusText.length() > 0)
						statusText += " ";
					statusText += currentTrack.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				statusText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (statusText.length() == 0)
				statusText = getString(R.string.listening_to,
						ThemeHelper.getDisplayName(this, themeColor));

			Intent playerIntent = new Intent(Intent.ACTION_SEND);
			playerIntent.setType("text/plain");
			playerIntent.putExtra(Intent.EXTRA_TEXT, statusText);

			startActivity(playerIntent);
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			consumed = true;
			break;
		// The shuffle cases leave consumed false, so after the mode changes the item is also
		// offered to the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The scroll position is saved before expanding, and refreshList restores it once the
		// expanded playlist arrives.
		case R.id.refresh:
			// Save scroll position and restore it after refreshing list
			saveListScroll();

			expandPlaylist();

			getEventKey();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		// The repeat choices need a playlist; without one, the item is left to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				consumed = true;
			}
			break;
		// Stop goes to the service through its stop action, and the item is consumed even when the
		// service is not bound.
		case R.id.stop:
			if (audioService != null) {
				// Stop playback
				playerIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(playerIntent);
			}
			consumed = true;
			break;
		default:
			consumed = false;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the effective modes, so stored preferences win over
	 * the playlist's own modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleModeSubmenu = null;
		if (item != null)
			shuffleModeSubmenu = item.getSubMenu();

		// Set check
		if (shuffleModeSubmenu != null) {
			Playlist.ShuffleMode mode = getEffectiveShuffleMode();

			int modeResId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
			MenuItem subitem = shuffleModeSubmenu.findItem(modeResId);
			if (subitem != null)
				subitem.setChecked(true);
		}

		item = menu.findItem(R.id.repeat_mode);
		SubMenu repeatModeSubmenu = null;
		if (item != null)
			repeatModeSubmenu = item.getSubMenu();

		// Set check
		if (repeatModeSubmenu != null) {
			Playlist.RepeatMode mode = getEffectiveRepeatMode();
			int modeResId = R.id.repeat_mode_off;
			switch (mode) {
			case OFF:
				modeResId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				modeResId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				modeResId = R.id.repeat_mode_all;
				break;
			}

			MenuItem subitem = repeatModeSubmenu.findItem(modeResId);
			if (subitem != null)
				subitem.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called after the storage permission prompt. A grant sets the sound kind that matches the
	 * request code, using pendingRingtoneType as the track position. The pending pair is cleared
	 * afterwards whatever the outcome, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtoneType, RINGTONE_TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For manager-built playlists, returning to the activity catches up on what happened while it
	 * was stopped. A manager in the EXPANDED state triggers a fresh expansion; a SAVED playlist is
	 * reloaded only if it is older than 86,400,000 ms, which is 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Ads are refreshed only on this path.
			AdManager.refresh();
			PlaylistStatus status = Audio217801_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(86400000L);
		}
	}

	/**
	 * Binding and receiver registration pair with onStop, so they happen on every visible cycle.
	 * broadcastManager must already be set by onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.MiviVan.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step, so the player's flags also govern its
			// unbinding in onStop.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers, if they're not already registered

		if (audioReceiver == null) {
			// Player broadcasts for state, now-playing text, position, track change and error.
			// AudioServiceReceiver ignores them unless the service is playing this activity's
			// playlist.
			final IntentFilter audioIntentFilter = new IntentFilter(
					"com.MiviVan.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.MiviVan.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver,
						audioIntentFilter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.MiviVan.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter
					.addAction("com.MiviVan.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneIntentFilter);
		}

		// Results of this activity's playlist manager actions. Loaded and expanded results replace
		// the local playlist; a not-loaded result starts an expansion.
		if (playlistReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter(
					"com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter
					.addAction("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter
					.addAction("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter
					.addAction("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter
					.addAction("com.MiviVan.Audio217801.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver,
						playlistIntentFilter);
		}

		// Refreshes the controls at once. If the service has not connected yet, they show the idle
		// state until onServiceConnected calls this again.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves a manager-built playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
	 * cached views and collapses the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Force saving of playlist
		if (playlistExpandable
				&& !Audio217801_PlaylistManager
						.isSavingOrExpanding(Audio217801.this))
			saveCachedPlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections were bound together in onStart, so they are unbound together here.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release view holders
		titleView = null;
		// Dropping the seek bar makes progressUpdater stop at its next tick; updateSeekBar finds
		// the view again later.
		progressSeekBar = null;
		hideRefreshAction();
	}

	/**
	 * Hands the current playlist to the playlist manager and asks it to save
	 * the playlist file.
	 */
	private void saveCachedPlaylist() {
			Intent playlistIntent = new Intent(
					"com.MiviVan.Audio217801.PlaylistManager.action.SAVE",
					null, this, Audio217801_PlaylistManager.class);
			playlistIntent
					.putExtra(
							"com.MiviVan.PlaylistManager.extra.FILENAME",
							"Audio217801_playlist.json");
			// The playlist reaches the manager through its static holder, not through the intent.
			// It is set before startService so the SAVE action finds it.
			Audio217801_PlaylistManager.setCurrentPlaylist(playlist);

			startService(playlistIntent);

	}

	/**
	 * Below API 23 the answer is always true; from 23 on, WRITE_SETTINGS is a special permission
	 * checked with Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = canWriteSettings23();
		} else
			canWriteSettings = true;
		return canWriteSettings;
	}

	/**
	 * Kept separate so the API 23 call is reached only on devices that have it.
	 */
	@TargetApi(23)
	private boolean canWriteSettings23() {
		return Settings.System.canWrite(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the pending lookup item, the last failed stream URI, the
	 * refresh progress flags and the current title, matching what onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable(RESTORE_TRACK_INFO, pendingItem);

		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The description's scroll offset is read from the live dialog view only while the dialog
		// is showing; otherwise no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState
						.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY,
				trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY,
				trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
		savedInstanceState
				.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the first visible row on every pause lets refreshList scroll back after the list
		// is rebuilt.
		saveListScroll();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets up the controls and the list, restores saved state, then either starts the playlist
	 * manager or builds the playlist from resource arrays at once. The services are bound later,
	 * in onStart, and the theme tint is applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio217801_activity_title);

		// Inflate the music controls stub, or hide it if inflation fails
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(-1); // keep the stub's ID
			View inflatedView = controlsView.inflate();
			// If inflation yields no view, the stub is hidden and the later findViewById calls
			// return null, which every control lookup below tolerates.
			if (inflatedView == null)
				controlsView.setVisibility(View.GONE);
		}

		// Initialize music controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view must be present in the layout, because later code uses it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeColor(this);

		// This local variable shadows the field. It also becomes true when a pending lookup item
		// was restored, and together with the field it decides the playlist load age below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

			pendingItem = savedInstanceState.getParcelable(RESTORE_TRACK_INFO);
			// A restored pending item means the progress dialog was up, so it counts as showing
			// track info.
			if (pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Shows the restored title at once instead of waiting for the service to reconnect.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshActionNeeded = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Get parameter data
		Intent data = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not
		// auto-play again.
		if (data != null && savedInstanceState == null) {
			pendingAutoPlayTrack = data.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);

			data.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Do not reload the list while the playlist manager is loading or
		// expanding it
		if (!Audio217801_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio217801_track_types,
							R.array.Audio217801_track_files);
			// Expandable playlists load through the manager. With no track info showing, a saved
			// playlist up to 86,400,000 ms (one day) old is accepted; otherwise the maximum age is
			// 0. The result comes back as a broadcast to PlaylistManagerReceiver.
			if (playlistExpandable) {
				refreshActionNeeded = true;

				boolean force = !this.showingTrackInfo && !showingTrackInfo;
				loadPlaylistIfStale(force ? 86400000L : 0L);
			}
			else {
			// Fixed playlists are built synchronously from parallel resource arrays of files,
			// titles, descriptions and track types.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// expandPlaylist uses the same key and id, so both paths describe the same playlist.
			builder.key = "Audio217801/playlist_2";

			final int filesResId = R.array.Audio217801_track_files;
			final int titlesResId = R.array.Audio217801_track_titles;
			final int descriptionsResId = R.array.Audio217801_track_descriptions;
			final int trackTypesResId = R.array.Audio217801_track_types;
			builder = builder.fromResources(this, filesResId, titlesResId, descriptionsResId, trackTypesResId);

			builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
			// The modes come from the effective values, so a stored preference overrides the
			// builder's defaults.
			builder.shuffleMode = getEffectiveShuffleMode();
			builder.repeatMode = getEffectiveRepeatMode();
			builder.id = getClass().getName();
			playlist = builder.build();

			refreshList();
			}
		}
		else {
			// While the manager is still working, a fresh start recomputes the flags, and a
			// recreated instance keeps the ones it restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio217801_track_types,
							R.array.Audio217801_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// Shows the refresh progress again if an expansion is still running.
			if (Audio217801_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads and include frame on screen
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply the theme's colors on first load
		applyThemeColors(-1);
	}

	/**
	 * Shuffle on uses the primary tint and keeps the current drawable. Shuffle off restores the
	 * shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleColor = secondaryColor;
				break;
			case SHUFFLE:
				shuffleColor = primaryColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Applies the mode to the local and the service playlist and saves it
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String messageToShow) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The local list is reshuffled whenever shuffle is chosen, even if shuffle was already
			// on.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		final Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only if its order now differs from the local one.
			// When both sides share one instance, as after onServiceConnected, it was already
			// shuffled just above; with no local playlist, it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes synchronously, so getEffectiveShuffleMode sees the new mode
				// immediately.
				editor.commit();
			}
		}

		if (messageToShow != null && messageToShow.length() > 0)
			showToast(messageToShow);
	}

	/**
	 * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
	 * with the primary tint; ALL_TRACKS shows the plain repeat icon with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatColor;
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatColor = secondaryColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatColor = primaryColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int accentColor = ThemeUtils
						.resolveColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(accentColor);
				repeatColor = primaryColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Applies the mode to the service and the local playlist and saves it
	private void setRepeatMode(Playlist.RepeatMode mode,
			String messageToShow) {
		// Unlike shuffle, repeat is changed through the service's own setter rather than on its
		// playlist object.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (messageToShow != null && messageToShow.length() > 0)
			showToast(messageToShow);
	}

	/**
	 * Called after the service connects and after a new playlist arrives, so the indicators follow
	 * the effective modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 * Dismissing with back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
				.setNegativeButton(android.R.string.cancel, positiveButtonClickListener).setOnCancelListener(onCancelListener).create()
				.show();
	}

	/**
	 * Stores the pending save, then explains why write-settings is needed. OK opens the system
	 * screen for this package, and the answer returns through onActivityResult with
	 * REQUEST_SYSTEM_SETTINGS; Cancel or dismissing clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.MiviVan"));
					startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		};

		// Define what to do on dialog cancel
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(message, listener, onCancelListener);
	}

	private static boolean isExternalStorageMounted() {
		String extState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extState);
	}

	/**
	 * A device with no telephony manager counts as having phone service; only an explicit
	 * PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the request first, so the permission callbacks can finish the job. With storage
	 * permission already granted, the sound is set at once and the pending pair cleared; otherwise
	 * a rationale dialog or the system prompt follows, and onRequestPermissionsResult completes
	 * the save.
	 */
	private void saveAudioWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		boolean hasPermission = ContextCompat
				.checkSelfPermission(
				Audio217801.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
					Audio217801.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the code from the field stored above, which equals the
							// original requestCode unless it was cleared in the meantime.
							ActivityCompat.requestPermissions(
									Audio217801.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				};

				// Define what to do on dialog cancel
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(message, listener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(
								Audio217801.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// ringtoneType here is the track position passed by the menu handler; the type given
			// to setRingtone follows from the request code.
			switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(ringtoneType, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setRingtone(ringtoneType, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setRingtone(ringtoneType, RINGTONE_TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item,
	 * and phone service when setting a ringtone; each failure shows a toast. SetRingtoneService
	 * does the actual work with the item, the playlist folder and the type.
	 */
	private void setRingtone(int selectedIndex, int selectedType) {
		// Sanity check: verify if there is an external storage mounted
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex))
					item = playlist.getItem(selectedIndex);

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(selectedType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& selectedType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Use a service instead
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
								selectedType);

						// Start the service
						startService(intent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(selectedType)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the name of the given ringtone type to show on Toast messages.
	 */
	private String getRingtoneTypeName(int selectedType) {
		int typeResId;

		switch (selectedType) {
		case RINGTONE_TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + selectedType);
		}

		return getString(typeResId);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
	 * manager is first seeded with an empty playlist carrying this activity's key, id and
	 * effective modes; the result comes back as PLAYLIST_EXPANDED or as an error status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.MiviVan.Audio217801.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio217801_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio217801/playlist_2";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.id = getClass().getName();
		Audio217801_PlaylistManager
				.setCurrentPlaylist(builder.build());

		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217801_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217801_track_titles);
		intent.putExtra(
				"com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217801_track_descriptions);
		intent.putExtra(
				"com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217801_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
				"Audio217801_playlist.json");
		// Saving after expanding is why the expanded branch of PlaylistManagerReceiver does not
		// save again.
		intent.putExtra(
				"com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Show progress while expanding
		showRefreshAction();
	}

	// Called by PlaylistManagerReceiver
	private void refreshList() {
		// Don't refresh list if it's already been destroyed
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as its click and context menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio217801));
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the row saved by saveListScroll after the data changes.
		restoreListScroll();

		// Auto-play needs both a playlist and a connected service; otherwise the pending values
		// stay for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist
						.isSameAs(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it does not take over a session already on this list.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(pendingAutoPlayTrack);

				// The launch index is consumed even when playback was not started.
				pendingAutoPlayTrack = -1;
			}

			else {
				if (!autoPlayPending)
					return;

				final boolean isSamePlaylist = playlist
						.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}

	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getModePreferences() {
		SharedPreferences settings = getSharedPreferences(MODES_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
	 * when getSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Restore from local preferences
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
		// makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getModePreferences();
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
					REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

		return repeatMode;
	}

	// Restore from local preferences
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getModePreferences();
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}

	/**
	 * Saves the index of the first completely visible item, so it can be
	 * restored by restoreListScroll().
	 */
	private void saveListScroll() {
		if (layoutManager != null) {

			// NO_POSITION, for example on an empty or not yet laid out list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != RecyclerView.NO_POSITION ? index : 0;

			// Save local scroll position index
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					// The playback state name and the current index are stored alongside the
					// scroll index.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls the list to the index saved by saveListScroll().
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs the local one.
	 * Most controls use it to choose between acting through the service and only changing the
	 * local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks for the file at the path the cache service gives for the name; a null or empty name
	 * counts as not available.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Gives the service the loaded playlist, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list does not match the old local one but isSameAs the new one, the
		// service's current track is found in the new list, first by item and then by URI, and
		// made current there. A service list unrelated to both makes the method return without
		// handing anything over; otherwise the playback state is copied whenever the service has a
		// list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's index is trusted only if the item at that index is the same as
					// the service's current item; otherwise the search below runs, and no current
					// item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The list is handed over with startPosition 0, which leaves playback as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The manager loads the saved playlist file, and staleTime is passed as its maximum age in
	 * milliseconds.
	 */
	private void loadPlaylistIfStale(long staleTime) {
		Intent loadIntent = new Intent("com.MiviVan.Audio217801.PlaylistManager.action.LOAD",
				null, Audio217801.this,
				Audio217801_PlaylistManager.class);
		loadIntent
				.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
						"Audio217801_playlist.json");
		loadIntent.putExtra(
				"com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(loadIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expands the refresh item's action view to show progress. If the item does not exist yet, the
	 * request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}

		// Without a menu item yet, the progress is shown once the menu is
		// created
		progressPending = showProgress;
	}

	/**
	 * Also clears any pending request, so the next menu creation does not show progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * -1 reads the primary color from the toolbar theme; if that theme attribute is missing,
	 * primaryColor keeps its previous value. The secondary color starts equal to the primary and
	 * is derived from the theme when it resolves, then both tint the controls.
	 */
	protected void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}

		// Update ImageViews
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);

	}

	/**
	 * colorValue -1 means there is no swatch, so the controls background is left unchanged. The
	 * primaryColor parameter shadows the field and is applied through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorValue, int primaryColor) {
		if (colorValue != -1) {
			swatchColor = colorValue;

			LinearLayout mainView = (LinearLayout) findViewById(R.id.music_controls);
			if (mainView != null)
				mainView.setBackgroundColor(swatchColor);
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * Play hands the whole local playlist to the service and starts at the current index, or at 0
	 * when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playerIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());

				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playerIntent.putExtra("com.MiviVan.extra.TRACK_INDEX",
						currentIndex);
				playerIntent.putExtra(
						"com.MiviVan.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent playerIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(playerIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent playerIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playerIntent);
			}
		} else if (viewId == R.id.prev) {
			// Prev and next go through the service only when it is playing this list. Otherwise
			// they move the local current index and redraw the list without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent playerIntent = new Intent(
						audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(playerIntent);
			}

			// Otherwise move within the local playlist
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent playerIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(playerIntent);
			}

			// Otherwise move within the local playlist
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {

			// Shuffle toggles between its two modes, while repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF; each change shows a toast.
			Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, message);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
		} else if (viewId == R.id.indicator_repeat) {

			// Cycle through available repeat modes
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				break;
			}
		}
	}

	/**
	 * Reuses a single toast, so quick taps replace its text instead of queueing separate toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Selects the given track and starts playing it.
	 */
	private void playTrack(int position) {
		// The index is set locally first, so the adapter row and the list handed to the service
		// agree on the current track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// The item comes from the adapter; with no adapter, or no item at that position, nothing
		// is sent.
		final AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playerIntent.putExtra("com.MiviVan.extra.TRACK_INDEX",
					position);

			startService(playerIntent);

			// Dropped so that setTrackTitle looks the view up again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent and the
			// method returns; onServiceConnected then refreshes the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}

	}

	/**
	 * statusText is updated even when no title view exists, so later checks and state saving see
	 * the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Looks the seek bar up again on every call, because onStop drops it. With this playlist
	 * playing in the service, it sets the maximum to the duration, shows current and total time,
	 * starts progressUpdater while playing and lets user drags seek; otherwise it resets
	 * everything to 0:00 with the no_track title and stops blinking.
	 */
	private void updateSeekBar() {

		progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressSeekBar == null)
			return;

		final boolean playbackInProgress = audioService != null
				&& isPlayingCurrentPlaylist();

		// Reset and enable
		if (playbackInProgress) {
			progressSeekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				progressSeekBar.setMax(audioService.getDuration());
				// The service title replaces the shown text only when no view is cached, nothing
				// was shown yet, or the placeholder is shown, so a newer now-playing text is kept.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getTrackTitle());

				int currentPosition = audioService.getPosition();
				String beginningText;
				if (currentPosition != -1) {
					progressSeekBar.setProgress(currentPosition);
					beginningText = TimeFormatter
							.format(currentPosition);
				} else {
					progressSeekBar.setProgress(0);
					beginningText = "0:00";
				}
				setCurrentTimeText(beginningText);

				int duration = audioService.getDuration();
				String totalText = duration != -1 ? TimeFormatter.format(duration)
						: "0:00";
				setTotalTimeText(totalText);

				// Started only while playing; from then on the updater re-posts itself.
				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(progressUpdater, 1000);
				}
			} else
				progressSeekBar.setProgress(0);

			progressSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek, and only while the service still plays this
							// list; the time text follows the drag in either case.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			progressSeekBar.setEnabled(false);
			progressSeekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Pause is shown and play hidden only when playing is true and the service holds this
	 * playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean playbackInProgress = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playbackInProgress)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playbackInProgress)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Acts only when the time view exists, and leaves it visible so a hidden blink phase does not
	 * stick.
	 */
	private void stopBlink() {
		// Make sure the blinking stops and the time stays visible
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item carries the track index as its id for onContextItemSelected. The ringtone entry
	 * also needs phone service, and the header falls back to a generic title when the item is
	 * null.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		int trackIndex = position;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneAllowed && hasPhoneService())
				menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
						R.string.audio_context_menu_ringtone);

			if(notificationAllowed)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);

			if(alarmAllowed)
				menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);

			if(shareAllowed)
				menu.add(MENU_GROUP_SHARE, trackIndex, 0,
						R.string.audio_context_menu_share);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.MiviVan.SetRingtoneService.ERROR".equals(action);
			}

		}

	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
	 * keep the effective modes, are synced to the service and shown; a missing saved playlist
	 * starts an expansion; an error with status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean useService = true;
				// Decided before the local playlist is replaced: the new list goes to the service
				// only if the service is connected and either has no list or holds one that
				// isSameAs the old local list.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					useService = false;

				// Remember the modes to restore them on the loaded playlist
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist currentPlaylist = Audio217801_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {

					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();
					// Loaded playlists are saved again here; expanded ones are saved by the
					// manager itself.
					saveCachedPlaylist();

					if (useService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Runs after the service has the new list, so the controls reflect it.
					updateSeekBar();

					// Restart blinking if the service is paused on this playlist
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
				}

			} else if ("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There is no saved playlist to load, so it is rebuilt from the resources.
				expandPlaylist();
			}

			else if ("com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean useService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					useService = false;

				// Remember the modes to restore them on the expanded playlist
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist currentPlaylist = Audio217801_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (useService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.MiviVan.Audio217801.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.MiviVan.Audio217801.PlaylistManager.broadcast.ERROR".equals(action)) {
				String data = intent
						.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (data != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(data);

					switch (status) {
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

	// Updates the music controls from the player service's broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Delivered on the main thread by the local broadcast manager, so the views can be touched
		 * directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Ignore broadcasts about another playlist
			if (!isPlayingCurrentPlaylist())
				return;

			// The state arrives as an enum name, and valueOf throws if the extra is missing or
			// unknown. After any state the list is redrawn, so rows reflect it.
			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
				String data = intent
						.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

				final AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(data);
				switch (playbackState) {
				// Preparing shows the pause button at once and resets the progress to 0:00 before
				// the track starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());

					updatePlayPauseButtons(true);
					stopBlink();

					if (progressSeekBar != null)
						progressSeekBar.setProgress(0);

					setCurrentTimeText("0:00");

					break;
				case Playing:
					updateSeekBar();

					updatePlayPauseButtons(true);
					stopBlink();

					break;
				// Stopped resets the time, and clears the title only when it showed something
				// other than the placeholder.
				case Stopped:
					if (progressSeekBar == null)
						progressSeekBar = (SeekBar) findViewById(R.id.seekbar);

					if (progressSeekBar != null)
						progressSeekBar.setProgress(0);

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				// Paused keeps the position and makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();

					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.MiviVan.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates need the seek bar; after onStop dropped it, they are ignored
				// until updateSeekBar finds it again.
				if (progressSeekBar != null) {
					int data = intent.getIntExtra(
							"com.MiviVan.extra.SEEK_POSITION", 0);

					progressSeekBar.setProgress(data);
					setCurrentTimeText(TimeFormatter.format(data));
				}
			}
			else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String data = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A non-empty text that arrives after
				// playback stopped clears the title instead, unless the placeholder is already
				// shown.
				if (data == null || data.length() == 0)
					data = getString(R.string.no_track);

				// Clear the text if playback was stopped meanwhile
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if(state == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						data = "";
				}

				setTrackTitle(data);
			}

			else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.MiviVan.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text.
				String data = intent
						.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");

				if (data != null) {
					setTrackTitle(data);
				}
			}

		}
	}

	// Brings the cache state of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Holds the outer activity; doInBackground reads its playlist and services from the
		 * background thread.
		 */
		Audio217801 activity = Audio217801.this;

		/**
		 * Walks the playlist and reconciles each item's cache record with the files on disk and
		 * with what the service is playing. result becomes true when any record changed, which
		 * makes onPostExecute redraw the list; cancelling stops the loop between items.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean playingCurrentList = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, the empty item is used, so no row of this list
					// matches the current track.
					AudioItem playingItem = playingCurrentList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					AudioItem item;

					int position;
					int listSize = activity.playlist.size();
					for (position = 0; position < listSize && !isCancelled(); position++) {
						item = activity.playlist.getItem(position);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean playingCurrentTrack = item
								.isSameAs(playingItem);

						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A pinned record whose file is gone, or pinned while caching is
							// disabled, loses its flag.
							if (cacheItem.pinned) {
								boolean isCached = cacheEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);

								if (!isCached) {
									activity.cacheService.setItemFlag(uri,
											false);
									result = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED record gets the flag when its file exists and
								// caching is on, and falls back to NONE otherwise; either outcome
								// counts as a change.
								boolean isCached = cacheEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);

								if (isCached) {
									activity.cacheService.setItemFlag(uri,
											true);
								} else {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}

								result = true;
							}

							// Read from the record fetched before the updates above, so it is the
							// state this item had before this pass.
							CacheItem.CacheState state = cacheItem.state;

							// Resume any pending downloads
							if (autoDownload
									&& state == CacheItem.CacheState.QUEUED) {
								// Queued downloads resume only with auto-download on, and only for
								// downloadable, non-live items.
								if (item.isDownloadable() && !item.type.isLive())
									activity.cacheService
											.requestDownload(item.uri);
							}

							// Items no longer being played are marked as stopped
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playingCurrentList || !playingCurrentTrack)) {
								// Rows still marked as playing or streaming that are not the
								// service's current track are set to STOPPED.
								activity.cacheService.setItemStatus(uri,
										CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused; when it is neither, its record is left as it is.
						if (playingCurrentList && playingCurrentTrack) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									playState = CacheItem.CacheState.STREAMING;
								else
									playState = CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused())
									continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(uri, playState);
							result = true;
						}
					}
				} else {
					// AudioService is not bound
					AudioItem item;

					// Without the player service, only the pinned and downloaded records are
					// checked.
					int position;
					int listSize = activity.playlist.size();
					for (position = 0; position < listSize && !isCancelled(); position++) {
						item = activity.playlist.getItem(position);
						if (item == null)
							continue;
						String uri = item.uri;

						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.pinned) {
								boolean isCached = cacheEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);

								if (!isCached) {
									activity.cacheService.setItemFlag(uri,
											false);

									result = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = cacheEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);

								if (isCached) {
									activity.cacheService.setItemFlag(uri,
											true);
								} else {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}

								result = true;
							}
						}
					}

				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object params) {
			// doInBackground returns an autoboxed boolean, so this cast matches it; a cancelled
			// task skips the redraw.
			Boolean result = (Boolean) params;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
