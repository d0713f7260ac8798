/*
 * Runs one audio playlist screen: it builds the playlist from resource arrays or has a playlist
 * manager service load or expand it, lists the tracks in a RecyclerView, and drives playback
 * through a bound audio service and downloads through a bound cache service. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service calls and broadcasts reach the screen only between those two callbacks. Playlists
 * produced by the manager arrive through PlaylistManagerReceiver, which swaps them in, reconciles
 * them with the service's copy and refreshes the list. Playback changes arrive through
 * AudioServiceReceiver and a one-second progress poll. Shuffle and repeat modes persist in
 * SharedPreferences, and ringtone requests pass through write-settings and storage permission
 * steps that remember a request code and track index in between.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener of the playlist adapter, so taps on the controls arrive in onClick and taps and long
 * presses on rows arrive in onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio391194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The activity's own playlist; null until it is built from resources or delivered by the
	 * playlist manager. onServiceConnected may replace it with the service's instance when both
	 * describe the same playlist, so the two then share one object.
	 */
	private Playlist playlist;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar as an action; when false it is removed
	 * from the options menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Remembers the request code while a permission dialog or the system write-settings screen is
	 * open; -1 means nothing is pending. Each path that finishes or abandons the request resets it
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the track chosen in the context menu, not
	 * a RingtoneManager type; the type is derived later from pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Cached views. progressSeekBar and trackTitleView are cleared in onStop so that the next
	 * lookup finds the current views.
	 */
	private SeekBar progressSeekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the spinner. It is kept across recreation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager instead of being built directly.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Null when there is no refresh action or the options menu has not been created yet, in which
	 * case startRefreshProgress only records a pending request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Tint of the play, pause, prev and next buttons, the title and the times, and of shuffle or
	 * repeat indicators when a mode is on; applyTheme overwrites the initial value.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint of the shuffle and repeat indicators when their mode is off; applyTheme derives it from
	 * the toolbar theme with accentColor as the fallback.
	 */
	private int dimColor = 0xdfffffff;
	/**
	 * serviceBound is set on connection; bindPending is set once binding starts. Together they
	 * stop onStart from binding twice, and both are cleared only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Shuffle and repeat modes go to this named preferences file, while the list scroll position
	 * uses the activity's private getPreferences file.
	 */
	private final static String PREF_NAME = "com.MiviVan.AudioActivity";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_LIST_INDEX = "listIndex";
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Built during field initialisation on the thread that creates the activity. Background
	 * callbacks use it to run dialog work through showTrackInfo and removeDialog.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 means not yet resolved; onCreate then fills it from the theme.
	 */
	int appColor = -1;
	/**
	 * Copies the service position onto the seek bar and the current-time label. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					final int MS_PER_S = 1000;
					int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposting from inside run gives a one-second loop that ends by itself once
					// the service stops reporting playing; updatePlayerUi starts it again.
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, MS_PER_S);
					}
				}
			}
		}
	};
	/**
	 * Connection for the audio service. On connect it takes the service from the binder, refreshes
	 * the controls, reconciles playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before the playlist reconciliation below, so they first
			// show whatever the service already reports.
			updatePlayerUi();

			// A paused service that is on this playlist makes the current-time label blink.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// if service is playing something different from what is stored set it
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// When the service already holds an equal, non-empty playlist, the activity
					// adopts the service's instance so the index and state the service keeps show
					// in the list. startPosition 0 and autoStart false keep the adoption from
					// starting playback. A different non-empty service playlist is left alone.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						// update adapter
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// A service without a playlist, or with an empty one, receives the activity's
					// playlist without auto-starting it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// An index from the launching intent takes precedence over autoPlayFirst. Both are
				// reset after use, so a later reconnect does not play the track again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Connection for the cache service. It selects the shared "audio_cache.dat" file before
	 * passing this activity's own cache file name to mergeAndDelete, so that call runs against the
	 * file just selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio391194_cache.dat");
		}

		// Losing the cache service also drops cacheListener.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop; null means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTask cacheTask;
	/**
	 * Contents of the track info dialog (id 2), filled by showTrackInfo and saved and restored
	 * across recreation. An empty or null string hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	String trackInfoYear;
	/**
	 * The item whose info is being fetched; non-null means a fetch is under way. It is saved so a
	 * recreated activity can redo the fetch when the progress dialog is prepared again.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info lookup failed with code -3 or -1. isNewHtml returns
	 * false for it, and the dialog is then shown with empty metadata instead of a new lookup.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	/**
	 * True while the info dialog is open; onPrepareDialog fills the dialog only when this is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
	 * state applied on the next tick.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. It is consumed by onServiceConnected or updateTrackList.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	private CacheLoadTask cacheListener;


	/**
	 * Builds the screen: it inflates the playback controls, wires the buttons and list, restores
	 * saved state, then either builds the playlist from resources or asks the playlist manager for
	 * it. Services are not bound here; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every receiver of this activity registers through this local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		
		setToolbarTitle(R.string.Audio391194_activity_title);

		// setup controls on top of content
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// With the inflated id set to View.NO_ID, the inflated controls keep the id from their own
		// layout. If inflation returns null, the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// A button is looked up only when it is not cached yet; a button missing from the layout
		// is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Setting a fixed size tells the RecyclerView that adapter changes do not resize the list
		// itself.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// The theme colour is resolved once; -1 marks it as not resolved.
		if (appColor == -1) {
			appColor = ThemeHelper.getThemeColor(this);
		}

		boolean showTrackInfo = false;
		// Restores state saved by onSaveInstanceState. The keys must match the ones written there,
		// including "LastBad7Html".
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved, non-null trackInfoItem means a fetch was still running, so the info flow
			// counts as active.
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once so the title does not go blank until the
			// service reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The intent extra is read only on a fresh start, so a recreated activity does not
		// auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// saved JSON file, and any other playlist is built synchronously from the resource arrays
		// and shown at once.
		if (!Audio391194_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio391194_track_types, R.array.Audio391194_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms (24 hours) normally, and 0 when the info dialog
				// was showing or a fetch was running.
				long maxAgeMs = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
				loadPlaylistFile(maxAgeMs);
			} else {
				// create playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key, origin and id match the ones used in expandPlaylist, so both ways of
				// building the playlist describe the same playlist.
				builder.key = "Audio391194/playlist_20";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio391194_track_files, R.array.Audio391194_track_titles, R.array.Audio391194_track_descriptions, R.array.Audio391194_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateTrackList();
			}
		} else {
			// A load is already running, and its broadcast will deliver the playlist. The flags
			// are computed only on a fresh start because saved state already restored them; a
			// running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio391194_track_types, R.array.Audio391194_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio391194_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// audio will play via its own channel, separate from UI effects
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into the layout slot.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// The display can be null, in which case lastRotation stays -1.
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyTheme take the colour from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Supplies the layout the base activity inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the content ad into the same layout slot when the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
	 * fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					// Closing the dialog with OK or cancelling it clears showingTrackInfo, so it
					// is not shown again after recreation.
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			// The message is indeterminate because no progress is reported.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String title = getString(R.string.getting_track_info);
			progressDialog.setMessage(title);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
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
	 * For dialog 2 it copies the stored track info into the view; for dialog 3 it starts the fetch
	 * whose callbacks later open dialog 2 through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Returns early when the dialog is no longer meant to be open or its view is gone.
		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}

			// A missing or empty title is replaced by the "no title" text, while the other
			// sections below are hidden, with heading, line and text alike, when their string is
			// null or empty.
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// restore the saved scroll position once the dialog is laid out
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {

							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY); 
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A new fetch starts each time the progress dialog is prepared, using the item stored
			// by the context menu or restored from saved state.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A live stream whose URL is the last failed one skips the network lookup and
					// shows the dialog with empty metadata.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
			
							public void onLoaded(StreamMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							public void onError(String url, int code) {
								// Only codes -3 and -1 record the URL in lastBadHtml.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						// The task is stored so that cancelling the dialog or destroying the
						// activity can cancel it.
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {	// not live stream
					trackInfoItem = audioItem;
					// For non-live items, the listener clears the fetch state before handing the
					// result to the ready listener.
					TrackInfoListener listener = new TrackInfoListener() {
		
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							new Audio391194TrackInfoReadyListener(Audio391194.this, audioItem).onTrackInfo(info);
						}
					};
					// An asset is read through a file descriptor. Its path gets the playlist
					// folder as a prefix when one is set; for example folder "music" and uri
					// "a.mp3" give "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							// resolve asset path
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioex) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog is shown with empty metadata, posted through the handler.
							ioex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
	
									public void run() {
										showTrackInfo(audioItem, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						// Non-asset, non-live items are looked up by URI.
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else if (mainHandler != null) {
				// Without an item there is nothing to fetch. The progress dialog is removed
				// through a posted task, which runs after onPrepareDialog returns.
				mainHandler.post(new Runnable() {

					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
	 * for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// If a refresh spinner was requested before the menu existed, it is started here now that
		// refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleId;
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// OFF is the fallback, so a mode without its own entry checks "off".
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When an expandable playlist returns to the foreground, the expansion continues if the
	 * manager reports EXPANDED, and a SAVED playlist older than 24 hours (86,400,000 ms) is
	 * reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio391194_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// continue to expand
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// reload playlist if stale
				final long MAX_AGE_MS = 86400000L;
				this.loadPlaylistFile(MAX_AGE_MS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Tints the playback controls' background with the toolbar colour unless it is -1, then
	 * retints the controls with titleColor, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request is pending, it moves on to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the permission request code to a RingtoneManager type and applies it to the stored
	 * track index when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared in every case, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Saves the info dialog and fetch state, the refresh flags and the status text so onCreate can
	 * restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once per start/stop cycle, registers the receivers that
	 * are not registered yet, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound in the same step, so onStop unbinds both under the same
		// condition.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// receive broadcasts
		if (audioServiceReceiver == null) {
			// Broadcasts from the audio service about state, title text, position, track and
			// errors.
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.MiviVan.Audio391194.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the connection callback, using whatever audioService reference the activity
		// holds at this point.
		updatePlayerUi();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list scroll position, the playlist's playback state and its current index.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Saves the playlist, stops background work, unbinds the services and unregisters the
	 * receivers; onStart undoes each of these.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save request is skipped while the manager is already saving.
		if (playlistIsExpandable && !Audio391194_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Both connections are unbound together, matching the paired bindService calls in onStart
		// and the flags set there.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Receivers are set to null after unregistering so onStart registers new ones.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookup finds the current layout.
		trackTitleView = null;
		progressSeekBar = null;

		stopRefreshProgress();
	}
	
	/**
	 * Marks that the activity is being recreated with retained state.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;


		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The possible parent activities are listed in a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentActivityNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentActivityNamesArray;
	}

	/**
	 * Handles the playback control buttons. Button taps are turned into service intents, or into
	 * local playlist moves when the service is on another playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service and starts the play action at
				// the playlist's current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// With the service on this playlist, prev and next go to the service; otherwise only
			// the local current index moves and the rows are redrawn, with no playback.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (getRepeatMode()) {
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

	/**
	 * Runs the action picked from a row's context menu. The group id selects the action and the
	 * item id carries the track index set in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		// An item id of -1 is not a track row, so it goes to the base class.
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			int group = item.getGroupId();
			switch (group) {
			// Groups 1 to 3 reuse the permission request codes 1 to 3. If system settings can't be
			// written yet, the write-settings request comes first and the storage step follows in
			// onActivityResult.
			case 1:	// ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case 2:	// notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case 3: {	// alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					}
				}
				} break;
			// Shares a text description of the chosen track; without a playlist or item only a
			// toast is shown.
			case 4: {	// share
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				} break;
			// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// fetch.
			case 6:	// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a downloadable, non-live track and plays it afterwards. The play intent is
			// wrapped in a PendingIntent and handed to the cache service to fire when it is ready.
			case 11: {	// cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Separate request codes from IdGenerator keep the play and load
							// PendingIntents from matching each other or earlier ones, because
							// PendingIntents with the same request code and an equal intent are
							// treated as the same.
							int requestId = IdGenerator.next();
							Playlist srcPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent2 = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
							playIntent2.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
							playIntent2.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
							if (srcPlaylist != null) {
								playIntent2.putExtra("com.MiviVan.extra.PLAYLIST_ID", srcPlaylist.id);
							}
							playIntent2.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX", Audio391194_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent2.putExtra("com.MiviVan.extra.TITLE", title);
							}

							// The pending load intent lets the play request reload this playlist's
							// JSON file.
							Intent loadPlaylistIntent = Audio391194_PlaylistManager.createLoadIntent(this, "Audio391194_playlist.json");
							playIntent2.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							final PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent2, 0);
							if (playIntentPending != null) {
								// send download request
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.uri, false, true, playIntentPending);
								} else {
									// Without a bound cache service, the download is requested by
									// starting the service with an intent that carries the same
									// URI and auto-play data.
									Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playIntentPending);
									startService(downloadIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;
			// Queues a download without auto-play, through the bound service or a start intent.
			case 12: {	// cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				} break;
			// Cancelling a download needs the bound cache service; otherwise nothing happens.
			case 13: {	// cancel caching
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				} break;
			// Both play groups play the chosen track.
			case 14:
			case 15: {	// play
					playTrack(index);

					getEventKey();
					getActivityTitleForAnalytics();
				} break;
			// Pause and stop affect the service only when the row is the current track of the
			// playlist the service is playing.
			case 16:	// pause
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// stop
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// The current track is sought to 0 in the service. In both branches the cache
			// service's stored value for the item is reset to 0, and the rows are redrawn only if
			// something changed.
			case 18: {	// seek to start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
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
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				} break;
			// Deletes the cached file through the bound service or a DELETE start intent.
			case 19: {	// delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
				} break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	/**
	 * Handles the toolbar and overflow items. Items this method does not mark as handled go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This item only shows the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Shuffle items change the mode but leave handled false, so the item is also passed to the
		// base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// The share text prefers the service's current title, unless it is the "no track" text,
		// followed by the item's URL. Otherwise it describes the local current item, and as a last
		// resort it names the app.
		case R.id.share: {
			String recommendation = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				String noTitle = getString(R.string.no_track);
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(noTitle)) {
					recommendation = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (recommendation.length() > 0) {
						recommendation += " ";
					}
					recommendation += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				recommendation = describeTrack(playlist.getCurrentItem());
			}
			if (recommendation.length() == 0) {
				recommendation = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appColor));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, recommendation);
			startActivity(shareIntent);
			handled = true;
			} break;
		// The scroll position is saved before the playlist is rebuilt so restoreListPosition can
		// return to it.
		case R.id.refresh:
			saveListPosition();

			expandPlaylist();

			getEventKey();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio391194_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;


	/**
	 * Builds a share text from title, artist, album, year and URL, wrapped in the "listening to"
	 * string. For example title "Song", artist "A", year "1999" and a URL give "Song (A, 1999)
	 * <url>"; with only an album it gives "Song (Album)"; with no title only the URI is used.
	 */
	private String describeTrack(AudioItem audioItem) {
		String recommendation = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// The artist, album and year details are added only to a non-empty title.
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Artist comes first, then album, then year, joined by ", " inside one pair of
				// parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				recommendation = title;

				// The URL is appended only when the item reports having one.
				if (audioItem.hasUrl()) {
					String url = audioItem.uri;
					if (recommendation.length() > 0) {
						recommendation += " ";
					}
					recommendation += url;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					recommendation = audioItem.uri;
				}
			}
		}
		// Even an empty description is wrapped, so the result is the template with an empty
		// argument.
		recommendation = getString(R.string.listening_to, recommendation);
		return recommendation;
	}

	/**
	 * Plays the tapped row; a negative index is ignored.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills a row's context menu for a valid index. The row index is used as the item id and the
	 * action as the group id, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				// Track info is offered only when the item exists.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// ringtone entries
			if (ringtoneEnabled && hasTelephony()) {
				// The ringtone entry appears only on devices that report telephony.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks external storage, the index, live status and telephony, then asks SetRingtoneService
	 * to apply the track as the given RingtoneManager type. The playlist folder is sent so the
	 * service can resolve the file.
	 */
	private void setRingtone(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot be used as a sound; the toast names the sound type.
					if (audioItem.type.isLive()) {
						String typeText = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The result comes back through the broadcasts that SetRingtoneReceiver
						// listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeText = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeText;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeText = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeText = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeText = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeText;
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved with the state and
	 * compared against the "no track" text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Last text shown as the track title; null until one is set.
	 */
	private String statusText;

	/**
	 * The time label is looked up once and cached; a missing label is skipped.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
				totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private TextView totalTimeView;

	/**
	 * Sets the local current index, then asks the service to play that index. The item is read
	 * from the adapter, so nothing plays before the adapter exists, when the index has no item, or
	 * without a service reference.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		final AudioItem currentAudioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (currentAudioItem != null) {
		    if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes updatePlayerUi replace the title with the
				// service's track title.
				trackTitleView = null;

				// If the connection has not been made yet, the play intent is also used to bind,
				// and onServiceConnected refreshes the UI.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
		    }
		}
	}

	/**
	 * Sets accentColor and dimColor and tints the controls with them. An argument of -1 takes the
	 * primary colour of the toolbar theme; if that theme can't be resolved, accentColor keeps its
	 * previous value.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// dimColor falls back to accentColor and is replaced by the theme's secondary colour when
		// the toolbar theme resolves.
		dimColor = accentColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators start dim; updateShuffleIcon and updateRepeatIcon switch them to the
		// accent colour when a mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * When true, a ready playlist starts at track 0 if the service is idle; onCreate sets it
	 * false.
	 */
	private boolean autoPlayFirst;

	/**
	 * Registered in onStart for the ringtone service's "set" and "error" broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.MiviVan.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode and optionally shows a toast. Menu callers pass null to skip the
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// one. When both are the same instance, as after onServiceConnected adopts it, it
				// is therefore not shuffled a second time.
				if (playlist == null || (!svcPlaylist.hasSameOrder(playlist))) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so getShuffleMode reads the new value right away.
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Tints the shuffle indicator with the accent colour for SHUFFLE and the dim colour for any
	 * other mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			// SHUFFLE keeps the drawable that is already set and changes only the tint.
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
	 * the mode name and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the repeat drawable and tint for the mode; the tint set on the last line is the one
	 * that remains.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(colorPrimary);
				color = accentColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Before Android M no special permission is needed, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and asks the user to allow settings changes. OK opens the system
	 * screen for this package, whose result returns to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					String AndroidSettingsUri = "package:com.MiviVan";
					manageWriteSettingsIntent.setData(Uri.parse(AndroidSettingsUri));
					startActivityForResult(manageWriteSettingsIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
	    			break;
				// Declining or cancelling drops the pending request.
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private Toast toast = null;

	/**
	 * A single Toast is created and reused, and each message replaces its text.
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
	 * Requests write access to external storage if needed and then sets the sound. The pending
	 * fields carry the request across the explanation dialog and the permission callback.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		// if the Write External Storage permission has not been granted...
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If access is missing and the platform advises an explanation, a confirm dialog asks
		// first; otherwise the permission is requested directly.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (explanationNeeded) {
				// explain first, then request the permission when the user confirms
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio391194.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
		    				break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
	
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// pendingRequestCode will be reset by onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// With access already granted, the request code picks the RingtoneManager type and the
			// sound is set at once.
			switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Codes 1 to 3 also equal the context-menu groups for ringtone, notification and alarm. Code
	 * 50 is used only for the write-settings screen.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	private static boolean isFirstLaunch = true;
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress() {
		boolean needLoad = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needLoad = false;
		}
		this.startProgressWhenReady = needLoad;
	}

	/**
	 * Collapses the refresh action view and clears any pending start request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. When no service is
	 * on this playlist, the controls are reset to idle.
	 */
	private void updatePlayerUi() {
		progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressSeekBar != null) {
			// The controls are live only when the service is playing this activity's playlist.
			if (audioService != null && isPlaylistActive()) {
				progressSeekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressSeekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped, no text is known, or
					// it shows the "no track" text, so a title already set is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
	
					String currentTime;
					// A position or duration of -1 shows as 0:00.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressSeekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						progressSeekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					String totalTime = "0:00";
					int totalTimeMillis = audioService.getDuration();
					if (totalTimeMillis != -1) {
						totalTime = TimeFormatter.format(totalTimeMillis); 
					}
					setTotalTime(totalTime);
					// Starts the one-second progress loop while playing.
					if (audioService.isPlaying()) {
						int POLL_INTERVAL_MS = 1000;
						progressSeekBar.postDelayed(progressUpdater, POLL_INTERVAL_MS);
					}
				} else {	// not has track
					progressSeekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active; the time label
				// follows the thumb either way.
				progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
						    	setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			} else {
				// Idle state: the seek bar is disabled at 0, the play button shows, both times
				// read 0:00, the title reads "no track", blinking stops and the rows are redrawn.
				progressSeekBar.setEnabled(false);
				progressSeekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the fetch state, then on the main thread removes the progress dialog, builds the info
	 * texts from the item and stream metadata, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				public void run() {
					removeDialog(3);

					String title;
					String description = "";
					// Without metadata, or with the shared empty instance, only the item title is
					// used.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						title = audioItem.title;
					} else {
						title = audioItem.title;
						String newline = System.getProperty("line.separator");
						// A song title from the stream is added after a blank line.
						if (metadata.getSongTitle().length() > 0) {
							title += newline + newline + metadata.getSongTitle();
						}
						// A nonzero online value selects the "online" text.
						int resId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						description += getString(resId) + newline;
						description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
						description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						description += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are emptied so their sections are hidden; the stream
					// details are shown in the shoutcast section.
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = description;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Hands the playlist to the manager through its static setter before starting the SAVE action,
	 * so the service finds the playlist when the intent arrives.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.MiviVan.Audio391194.PlaylistManager.action.SAVE", null, this, Audio391194_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391194_playlist.json");
		Audio391194_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to fill a new, empty playlist from the resource arrays and save the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.MiviVan.Audio391194.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio391194_PlaylistManager.class);
		// The key, origin and id match those used in onCreate so the expanded playlist counts as
		// the same playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio391194/playlist_20";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio391194_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391194_track_files);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391194_track_titles);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio391194_track_descriptions);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391194_track_types);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391194_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum accepted age; the result
	 * arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMs) {
		Intent intent = new Intent("com.MiviVan.Audio391194.PlaylistManager.action.LOAD", null, this, Audio391194_PlaylistManager.class);
		intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391194_playlist.json");
		intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Shows the current playlist in the list, restores the scroll position, and runs any pending
	 * auto-play.
	 */
	private void updateTrackList() {
		if (trackList == null) {
			return;
		}
		
		// The adapter is created once, and later calls only swap its playlist.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio391194));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play needs both a playlist and a service. It starts only when the service is
		// stopped, or paused on another playlist, so playback already running is not interrupted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isPlaylistActive = playlist.isSameAs(svcPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is consumed even when the service was busy, so it is not tried again.
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirst) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isPlaylistActive = playlist.isSameAs(svcPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
					playTrack(0);
				}
			} else {
				// No auto-play request: autoPlayFirst is left as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs considers equal to the activity's one.
	 */
	private boolean isPlaylistActive() {
		boolean isPlaylistActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isPlaylistActive;
	}

	/**
	 * Scrolls to the saved first visible row, 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt(PREF_LIST_INDEX, 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, and also the playlist's playback state and current
	 * index, in the activity's private preferences.
	 */
	private void saveListPosition() {
		if (trackLayoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);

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
	 * Returns the named preferences file that holds the mode settings.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		return settings;
	}

	/**
	 * The stored preference comes first; a missing key reads as SEQUENTIAL through the default in
	 * loadSavedShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The stored preference comes first; a missing key reads as OFF through the default in
	 * loadSavedRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences settings = getAudioPreferences();
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences settings = getAudioPreferences();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Starts the blink ticks on the current-time label.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Blinking stops only when the label exists, and the label is forced visible so it is
			// not left hidden mid-blink.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * False for null and for the URL recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String href) {
		return href != null && !href.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and the named file exists at the path it reports.
	 */
	private boolean isCacheFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shows pause when this playlist is playing in the service, otherwise play; exactly one of the
	 * two is visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean currentlyPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives the audio service's broadcasts and mirrors them in the controls, but only while the
	 * service is on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped.
			boolean isPlaylistActive = isPlaylistActive();
			if (!isPlaylistActive) {
				return;
			}

			if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
				String extraString = intent.getStringExtra("com.MiviVan.extra.STATE");
				intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(extraString)) {
				// Preparing already shows pause and resets the progress display.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped clears the title to an empty string unless it shows the "no track" text.
				case Stopped:
					if (progressSeekBar == null) {
						progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				// Playing re-syncs the controls, which also restarts the progress loop.
				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// Paused shows play and blinks the time label.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek updates are applied only while the seek bar is cached.
				if (progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// if text is null or empty show the "no track" text
				String extra = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
				// Text that arrives while the service is stopped is blanked when the title already
				// shows something other than "no track".
				if (extra != null && extra.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						extra = "";
					}
				} else {
					extra = getString(R.string.no_track);
				}
				setTrackTitle(extra);
			} else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.MiviVan.broadcast.ERROR".equals(action)) {
				// An error message is shown in the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// show it as current title
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Takes over the current index and playback state of the service's playlist and hands the playlist to the service.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service's playlist does not match the
				// activity's playlist field but is the same as newPlaylist.
				if (!svcPlaylist.matches((Object)playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = svcPlaylist.getCurrentIndex();
					// If the service's index is -1 or points at an item other than the one
					// playing, the playing item is looked up in newPlaylist, first with indexOf
					// and then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or any index outside newPlaylist, leaves newPlaylist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, even when the
				// index was not carried over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// newPlaylist is handed to the service in every case where both the service and
			// newPlaylist exist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the playlist manager's broadcasts and swaps in the loaded or expanded playlist, or
	 * falls back to expanding or stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = true;
				// Whether the service is on this playlist is checked before the swap. A service
				// whose playlist is null also counts as current, but a missing service does not.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = false;
				}
				
				// use current modes for new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read before the swap so the new playlist keeps the current
				// settings.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is handed over through the manager's static getter.
				Playlist loadedPlaylist = Audio391194_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					updateTrackList();
					updateModeIcons();
					// A freshly loaded playlist is saved again right away.
					savePlaylist();
					
					// The playlist is handed to the service again only if the service was on this
					// playlist before the swap.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file is not loaded, the playlist is expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED except that no save is requested here, because the
				// expand request already asked the manager to save.
				boolean isCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio391194_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					updateTrackList();
					updateModeIcons();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops after an expansion whether or not a playlist was delivered.
				stopRefreshProgress();
			} else if (!"com.MiviVan.Audio391194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.MiviVan.Audio391194.PlaylistManager.broadcast.ERROR".equals(action)) {
				// For error broadcasts, valueOf throws if the status names no PlaylistStatus; only
				// ERROR_EXPANDING stops the spinner.
				String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files and the player state.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio391194 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns a Boolean that tells onPostExecute whether any cache entry was changed and
			// the rows need redrawing.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Cache-enabled and auto-download settings gate the checks on file existence and
				// the queued downloads.
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean online = CachePreferences.isAutoDownloadEnabled();
				// With the audio service present, the cache entries are also reconciled with what
				// is playing.
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the service's, the comparison item is
					// AudioItem.empty(), and the isActive && isCurrent check below is false for
					// every row.
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled before each item, so cancelling in onStop stops
					// it between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry loses its flag when caching is off or its file is
								// gone. An unpinned DOWNLOADED entry is flagged if its file exists
								// and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCacheFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCacheFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state read here comes from the CacheItem fetched at the
								// start of this item, before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are requested again if they
								// are downloadable and not live. Entries marked playing or
								// streaming for a track that is not current are set to STOPPED.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED when paused, and it is left alone
							// otherwise.
							if (isActive && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the pinned and downloaded entries are
					// reconciled, with the same rules as above.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCacheFileExisting(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCacheFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task was not cancelled, something changed and the list
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One checker is shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

}
