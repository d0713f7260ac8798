/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService, and offers
 * per-track actions: track info, sharing, caching, and setting a track as a ringtone, notification
 * or alarm sound. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved by the playlist manager service, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes both, so calls into audioService or cacheService check for null
 * first. Shuffle and repeat modes persist in a named preferences file and are mirrored into both
 * playlists and the indicator icons.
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
 * The activity passes itself three times to the PlaylistAdapter built in refreshTrackList, so row
 * clicks arrive in onItemClick and row context menus in onCreateItemContextMenu, while the player
 * buttons wired in onCreate arrive in onClick.
 */
public class Audio391193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//region Private constants

	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Id of the indeterminate progress dialog. Preparing it in onPrepareDialog is what starts the
	 * background task that fetches track info, so showDialog with this id must be preceded by
	 * setting trackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * When the cache service connects, this name is passed to selectFile before the per-activity
	 * file below is handed to mergeAndDelete, so the selection is in place before the merge call
	 * runs.
	 */
	private static final String STATIC_JSON_FILE = "audio_cache.dat";

	/**
	 * Per-activity cache file name, passed to the cache service's mergeAndDelete right after the
	 * shared file above is selected.
	 */
	private static final String JSON_FILE = "Audio391193_cache.dat";

	/**
	 * Evaluates to "audio_event", because only the literal "Audio" is lowercased before the suffix
	 * is appended.
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

	/**
	 * Name of the preferences file that holds shuffle and repeat modes; getAppPreferences opens it
	 * privately, so all instances of this screen share the stored modes.
	 */
	private static final String PREFS_NAME_KEY = "com.MiviVan.AudioActivity";

	/**
	 * The stored value is ShuffleMode.name(), and getSavedShuffleMode turns it back with valueOf,
	 * so any stored string must match an enum constant exactly or valueOf throws
	 * IllegalArgumentException.
	 */
	private static final String SHUFFLE_PREFS_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_PREFS_KEY = "REPEAT_MODE";

	//endregion

	//region Private static variables

	private static boolean sEnabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker navigationChecker = new ParentChecker();

	//endregion

	//region Protected instance variables

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	//endregion

	int themeColor = -1;

	//region Private instance variables

	// use to restore states after an orientation change
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist can be
	 * expanded, saved across recreation, and read in onCreateOptionsMenu, which removes the item
	 * when this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * The activity's own playlist. When the service already holds an equal playlist, this field is
	 * replaced by the service's instance so both sides share current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private CacheLoadTask playbackHelper;

	/**
	 * Set in onCreateOptionsMenu. While it is null, startRefreshProgress cannot expand the action
	 * view and instead sets startProgressWhenReady so the menu code starts the progress later.
	 */
	private MenuItem refreshItem;

	private boolean retainingInstance;

	/**
	 * -1 means nothing is pending. Otherwise holds 1, 2 or 3, which choose ringtone, notification
	 * or alarm sound, and doubles as the permission request code.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite the name, this holds the playlist index of the chosen track; it is passed as the
	 * itemIndex argument of setTrackAsSound after a permission result. -1 means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;

	private boolean cacheServiceBound;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reloaded from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once on the first showToast call; later calls only change its text and show it
	 * again.
	 */
	private Toast toast = null;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the title color.
	 */
	private int primaryColor = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; starts equal to
	 * primaryColor in applyThemeColors and is then replaced from the toolbar theme if one
	 * resolves.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Background of the music controls bar, taken from the toolbar swatch when one is delivered.
	 */
	private int swatchColor;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Last title passed to setTrackTitle, stored even when no title view exists yet. Several
	 * places compare it with the no_track string to tell a real title from the placeholder, and it
	 * is saved and restored across recreation.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * The two binding flags guard against double binding: onStart binds only when both are false,
	 * and onStop unbinds when either is true, then clears both.
	 */
	private boolean serviceBound = false;

	private boolean bindingStarted = false;

	/**
	 * The four menu flags gate which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on the matching group id.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Controls the share item of the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped by the blinker runnable on every tick, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
	 * capture the scroll offset of its scroll view.
	 */
	private View trackInfoView;

	/**
	 * The track info fields hold the dialog's contents outside the dialog itself so
	 * onPrepareDialog can refill a recreated dialog; all are saved in onSaveInstanceState and read
	 * back in onCreate.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. A non-null value marks a fetch in progress; it is saved as
	 * a parcelable so a recreated activity shows the progress dialog again instead of losing the
	 * request.
	 */
	AudioItem trackInfoItem;

	/**
	 * Current info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;

	private CacheSyncTask cacheTask;

	/**
	 * Created with the activity, so it posts to the thread that built it; task callbacks use it to
	 * run dialog and UI work there.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	private boolean playlistExpandable;

	/**
	 * autoPlayFirst and autoPlayTrack are one-shot requests consumed by whichever of
	 * onServiceConnected or refreshTrackList runs first with both a playlist and a service; -1
	 * means no specific track was requested.
	 */
	private boolean autoPlayFirst;

	private int autoPlayTrack = -1;

	/**
	 * URL whose last metadata fetch returned the empty result. isNewFailedUrl compares against it
	 * so a live stream that just failed is not queried again. Declared volatile so a write made
	 * from any thread is visible to others.
	 */
	volatile String lastFailedUrl;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True while the track info dialog should show content; onPrepareDialog fills the dialog only
	 * when this is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance is taken from the binder's serviceReference; the null checks
			// that follow allow for that lookup returning null.
			Audio391193.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio391193.this.serviceBound = true;

			// Runs before the playlist reconciliation below so controls reflect whatever the
			// service is already doing.
			Audio391193.this.refreshPlaybackUi();

			// A service paused on this screen's playlist gets the blinking time display, matching
			// what the Paused broadcast does in AudioServiceReceiver.
			if (Audio391193.this.audioService != null && isPlaylistPlaying() && Audio391193.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (Audio391193.this.blinker != null)
				{
					Audio391193.this.blinker.start();
				}
			}

			// Reconciles playlists. An empty service receives this playlist with auto-start off,
			// so nothing begins playing. If the service already holds an equal playlist, the
			// activity adopts the service's instance so the list rows show its current index and
			// state.
			if (Audio391193.this.playlist != null && Audio391193.this.audioService != null)
			{
				Playlist servicePlaylist = Audio391193.this.audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					Audio391193.this.audioService.setPlaylist(Audio391193.this.playlist);
					Audio391193.this.audioService.startPosition = 0;
					Audio391193.this.audioService.setAutoStart(false);
				}
				else if (Audio391193.this.playlist.isSameAs(servicePlaylist))
				{
					Audio391193.this.playlist = servicePlaylist;
					Audio391193.this.audioService.startPosition = 0;
					Audio391193.this.audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) Audio391193.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A specific requested track takes precedence over playing the first track, and
				// both requests are cleared once acted on so reconnecting does not replay them.
				if (Audio391193.this.autoPlayTrack >= 0)
				{
					playTrack(Audio391193.this.autoPlayTrack);

					Audio391193.this.autoPlayTrack = -1;
					Audio391193.this.autoPlayFirst = false;
				}
				else if (Audio391193.this.autoPlayFirst)
				{
					playTrack(0);

					Audio391193.this.autoPlayFirst = false;
				}
			}

			// Icons are set after binding because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			Audio391193.this.updateShuffleIcon(getShuffleMode());
			Audio391193.this.updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio391193.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Fields are set before selectFile and mergeAndDelete so other code sees the service
			// as soon as it is usable.
			Audio391193.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio391193.this.cacheServiceBound = true;

			Audio391193.this.cacheService.selectFile(STATIC_JSON_FILE);
			Audio391193.this.cacheService.mergeAndDelete(JSON_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio391193.this.cacheServiceBound = false;
			// The helper is dropped along with the cache service it relies on.
			Audio391193.this.playbackHelper = null;
		}
	};

	/**
	 * Each tick of the BlinkController runs this toggle; stopTimeBlink stops the controller and
	 * forces the label visible so it is never left hidden mid-blink.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio391193.this.currentTimeView != null)
			{
				Audio391193.this.currentTimeView.setVisibility(Audio391193.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio391193.this.blinkVisible = !Audio391193.this.blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label, then reposts itself 1000 ms later only while the
	 * service reports playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio391193.this.audioService == null)
			{
				return;
			}

			if (Audio391193.this.seekBar != null)
			{
				int position = Audio391193.this.audioService.getPosition();

				// getPosition returns -1 when no position is known; the label then shows "0:00"
				// rather than a formatted negative time.
				if (position != -1)
				{
					Audio391193.this.seekBar.setProgress(position);
					Audio391193.this.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					Audio391193.this.seekBar.setProgress(position);
					Audio391193.this.setCurrentTime("0:00");
				}

				if (Audio391193.this.audioService.isPlaying())
				{
					Audio391193.this.seekBar.postDelayed(Audio391193.this.progressUpdater, 1000);
				}
			}
		}
	};

	//endregion

	//region Share text helpers

	private String buildTrackDescription(AudioItem item)
	{
		// Builds the share text for one item. Example: title "T", artist "A", no album, year "Y",
		// item with a URL gives "T (A, Y) " followed by the uri, which is then placed into the
		// listening_to string. A null item or one with neither title nor uri yields listening_to
		// with an empty string.
		String prefix = "";

		if (item == null)
		{
			return getString(R.string.listening_to, prefix);
		}

		String trackTitle = item.title;

		if (trackTitle != null && trackTitle.length() > 0)
		{
			String trackArtist = item.artist;
			String trackAlbum = item.album;
			String trackYear = item.year;

			boolean useArtist = trackArtist != null && trackArtist.length() > 0;
			boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean useYear = trackYear != null && trackYear.length() > 0;

			// Only the fields that are present are joined with ", " inside one pair of
			// parentheses; with none present the title stays bare.
			if (useArtist || useAlbum || useYear)
			{
				String details = trackTitle + " (";

				if (useArtist)
				{
					details += trackArtist;

					if (useAlbum)
					{
						details += ", " + trackAlbum;
					}

					if (useYear)
					{
						details += ", " + trackYear;
					}
				}
				else if (useAlbum)
				{
					details += trackAlbum;

					if (useYear)
					{
						details += ", " + trackYear;
					}
				}
				else if (useYear)
				{
					details += trackYear;
				}

				trackTitle = details + ")";
			}

			prefix = trackTitle;

			if (item.hasUrl())
			{
				if (prefix.length() > 0)
				{
					prefix += " ";
				}

				prefix += item.uri;
			}
		}
		else
		{
			// Without a title the shared text falls back to the uri alone.
			String trackUrl = item.uri;
			if (trackUrl != null && trackUrl.length() > 0)
			{
				prefix = item.uri;
			}
		}

		return getString(R.string.listening_to, prefix);
	}

	private static String getEventName()
	{
		return EVENT_NAME;
	}

	//endregion

	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		// Clearing these first marks the fetch as finished, so onSaveInstanceState stops saving a
		// pending item and the progress dialog's cancel listener no longer cancels anything.
		infoTask = null;
		trackInfoItem = null;

		final Handler threadHandler = handler;

		if (threadHandler != null)
		{
			// The dialog work is posted to the handler so it runs on the handler's thread
			// whichever thread delivered the result.
			threadHandler.post(new Runnable()
			{
				public final void run()
				{
					Audio391193.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					String name;
					String trackInfoShoutcastText = "";

					// The empty result is compared by identity; it means no metadata, and the
					// dialog then shows only the item title and description.
					if (info != null && info != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						String streamTitle = info.getSongTitle();
						if (streamTitle.length() > 0)
						{
							// With a stream title the dialog title is the item title, a blank
							// line, then the current stream title.
							name = item.title + lineSeparator;
							name += lineSeparator;
							name += streamTitle;
						}
						else
						{
							name = item.title;
						}

						trackInfoShoutcastText += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcastText += lineSeparator;
						trackInfoShoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcastText += lineSeparator;
						trackInfoShoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcastText += lineSeparator;
						trackInfoShoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcastText += lineSeparator;
						trackInfoShoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						name = item.title;
					}

					Audio391193.this.trackInfoTitle = name;
					Audio391193.this.trackInfoShoutcast = trackInfoShoutcastText;
					// This path only fills title, stream details and description; artist, album
					// and year are emptied so onPrepareDialog hides their sections.
					Audio391193.this.trackInfoArtist = "";
					Audio391193.this.trackInfoAlbum = "";
					Audio391193.this.trackInfoYear = "";
					Audio391193.this.trackInfoDescription = item.description;
					Audio391193.this.trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					Audio391193.this.showingTrackInfo = true;
					Audio391193.this.showDialog(DIALOG_TRACK_INFO);

					Audio391193.this.isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sets a track as a system sound once storage write permission is available. The pending
	 * fields are recorded first so onRequestPermissionsResult, or a later OK in the rationale
	 * dialog, knows which sound type and track to use.
	 */
	private void setSoundWithStoragePermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Check for permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			// Request code 1, 2 or 3 selects ringtone, notification or alarm; ringtoneType is
			// passed on as the track index.
			switch (requestCode)
			{
				case 1:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Granted permission finishes the request at once, so the pending state is cleared
			// here.
			pendingReset();

			return;
		}

		// Permission is not granted; show an explanation first if needed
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
							// Uses pendingRequestCode, not the parameter, so the result arrives in
							// onRequestPermissionsResult under the same code that selects the
							// sound type there.
							ActivityCompat.requestPermissions(Audio391193.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingReset();
							break;

						default:
							pendingReset();
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingReset();
				}
			});

			return;
		}

		// No permission -- first time so no explanation needed
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
	}

	/**
	 * -1 is the "nothing pending" value that onActivityResult checks before resuming a request.
	 */
	private void pendingReset()
	{
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// Asks the playlist manager service to load the saved JSON playlist if it is younger than
		// maxAgeMilliSecs. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
		// latter makes PlaylistManagerReceiver expand the playlist from resources instead.
		Intent intent = new Intent("com.MiviVan.Audio391193.PlaylistManager.action.LOAD", null, Audio391193.this, Audio391193_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391193_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int background;
			// Any mode other than SHUFFLE takes the sequential branch, since default falls into
			// it; SHUFFLE keeps the current drawable and only changes the tint to the primary
			// color.
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					background = secondaryColor;
					break;

				case SHUFFLE:
					background = primaryColor;
					break;
			}

			shuffleButton.setColorFilter(background, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity playlist, then to the service's playlist, updates the icon,
	 * persists the mode, and toasts the message. Menu callers pass a null message to change the
	 * mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// be sure the playlist in the service is updated;
		// if it is different then shuffle it
		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is reshuffled only when its order differs from ours or we
				// have none, so a service playlist already in our order, such as the same instance
				// shuffled just above, is not shuffled a second time.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_PREFS_KEY, shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after this reads the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;

			// Final tint: secondary color when repeat is off, primary color for single-track and
			// all-tracks repeat; single-track repeat also swaps in the repeat-one drawable.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					color = primaryColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through setRepeatMode rather than through the
	 * service's playlist, then to the activity playlist, the icon and preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_PREFS_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener confirmClickListener,
								   DialogInterface.OnCancelListener confirmCancelListener)
	{
		// The same click listener serves OK and Cancel and tells them apart by the which argument;
		// the cancel listener covers dismissal without a button, such as Back.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		/* Set the message, click listeners,
		 * and show the alert dialog */
		android.support.v7.app.AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmClickListener)
				.setNegativeButton(android.R.string.cancel, confirmClickListener)
				.setOnCancelListener(confirmCancelListener)
				.create();

		dialog.show();
	}

	private void updatePlayPauseButtons(boolean alternate)
	{
		// Exactly one of play and pause is visible. Pause shows only when the caller asks for it
		// and this screen's playlist is the one loaded in the service.
		boolean showPause = alternate && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFile(String path)
	{
		// False when the cache service is not bound or the path is null or empty; otherwise the
		// cache service maps the stored file name to a path and the file must exist.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isNewFailedUrl(String url)
	{
		// A null URL counts as not new, so callers skip fetching for items without a uri.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * On API 23 and later, changing system sounds needs the write-settings permission, which can
	 * only be granted from the system settings screen. After confirmation this opens that screen
	 * with request code 50; onActivityResult then continues with the storage permission step using
	 * the pending fields stored here.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Show dialog before redirecting user to Settings screen
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						// Open Settings for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MiviVan"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingReset();
						break;

					default:
						pendingReset();
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingReset();
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. If
	 * the service holds a playlist that neither matches ours nor equals the new one, the method
	 * returns and the service keeps its own playlist.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.prepare();

			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// Carry the playing track over into the new playlist
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The playback state is copied so rows drawn from the new playlist show the same
			// playing or paused state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored, so callers can pass an optional message straight
		// through.
		if (message == null || message.length() <= 0)
		{
			return;
		}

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

	/**
	 * themeColor -1 means take the primary color from the toolbar theme; if that theme attribute
	 * resolves to 0, primaryColor keeps its previous value. Play, pause, previous, next, title and
	 * time text use the primary color, while shuffle and repeat indicators use the secondary one.
	 */
	private void applyThemeColors(int themeColor)
	{
		// Set colors from theme
		if (themeColor == -1)
		{
			int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeToolbar != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeToolbar));
				primaryColor = themeColor;
			}
		}
		else
		{
			primaryColor = themeColor;
		}

		// Secondary defaults to primary and is replaced only when a toolbar theme resolves.
		secondaryColor = primaryColor;

		// Secondary color is used for icons that need to be visible but in the background.
		int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeToolbar != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeToolbar), primaryColor);
		}

		// Set colors into display
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	//region Show name of ringtone type

	private String getSoundTypeName(int type)
	{
		int typeNameId;

		switch (type)
		{
			default:
				// Only the three RingtoneManager types handled below are valid; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
		}

		return getString(typeNameId);
	}

	//endregion

	//region Set ringtone, notification sound, or alarm sound for file

	private void setTrackAsSound(int itemIndex, int type)
	{
		// The file has to be copied to external storage
		// so check for that at start
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and a
		// phone for ringtones. Each failure shows a long toast and nothing is set.
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected audio item
		AudioItem item = null;

		if (playlist.isValidIndex(itemIndex))
		{
			item = playlist.getItem(itemIndex);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else if (item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The actual copying and registration happen in SetRingtoneService; it receives the
			// item, the playlist's asset folder and the sound type.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	//endregion

	//region Playlist handling

	private void refreshTrackList()
	{
		// Creates the adapter on first use and afterwards only swaps the playlist into it, then
		// restores the saved scroll position. Any pending auto-play request is acted on here when
		// both playlist and service exist.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio391193);
			recyclerView.setAdapter(adapter);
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

		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

			// A requested track starts only if the service is stopped, or paused on a different
			// playlist; a pause on this same playlist is left alone so the user's position is not
			// lost. The request is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayFirst)
			{
				return;
			}

			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
			{
				playTrack(0);
			}
		}

		autoPlayFirst = false;
	}

	/**
	 * Selects the track in our playlist, looks it up through the adapter, and does nothing further
	 * when the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				// Starting the service with the play intent, not only binding, keeps it running
				// after this activity unbinds in onStop.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);

				startService(intent);

				// Dropping the cached title view makes the next refreshPlaybackUi reload the title
				// from the service.
				trackTitleView = null;

				if (!serviceBound)
				{
					bindingStarted = true;
					// The flag value 1 is Context.BIND_AUTO_CREATE, so binding creates the service
					// if needed.
					bindService(intent, audioConnection, 1);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	//endregion

	//region Permission check helpers

	private boolean canWriteSystemSettings()
	{
		// Before API 23 there is no runtime write-settings permission, so it is treated as
		// granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	//endregion

	//region Service binding helpers

	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds a playlist equal to ours, whether it is playing, paused
		// or stopped; receivers and controls use it to ignore another screen's playback.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	//endregion

	//region Device checks

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
		// one.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//endregion

	//region Refresh / progress helpers

	private void startRefreshProgress()
	{
		// Progress is shown by expanding the refresh item's action view. Before the menu exists
		// the request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	//endregion

	//region Playback time-related helpers

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up each time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		// When the service is gone or holds another playlist, everything is reset to the idle look
		// and rows are redrawn so no row shows as playing.
		if (audioService == null || isPlaylistPlaying() == false)
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			// redraw track row to show nothing is playing
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The service's title is used only if no title view is cached or the current status is
			// empty or the no-track placeholder, so a title set by a broadcast is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getTrackTitle());
			}

			int position = audioService.getPosition();
			String time;
			if (position != -1)
			{
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				time = "0:00";
			}

			setCurrentTime(time);

			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			// Starts the once-a-second updater only while playing; progressUpdater stops reposting
			// by itself afterwards.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// User drags seek the service only when it holds our playlist, but the time label
				// follows the thumb either way.
				if (fromUser && Audio391193.this.audioService != null)
				{
					if (isPlaylistPlaying())
					{
						Audio391193.this.audioService.seekTo(progress);
					}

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
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when no view is found, so it is still saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	//endregion

	//region Playlist expansion, loading, list refresh, saving

	private void savePlaylist()
	{
		// save the playlist as a serialized json file
		Intent intent = new Intent("com.MiviVan.Audio391193.PlaylistManager.action.SAVE", null, Audio391193.this, Audio391193_PlaylistManager.class);
		// The playlist goes to the manager through its static setLoadedPlaylist slot, not as an
		// intent extra, and must be set before the SAVE action starts.
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391193_playlist.json");
		Audio391193_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the track resource arrays. An empty shell with the key, origin,
	 * saved modes and this class name as id is placed in the manager's static slot, the intent
	 * carries the resource ids, and SAVE_AFTER_EXPANDING asks the manager to save the result. The
	 * refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.MiviVan.Audio391193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio391193_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio391193/playlist_17";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist p = builder.build();
		Audio391193_PlaylistManager.setLoadedPlaylist(p);

		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391193_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391193_track_titles);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio391193_track_descriptions);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391193_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391193_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// show the progress icon
		startRefreshProgress();
	}

	//endregion

	//region Shuffle / repeat helpers

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference wins. Because getSavedRepeatMode returns OFF whenever a preferences
		// object exists, the playlist and service fallbacks are only reached when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same precedence as getRepeatMode: saved preference, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private SharedPreferences getAppPreferences()
	{
		Context context = this;
		// Mode 0 is MODE_PRIVATE. This named file is separate from the per-activity file that
		// getPreferences returns, which holds the list position.
		return context.getSharedPreferences(PREFS_NAME_KEY, 0);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getAppPreferences();

		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_PREFS_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getAppPreferences();

		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	//endregion

	//region Scrolling / navigation helpers

	private void restoreListPosition()
	{
		// Defaults to the top of the list when no position was saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Falls back to 0 when no row is completely visible, for example in an empty list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Alongside the scroll position, the playlist's playback state name and
						// current index are written to the same per-activity preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void stopTimeBlink()
	{
		if (blinker == null || currentTimeView == null)
		{
			return;
		}

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	//endregion

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
		{
			return;
		}

		if (playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService() == true)
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//region Activity lifecycle overrides

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio391193_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettingsThenSet. If write access is now granted and a
		// request is pending, the flow continues with the storage permission step using the stored
		// values; otherwise the pending state is cleared.
		if (requestCode == 50)
		{
			// Handle results from Write Settings permission activity
			if (canWriteSystemSettings())
			{
				// Permission was granted by user.
				// Reinitialize callback using restored state values
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setSoundWithStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				// Permission was denied by user. Do nothing at this time
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play hands our playlist to the service and starts the current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on our playlist, previous and next go to the service; otherwise
			// only the local selection moves and rows are redrawn, without starting playback.
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items without a row position are not ours and go to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					// The item is stored before showDialog because preparing the progress dialog
					// reads it to start the fetch.
					trackInfoItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Where write-settings access is missing, it is requested first and the
					// storage permission step follows from onActivityResult.
					if (canWriteSystemSettings())
					{
						setSoundWithStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSystemSettings())
					{
						setSoundWithStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSystemSettings())
					{
						setSoundWithStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							String sharedText = buildTrackDescription(selected);
							if (sharedText.length() == 0)
							{
								sharedText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download and play when done
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLive())
					{
						// Download then play: the play intent is wrapped in a PendingIntent that
						// the cache service fires after the download. Distinct request codes from
						// IdGenerator keep this PendingIntent and the nested playlist-load one
						// separate instead of being matched to an earlier one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;

						Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX", Audio391193_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.MiviVan.extra.TITLE", title);
						}

						// The nested load intent lets the play request reload this screen's saved
						// playlist file.
						Intent loadIntent = Audio391193_PlaylistManager.createLoadIntent(this, "Audio391193_playlist.json");
						playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// With the cache service bound it is called directly; otherwise the
							// download is requested by starting the service with an intent
							// carrying the same uri and autoplay intent.
							if (cacheService != null)
							{
								cacheService.downloadAudio(selected.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download only
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLive())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.requestDownload(selected.uri);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind to the start of the track
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// For the current track the service seeks to 0 and the cache entry's stored
					// value for that uri is reset to 0; for other tracks only the cache value is
					// reset, which needs a bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemValue(playlist.getUri(itemId), 0);
						}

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
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCachedFile(selected.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for all three receivers registered in onStart and removed in
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(Audio391193.this);

		setToolbarTitle(R.string.Audio391193_activity_title);

		// add music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeHelper.getThemeColor(this);
		}

		boolean restoringTrackInfo;

		// Restore values from activity restart
		if (savedInstanceState != null)
		{
			// Restores the dialog and progress state saved in onSaveInstanceState. A saved pending
			// item also counts as restoring track info, which shortens the playlist load below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false); // NON-NLS
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html"); // NON-NLS

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // NON-NLS
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); // NON-NLS
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); // NON-NLS
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); // NON-NLS
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); // NON-NLS
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); // NON-NLS
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); // NON-NLS
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); // NON-NLS

			statusText = savedInstanceState.getString("StatusText"); // NON-NLS
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); // NON-NLS
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); // NON-NLS
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); // NON-NLS
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation after rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // NON-NLS
			intent.getBooleanExtra("fromNotification", false); // NON-NLS
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built from resources and shown at once. 86400000 ms is 24 hours; while
		// track info is being restored the age passed is 0 instead.
		if (!Audio391193_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio391193_track_types, R.array.Audio391193_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio391193/playlist_17";
				builder = builder.fromResources(this, R.array.Audio391193_track_files, R.array.Audio391193_track_titles, R.array.Audio391193_track_descriptions, R.array.Audio391193_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshTrackList();
			}
		}
		else
		{
			// Check whether the playlist needs a refresh action
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio391193_track_types, R.array.Audio391193_track_files);
				needRefreshAction = playlistExpandable;
			}

			// show progress once the options menu has been initialized
			if (Audio391193_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Allow setting stream volumes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get current screen orientation if available
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the color from the toolbar theme; onToolbarSwatchReady
		// may later call it again with a swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// A new view is inflated each time the dialog is created, and trackInfoView is
				// pointed at it so onPrepareDialog and onSaveInstanceState use the live one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Audio391193.this.showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio391193.this.showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the fetch and removes the dialog, so the next showDialog
				// creates a new one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;

							Audio391193.this.trackInfoItem = null;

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

		// Share is either pinned to the toolbar with its icon or removed from the menu.
		if (shareOptionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is replayed here now that refreshItem is
		// set.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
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
		// Cancelling with interruption stops the background fetch once the activity is gone; the
		// service reference is also dropped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				String sharedText = "";
				// Share text prefers the service's playing title plus its URL, then the
				// description of the playlist's current item, then the listening_to string with
				// the theme display name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUrl())
					{
						if (sharedText.length() > 0)
						{
							sharedText += " ";
						}

						sharedText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					sharedText = buildTrackDescription(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
				{
					sharedText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);

				startActivity(intent);

				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			////////////////////////////////////////////////////////////////////////////////////////////
			// Stop
			////////////////////////////////////////////////////////////////////////////////////////////

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			////////////////////////////////////////////////////////////////////////////////////////////
			// Shuffle
			////////////////////////////////////////////////////////////////////////////////////////////

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			////////////////////////////////////////////////////////////////////////////////////////////
			// Repeat
			////////////////////////////////////////////////////////////////////////////////////////////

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

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if(handled)
		{
			return handled;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause so refreshTrackList can restore it later.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each section's heading, divider and text are shown together when the stored string
			// is non-empty and hidden together otherwise. A missing title shows the
			// track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				String text;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text = trackInfoTitle;
					}
					else
					{
						text = getString(R.string.track_has_no_title);
					}

					textView.setText(text);
				}

				View headerView;
				View dividerView;

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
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

					if (dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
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

					if (dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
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

					if (dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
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

					if (dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the refilled text has been laid
							// out; scrolling earlier could be limited by the old content height.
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

					if (dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// Live streams skip the network query when their URL last failed and show the
					// dialog at once with empty metadata.
					if (isNewFailedUrl(item.uri))
					{
						trackInfoItem = item;
						final AudioItem trackItem = item;

						StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener()
						{
							@Override
							public final void onLoaded(StreamMetadata data)
							{
								StreamMetadata metadata = (StreamMetadata) data;
								// An empty result marks the URL as failed. Any successful result
								// clears the mark.
								if (data == StreamMetadata.empty())
								{
									metadata = StreamMetadata.empty();

									String url = trackItem.uri;
									if (url != null)
									{
										lastFailedUrl = url;
									}
								}
								else
								{
									lastFailedUrl = null;
								}

								showTrackInfo(trackItem, metadata);
							}

							@Override
							public final void onError(String url, int code)
							{
								// onLoaded follows with StreamMetadata.empty(), which marks the URL.
							}
						};

						StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					final AudioItem trackItem = item;

					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(TrackInfo data)
						{
							// The result is posted to the handler, where the progress dialog is
							// removed and the pending state cleared before
							// Audio391193TrackInfoReadyListener receives the data.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										infoTask = null;
										trackInfoItem = null;
										new Audio391193TrackInfoReadyListener(Audio391193.this, trackItem).onTrackInfo(data);
									}
								});
							}
						}
					};

					// Asset items are opened through the asset manager, prefixed with the
					// playlist's folder when one is set. Example: folder "f" and uri "a.mp3" open
					// "f/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						String asset;

						try
						{
							asset = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
							{
								asset = folder + "/" + asset;
							}

							AssetFileDescriptor fd = getAssets().openFd(asset);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException ioException)
						{
							// A missing asset clears the pending state and removes the progress
							// dialog; no info dialog is shown.
							ioException.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Nothing is pending, such as after a restore with no saved item, so the progress
				// dialog is removed again. Posting lets the removal run after the current
				// showDialog call finishes.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// update shuffle submenu
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				// Checks the submenu entry matching the current mode, using the same precedence as
				// the shuffle and repeat indicators.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int modeId = R.id.shuffle_mode_on;

				switch (shuffleMode)
				{
					case SEQUENTIAL:
						modeId = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
						modeId = R.id.shuffle_mode_on;
						break;
				}

				MenuItem item = submenu.findItem(modeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// update repeat submenu
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int modeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem(modeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithStoragePermission; pendingRingtoneType supplies the
		// track index. The pending state is cleared afterwards for every code, including those
		// passed to the base class.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingReset();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable playlist, the manager's saved status decides: EXPANDED
		// triggers a new expansion, SAVED reloads the file with a 24-hour age limit, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus s = Audio391193_PlaylistManager.readStatus(this);
			if (s == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (s == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		// Marks that this instance is being retained; onPause clears the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a fetch is running, which onCreate uses to reopen
		// the progress dialog.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, since only the view knows where the
		// user scrolled.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound only once per start; the audio binding carries a START action
		// with player type 0.
		if (serviceBound == false && bindingStarted == false)
		{
			bindingStarted = true;

			Intent intent = new Intent("com.MiviVan.audio.action.START", null, Audio391193.this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, 1);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
		}

		// Register for audio service broadcast messages
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.MiviVan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio391193.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register for ring tones broadcast messages
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio391193.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.MiviVan.Audio391193.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio391193.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// update statuses
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// would write the file itself.
		if (playlistExpandable && !Audio391193_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind services
		if (serviceBound == true || bindingStarted == true)
		{
			unbindService(audioConnection);
			unbindService(cacheConnection);

			serviceBound = false;
			bindingStarted = false;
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

		// Unregister playlist manager receiver
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared views are looked up again on the next refresh, which also makes
		// refreshPlaybackUi take the title from the service.
		trackTitleView = null;

		seekBar = null;

		// Collapses the refresh action view while the screen is not visible.
		stopRefreshProgress();
	}

	//endregion

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor)
	{
		// -1 means no swatch color; the controls bar then keeps its background. The title color is
		// then used for the control tints.
		if (primaryColor != -1)
		{
			swatchColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(titleColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.MiviVan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//region Playlist manager broadcast receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it tells whether the service
				// had no playlist or held our previous one, in which case it receives the new one
				// too.
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Audio391193.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio391193.this.getShuffleMode();

				Playlist loadedPlaylist = Audio391193_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist takes the stored shuffle and repeat modes, is applied to
					// the service, shown, and saved back to the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A service paused on this playlist gets the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (Audio391193.this.blinker != null)
						{
							Audio391193.this.blinker.start();
						}
					}
				}
			}
			else if ("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded playlist, except that no save is started here,
				// since the expansion request asked the manager to save, and the refresh progress
				// is stopped.
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Audio391193.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio391193.this.getShuffleMode();

				Playlist loadedPlaylist = Audio391193_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				Audio391193.this.stopRefreshProgress();
			}
			else if (!"com.MiviVan.Audio391193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.MiviVan.Audio391193.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// stopping the refresh progress. valueOf throws if the name matches no constant.
				String extra = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

					switch (status)
					{
						case ERROR_EXPANDING:
							Audio391193.this.stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//endregion

	//region Audio cache service events/handler

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//endregion

	//region Audio service events/handler

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// screen's playback does not change these controls.
			if (Audio391193.this.isPlaylistPlaying() == false)
			{
				// not our playlist
				return;
			}

			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state)
				{
					case Preparing:
						if (Audio391193.this.audioService != null)
						{
							setTrackTitle(Audio391193.this.audioService.getTrackTitle());
						}

						// Preparing shows the pause button and resets the time display before any
						// position is known.
						updatePlayPauseButtons(true);

						Audio391193.this.stopTimeBlink();

						if (Audio391193.this.seekBar != null)
						{
							Audio391193.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if (Audio391193.this.seekBar == null)
						{
							Audio391193.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Audio391193.this.seekBar != null)
						{
							Audio391193.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						Audio391193.this.stopTimeBlink();

						// On stop a real title is blanked, while the no-track placeholder is left
						// as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							String title = "";
							setTrackTitle(title);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (Audio391193.this.blinker != null)
						{
							// A pause starts the time blink, which Playing, Preparing and Stopped
							// stop again.
							Audio391193.this.blinker.start();
						}
						break;

					case Playing:
						// Playing refreshes the whole UI, which also restarts the progress
						// updater.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						Audio391193.this.stopTimeBlink();
						break;

					default:
						break;
				}

				// redraw track row to show new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio391193.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
					Audio391193.this.seekBar.setProgress(seekPosition);

					String localTime = TimeFormatter.format(seekPosition);
					setCurrentTime(localTime);
				}
			}
			else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; while stopped, a text arriving
				// over a real title blanks it instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.MiviVan.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title text.
				String errorDescription = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");

				if (errorDescription != null)
				{
					setTrackTitle(errorDescription);
				}
			}
		}
	}

	//endregion

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles the cache service's entries with files on disk and with the service's
		 * playback state for every playlist item, off the UI thread. The activity field supplies
		 * the playlist and services, and the returned Boolean tells onPostExecute whether to
		 * redraw.
		 */
		Audio391193 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean cacheSyncChanged = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Caching turned off counts the same as a missing file for pinned and downloaded
				// entries.
				boolean isEnabled = CachePreferences.isCacheEnabled();
				boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Only the playing item of this playlist is matched against the service state
					AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int index = 0;  index < trackCount && !isCancelled();  index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(playingItem);

						if (activity.cacheService.containsItem(url))
						{
							CacheItem storedCacheItem = activity.cacheService.getItem(url);

							// A pinned entry loses its pin when caching is disabled or its file is
							// gone.
							if (storedCacheItem.pinned)
							{
								// Check if file is missing
								boolean keepItem = isEnabled && activity.isCachedFile(storedCacheItem.fileName);
								if (!keepItem)
								{
									activity.cacheService.setItemFlag(url, false);
									cacheSyncChanged = true;
								}
							}
							else if (storedCacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// check if file is missing
								boolean keepItem = isEnabled && activity.isCachedFile(storedCacheItem.fileName);

								if (keepItem)
								{
									activity.cacheService.setItemFlag(url, true);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								cacheSyncChanged = true;
							}

							CacheItem.CacheState cacheState = storedCacheItem.state;

							// Queued entries start downloading only when auto-download is on and
							// the item is downloadable and not live.
							if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.cacheService.requestDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !isCurrentItem))
							{
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								cacheSyncChanged = true;
							}
						}

						// The current item's state is taken from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isSamePlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								// set state from service
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}

								cacheSyncChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								cacheSyncChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; entries that need no
					// change are skipped with continue, so cacheSyncChanged is set only after a
					// flag or state has been written.
					int trackCount = activity.playlist.size();

					for (int index = 0;  index < trackCount && !isCancelled();  index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;

						if (activity.cacheService.containsItem(url))
						{
							CacheItem storedCacheItem = activity.cacheService.getItem(url);

							if (storedCacheItem.pinned)
							{
								if (isEnabled && activity.isCachedFile(storedCacheItem.fileName))
								{
									continue;
								}

								activity.cacheService.setItemFlag(url, false);
							}
							else
							{
								if (storedCacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (isEnabled && activity.isCachedFile(storedCacheItem.fileName))
								{
									activity.cacheService.setItemFlag(url, true);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							cacheSyncChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return cacheSyncChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// if we were cancelled, no result was set
			Boolean syncChanged = (Boolean) result;
			// Nothing is redrawn when the task was cancelled or nothing changed.
			if (!isCancelled() && syncChanged && activity.recyclerView != null)
			{
				// refresh the current tracks list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
