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
 * Acts as click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener, so both taps and long presses on playlist rows land in this class with
 * the row position.
 */
public class Audio395375 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // State and preferences
    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
     * STATE_GETTING_TRACK_INFO holds pendingItem as a Parcelable, the others hold plain strings or
     * booleans.
     */
    public static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Shuffle and repeat modes are stored as enum names in the PREFS file under these keys; the
     * shuffle key's string differs from its constant name, and changing either string makes
     * previously saved modes unreadable.
     */
    public static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    public static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * These three keys go to the per-activity getPreferences file written by saveScrollPosition,
     * not to PREFS; of them only PREF_LIST_INDEX is read back, by restoreScrollPosition.
     */
    public static final String PREF_PLAYER_STATE = "playerState";
    public static final String PREF_LIST_INDEX = "listIndex";
    public static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Text of the track-info dialog, saved across recreation so onPrepareDialog can redraw the
     * dialog from fields without fetching the track again.
     */
    public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Refresh-spinner and playlist flags saved so a pending spinner and the refresh menu choice
     * survive a configuration change.
     */
    public static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    public static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Name of the SharedPreferences file returned by getPrefs; it holds the shuffle and repeat
     * modes shared by every instance of this activity.
     */
    public static final String PREFS = "com.MiviVan.AudioActivity";

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Theme & contexts
    int themeId = -1;
    /**
     * Context-menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * playlist position in the item id, and onContextItemSelected switches on the group.
     * CONTEXT_MENU_BASE_ID plus 1 to 9 are further group values handled there, so none of these
     * may collide.
     */
    private static final int CONTEXT_MENU_BASE_ID = 10;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    // Pending permission
    private int pendingPermissionCode = -1;
    /**
     * Hold the REQUEST_SET_* code and playlist position while the write-settings screen or the
     * storage permission prompt is open; -1 in either means nothing is pending, and
     * onActivityResult continues only when both are set.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Activity-result code for the write-settings screen. The REQUEST_SET_* values serve both as
     * the type argument of requestStoragePermissionAndSet and as runtime-permission request codes,
     * so onRequestPermissionsResult can tell ringtone, notification and alarm apart; they must
     * stay distinct.
     */
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Track info state
    boolean showingTrackInfo;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog; an empty or null field hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context-menu choice until the fetch
     * finishes or is cancelled, and saved in the Bundle so a recreated activity reshows the
     * progress dialog and starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Compared against a live stream's URI by isNewBadHtml; only a differing URI starts a metadata
     * fetch. Declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;

    // UI Views
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row and to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps one of the two visible and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Playlist & status
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved in the Bundle and compared against the no_track
     * string to decide whether a title may be overwritten.
     */
    private String statusText;

    // Accent & secondary colors
    private int accentColor = -536870913;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors; accentColor
     * tints the main controls and active indicators, secondaryColor tints the shuffle and repeat
     * indicators when off.
     */
    private int secondaryColor = -536870913;

    // Blink & timer
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it by background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time label between visible and invisible, making it flash while
     * this playlist is paused; stopBlink stops the ticks and forces the label visible, since a
     * tick may have left it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTimeText, so it can still be null when a
            // tick arrives.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track if playlist expand is needed
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * playlistIsExpandable says whether the playlist is managed by the PlaylistManager service
     * rather than built directly from resources.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Null until onCreateOptionsMenu runs; showRefreshProgress records startProgressWhenReady
     * instead of expanding it while it is null.
     */
    private MenuItem refreshMenuItem;

    // Feature toggles
    private boolean ringtoneEnabled = true;
    /**
     * Each toggle gates one context-menu entry and its handler in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Toast
    private Toast toast = null;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so null means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // AudioService connection
    private boolean serviceBound = false,
                    bindRequested = false;
    /**
     * Filled in by audioConnection once the binding in onStart or playTrack completes.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service instance; the null checks below allow
            // for it yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed here because until now audioService was not set and
            // updateMediaControls showed the idle state.
            updateMediaControls();

            // Start blinking if this playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Restores the paused blink after reconnecting, since the Paused broadcast that
                // normally starts it may have arrived while this activity was stopped.
                if (blinkController != null) blinkController.start();
            }

            // Allow existing playlist in service to take precedence
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist with the same identity replaces the local object,
                // so the list and the service share one current index and playback state. A
                // non-empty playlist of another identity is left in the service untouched, so
                // playback started from another screen continues.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        // Start offset zeroed and auto start turned off, as everywhere else this
                        // class hands a playlist to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // Service playlist is empty, use local playlist
                    audioService.setPlaylist(playlist);
                    // The service has no tracks, so this activity's playlist is installed without
                    // starting playback.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play if requested
                if (autoPlayIndex >= 0)
                {
                    // Plays the track from the AutoPlayTrack extra only when the service is
                    // stopped, or paused on a different playlist; paused on this same playlist, it
                    // is left for the user to resume. setupPlaylistList holds the same check, and
                    // whichever of the service connection and the playlist arrival comes second
                    // runs it, since both need playlist and audioService.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayIndex);
                    }
                    // Consumed either way, so a later reconnect does not replay the track.
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Redrawn now that the service is known; both getters prefer the saved preference
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // AudioCacheService connection
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; checked for null before each direct call, with start-service intents
     * used instead while it is unset.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is first pointed at the shared cache file, then given this activity's
            // own cache file name through mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio395375_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Clears serviceHolder along with the bound flag.
            serviceHolder = null;
        }
    };

    // Task that syncs cache states with the playlist
    private CacheSyncTask cacheTask;

    // Controls and timers
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // One step of the progress loop: reads the service position into the seek bar and
            // elapsed label, then reposts itself after 1000 ms only while playing, so the loop
            // ends on its own after a pause or stop, or once onStop has set seekBar to null.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; ProgressBar clamps -1 to 0, so the bar
                    // shows empty and the label reads 0:00.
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

                    // Checked after updating, so the last position before a pause is still shown.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Track to play automatically once the service is ready
    private int autoPlayIndex = -1;

    // Pending action when service reconnected
    private boolean playFirstOnLoad;

    private CacheLoadTask serviceHolder;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Scroll restore & rotation
    private int displayRotation = -1;
    /**
     * Vertical scroll of the track-info dialog; read from the live view in onSaveInstanceState,
     * reset to 0 for each new dialog, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Background task fetching info for pendingItem; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;

    // Toolbar + theme
    private int toolbarColor;

    // Check if currently playing playlist matches this one
    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped; false while either side is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The findViewById calls below need the layout in place after this call; this class
        // supplies it through its setContentView() override.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio395375_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub leaves the hierarchy after inflation, so the stub is found only once;
        // setInflatedId(NO_ID) keeps the id that the inflated layout root declares itself.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Init play/pause
        if(playButton == null) {

            // Fields are still null on a fresh instance, so each button is looked up once and
            // given this class as click listener.
            playButton = (ImageButton) findViewById(R.id.play);

        }

        if(playButton != null) {

            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        // Init prev/next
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

        // Init shuffle/repeat indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }


        // Set up RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler. Fixed size tells RecyclerView that adapter changes do not resize
        // the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme ID
        if (themeId == -1)
        {
            // Resolved once per instance; used for the app display name in share text.
            themeId = ThemeHelper.getThemeColor(this);
        }

        // needsInflation becomes true when a track-info dialog was open or its fetch was pending;
        // in that case the playlist load below is asked for a max age of 0 instead of one day.
        boolean needsInflation = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            needsInflation = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A restored pendingItem makes the progress dialog, when reshown, start the fetch
            // again through onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) needsInflation = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setTrackTitle also writes statusText back, keeping both in step.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; set only where this class asks for a first-track start.
        playFirstOnLoad = false;

        // Playlist setup
        if (!Audio395375_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With an expandable playlist the refresh action is offered and the list is requested
            // from the PlaylistManager service; it arrives later as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast, so playlist stays null until then.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio395375_track_types, R.array.Audio395375_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day: a normal launch accepts a saved playlist up to a day
                // old; restoring a track-info dialog passes 0.
                long maxAgeMillis = !showingTrackInfo && !needsInflation ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and bound at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio395375/playlist_29";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                   R.array.Audio395375_track_files,
                   R.array.Audio395375_track_titles,
                   R.array.Audio395375_track_descriptions,
                   R.array.Audio395375_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // expandPlaylist sets the same key and class-name id, so both ways of building
                // give playlists with matching key and id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistList();
            }
        }
        else
        {
            // The manager service is already busy, so playlist stays null and arrives by
            // broadcast; after recreation the restored flags are kept instead of being recomputed.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio395375_track_types,
                    R.array.Audio395375_track_files
                );
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expand in progress shows the spinner; it is deferred if the menu does not
            // exist yet.
            if (Audio395375_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Audio stream setup
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout may be missing from the layout; it is passed as found.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
        {
            // Rotation recorded when a default display is available.
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so applyThemeColors takes the accent from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    private SharedPreferences getPrefs()
    {
        // Private file named by PREFS, shared by all instances of this activity.
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Retrieves the current repeat mode from various sources
    private Playlist.RepeatMode getRepeatMode()
    {
        // Lookup order: saved preference, then local playlist, then service, then OFF.
        // getSavedRepeatMode falls back to OFF when the key is missing, so the later sources are
        // used only when no preferences object is returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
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

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored string that names no constant;
        // setRepeatMode stores only mode.name().
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL when the key is missing.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition()
    {
        // getPreferences is the per-activity file, separate from PREFS; a missing index scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION (-1) comes back when no row is fully visible, for example one row taller
            // than the list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if(playlist != null)
                    {
                        // Playback state and current index are stored next to the scroll index.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Handled by the PlaylistManager service; the intent carries only the file name, so the
        // playlist itself is passed through the static setter, which must run before startService.
        Intent intent = new Intent("com.MiviVan.Audio395375.PlaylistManager.action.SAVE", null, this, Audio395375_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395375_playlist.json");
        // Completion arrives as PLAYLIST_SAVED, which the receiver matches without further action.
        Audio395375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

//#region UI / Playlist
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read the saved JSON file no older than maxAgeMillis;
        // PlaylistManagerReceiver gets PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED, which
        // starts expandPlaylist.
        Intent intent = new Intent("com.MiviVan.Audio395375.PlaylistManager.action.LOAD", null, this, Audio395375_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395375_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setupPlaylistList()
    {
        // Called from onCreate and from both playlist broadcasts; without the list view there is
        // nothing to bind.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap the playlist in, keeping the existing adapter and its listeners.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter newAdapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio395375
            );
            recyclerView.setAdapter(newAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        // Restored after binding, so the saved index refers to rows that now exist.
        restoreScrollPosition();

        // Try auto-play if playlist is loaded and service is ready
        if (playlist != null && audioService != null)
        {
            // Same auto-play rule as in onServiceConnected, run here when the playlist arrives
            // after the service connected.
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                playFirstOnLoad = false;
            }
            else if (playFirstOnLoad)
            {
                // Plays the first track under the same stopped-or-paused-elsewhere rule, then
                // clears the flag.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager with an empty playlist carrying this activity's key, id and modes; the
        // manager fills it from the resource ids passed as extras, saves it because
        // SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.MiviVan.Audio395375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio395375_PlaylistManager.class);

        // Modes are read here, so the expanded playlist keeps the user's current shuffle and
        // repeat choice.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio395375/playlist_29";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio395375_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio395375_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio395375_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio395375_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio395375_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395375_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Hidden again by hideRefreshProgress on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status,
        // or in onStop.
        showRefreshProgress();
    }

    private void updateMediaControls()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is usable only when the service holds this playlist; otherwise the else
            // branch resets everything to idle.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the service's duration value, and positions are written
                    // in the same unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached, no status
                    // text exists, or the status shows no_track, so now-playing text already set
                    // by broadcasts is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // -1 means no position yet, shown as 0:00 with an empty bar.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTrackTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(totalTrackTime != -1 ? TimeFormatter.format(totalTrackTime) : "0:00");

                    // Starts the progressUpdater loop, which reposts itself while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; only drags by the user seek, and only
                // when this playlist is the service's, while the elapsed label follows the thumb
                // whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play or pause button chosen from the service's playing flag;
                // updatePlayPauseButtons checks the playlist match again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar, play button shown, both times 0:00, no_track title and
                // no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows redraw too, so any per-row playback display matches the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show pause only while this playlist is the one playing
        boolean shouldShowPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Pause shows only when the service is playing and holds this playlist; playing another
        // playlist shows play here.
        if (playButton != null)
        {
            if (shouldShowPause)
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
            if (shouldShowPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshProgress()
    {
        // Expands the refresh item's action view when the menu exists; otherwise
        // startProgressWhenReady makes onCreateOptionsMenu call this again once the item exists.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not bring the spinner
        // back.
        startProgressWhenReady = false;
    }

    private void applyThemeColors(int swatchAccentColor)
    {
        // -1 is the no-swatch value: accent comes from the primary colour of the theme named by
        // R.attr.toolbar_theme, and without that attribute accentColor is left as it was.
        if(swatchAccentColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                // The resolved colour is both stored and kept in the parameter.
                swatchAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                accentColor = swatchAccentColor;
            }
        }
        else
        {
            accentColor = swatchAccentColor;
        }

        // Secondary defaults to the accent and is replaced when the toolbar theme supplies its own
        // secondary colour.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
        }

        // Each control is tinted only if the layout contains it; missing views are skipped.
        ImageView container = (ImageView) findViewById(R.id.play);
        if (container != null) {
            container.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playerStatus = (TextView)findViewById(R.id.track_title);
        if(playerStatus != null)
        {
            playerStatus.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            // Indicators use secondaryColor here; updateShuffleIcon and updateRepeatIcon later
            // retint them by mode.
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // title.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // Looked up once, then cached; stopBlink and the blink ticks use the same field.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrack(int index)
    {
        // Keep the playlist index updated
        if(playlist != null) playlist.setCurrentIndex(index);
        
        // Get the item from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before setupPlaylistList has bound one
        // or while the service is unset, although the playlist's current index above is already
        // updated.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            // The service is given this playlist before the play intent, so TRACK_INDEX refers to
            // it; for index 3 the playlist's current index and the extra are both 3.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Action and class come from the service instance, so the intent targets whatever
            // service class is bound.
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            // Index of the track in this playlist.
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
            startService(intent);

            // Forget the cached title view
            trackTitleView = null;

            // Binding with the same intent; onServiceConnected then refreshes the controls, and
            // bindRequested stops onStart from binding a second time.
            if(!serviceBound)
            {
                bindRequested = true;
                // Will call updateMediaControls() inside the ServiceConnection.onServiceConnected().
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound: refresh now instead of waiting for a state broadcast.
                updateMediaControls();
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                // One Toast is reused, so a quick second message replaces the text of the first
                // instead of queueing behind it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopBlink()
    {
        // Needs both the controller and the label; the label is forced visible because the last
        // tick may have hidden it.
        if(blinkController != null && currentTimeView != null) 
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update both local and service playlist
        if (playlist != null)
        {
            // The local playlist is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL
            // only changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode; it is shuffled only when its order differs
        // from the local one or there is no local one, so when both are the same object it is not
        // shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Saved so getSavedShuffleMode returns it on later launches.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int tintColor;

            // SEQUENTIAL resets the drawable and uses secondaryColor; SHUFFLE keeps the drawable
            // and uses accentColor; any other constant resets and tints with secondaryColor and
            // returns.
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Service first, then local playlist, icon, saved preference and finally the optional
        // toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored as mode.name(), the form getSavedRepeatMode reads back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            int tintColor;

            // OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both ending in accentColor through the filter after the
            // switch.
            switch(mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        // Both buttons go to the same listener, whose switch on which tells OK from Cancel;
        // dismissing with back or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private boolean hasTelephony()
    {
        // A null manager is treated as a phone; PHONE_TYPE_NONE gives false and hides the ringtone
        // entry.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null) {
            return true;
        }

        // Any phone type other than PHONE_TYPE_NONE counts as telephony.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the exact MEDIA_MOUNTED state counts; read-only or removed storage returns false.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the special grant checked by
        // Settings.System.canWrite; before that the manifest permission is granted at install, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // Recorded before the dialog so onActivityResult can continue with the same type and row
        // after the settings screen returns.
        this.pendingPermissionCode = type;
        this.pendingItemIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() 
        {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // OK opens the system write-settings screen; Cancel and any other button clear the
                // pending request.
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        // A package URI opens the settings screen on this app's own entry.
                        Uri uri = Uri.parse("package:com.MiviVan");
                        intent.setData(uri);
                        // The result returns to onActivityResult under
                        // REQUEST_MODIFY_AUDIO_SETTINGS, which then moves on to the storage stage.
                        startActivityForResult(
                            intent,
                            REQUEST_MODIFY_AUDIO_SETTINGS
                        );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A cancelled request leaves nothing for later callbacks to act on.
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Back or a touch outside clears the pending request the same way as Cancel.
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void requestStoragePermissionAndSet(int type, final int index)
    {
        // Pending values are set first because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingItemIndex.
        this.pendingPermissionCode = type;
        this.pendingItemIndex = index;

        // With WRITE_EXTERNAL_STORAGE already granted the sound is set at once; otherwise the user
        // is asked, with an explanation first when the platform says one should be shown.
        boolean hasPermission =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;

            if(!hasPermission)
            {
                // After an earlier refusal an explanation dialog comes first; OK there sends the
                // permission request with pendingPermissionCode, equal to type here, as request
                // code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Audio395375.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    );
                }
                else
                {
                    // Request permission
                    ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type
                    );
                }
            }
            else
            {
                // Has permission, set ringtone
                switch (type)
                {
                    // Maps the request code to the RingtoneManager type; for example
                    // REQUEST_SET_ALARM becomes TYPE_ALARM.
                    case REQUEST_SET_RINGTONE:
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case REQUEST_SET_NOTIFICATION:
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case REQUEST_SET_ALARM:
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                        break;
                }
                // Done synchronously, so the pending request is cleared here.
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
    }

    private String getTypeLabel(int type)
    {
        int stringResId;
		// Accepts only the three RingtoneManager types that setRingtone receives; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
        return getString(stringResId);
    }

    private void setRingtone(int index, int type)
    {
        // Checks run in order (external storage, playlist, valid index, not a live stream,
        // telephony for ringtones), and each failure ends with a long toast and nothing started.
        if(!isExternalStorageMounted())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (this.playlist != null)
        {
            // An out-of-range index gives null and the could-not-get-item toast.
            AudioItem item = this.playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                // Live streams have no file to copy, so they are refused.
                if (item.type.isLive())
                {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the type; it reports
                // back with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title T, artist A, album B and no year give T (A, B); a URL item then gets a
        // space and its uri appended. Without a title the uri alone is used, and with neither the
        // empty string goes into the listening_to format.
        String playingText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                playingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is present,
                // and the parts are joined with comma and space in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    playingText = playingText + " (";
                    if (hasArtist)
                    {
                        playingText += artist;
                        if (hasAlbum) playingText += ", " + album;
                        if (hasYear) playingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        playingText += album;
                        if (hasYear) playingText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        playingText += year;
                    }
                    playingText += ")";
                }

                // Only items reporting a URL get their location appended; asset and file items do
                // not.
                if (item.hasUrl())
                {
                    String location = item.uri;
                    if(playingText.length() > 0) playingText += ' ';
                    playingText += location;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                // Untitled items fall back to the bare uri.
                playingText = item.uri;
            }
        }
        // The result is always the formatted listening_to string, even when playingText is empty.
        return getString(R.string.listening_to, playingText);
    }

    private boolean isNewBadHtml(String newHtml)
    {
        // True for a non-null URI different from lastBadHtml; a null URI gives false.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String fileName)
    {
        // False while the cache service is unbound or the name is empty; otherwise the service
        // resolves the full path and the file's presence on disk decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track over into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called from the playlist receivers after playlist already points at newPlaylist; it
        // carries the service's current track and playback state over to the new object, then
        // hands that object to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service playlist does not match the local one but has the same identity
                // as the new one, the current index is worked out again; a playlist of another
                // identity returns early and the service keeps it.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item there equals
                    // the service's current item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist says index 2 but the service plays item X,
                    // which sits at index 5 in the new playlist; the lookups below find 5 and the
                    // new playlist's current index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Item equality first, then the uri, so a track whose other fields
                            // changed in the reload is still found.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an index past the end of the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new object takes over the service's playback state so the list shows playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or one of the same identity.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

//#endregion

//#region Context Menu & Options Menu
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu at all is built for a position outside the playlist.
        if(this.playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // The item id carries the position; every entry uses the same position with a
                // different group.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the refusal in
            // setRingtone.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem selectedItem)
    {
        // -1 means the item was not built with a position by this class, so the base class handles
        // it.
        int id = selectedItem.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(selectedItem);
        }

        int groupId = selectedItem.getGroupId();
        // The progress dialog is shown first; onPrepareDialog then starts the fetch for
        // pendingItem.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO)
        {
            if(this.playlist != null)
            {
                AudioItem item = this.playlist.getItem(id);
                if(item != null)
                {
                    // Set before showDialog, since onPrepareDialog reads it.
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if(ringtoneEnabled)
                {
                    // Write-settings comes first, storage second. Example: ringtone on row 4 on
                    // API 23 without the grant goes requestWriteSettingsPermission(1, 4), the
                    // settings screen, onActivityResult, requestStoragePermissionAndSet(1, 4),
                    // then setRingtone(4, TYPE_RINGTONE).
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if(shareEnabled)
                {
                    // The share sheet is started only when text could be built; a missing playlist
                    // or item shows a toast instead.
                    Intent shareIntent = null;
                    if(this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(id);
                        if(item != null)
                        {
                            String playingText = buildNowPlayingText(item);
                            // An empty text falls back to the listening_to line with the app's
                            // display name.
                            if(playingText.length() == 0)
                            {
                                playingText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_BASE_ID + 1: // Download and play
                if(this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(id);
                    // Download-and-play applies only to downloadable, non-live items.
                    if(contextItem != null && contextItem.isDownloadable() &&
                        !contextItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code, since PendingIntents that
                        // differ only in extras would otherwise resolve to one shared instance.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = contextItem.title;
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio395375_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio395375_PlaylistManager.createLoadIntent(this, "Audio395375_playlist.json");
                        // The nested PendingIntent lets the play step reload this playlist from
                        // its saved JSON file.
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The cache service fires this after the download to start playback of the
                        // track by index.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if(playPendingIntent != null)
                        {
                            // Bound: direct call; unbound: a DOWNLOAD start intent carrying the
                            // same autoplay PendingIntent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(
                                    contextItem.uri,
                                    false,
                                    true,
                                    playPendingIntent
                                );
                            }
                            else
                            {
                                // Cache service not bound: start it with an autoplay intent
                                Intent cacheIntent = new Intent(
                                    "com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                    "com.MiviVan.extra.FROM_URI",
                                    contextItem.uri
                                );
                                cacheIntent.putExtra(
                                    "com.MiviVan.extra.AUTOPLAY",
                                    true
                                );
                                cacheIntent.putExtra(
                                    "com.MiviVan.extra.AUTOPLAY_INTENT",
                                    playPendingIntent
                                );
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_BASE_ID + 2: // Download
                if(this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(id);
                    if(contextItem != null && contextItem.isDownloadable() &&
                        !contextItem.type.isLive())
                    {
                        // Plain download: without a bound service a DOWNLOAD intent with AUTOPLAY
                        // false starts the service, otherwise requestDownload is called directly.
                        if(audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent(
                                "com.MiviVan.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                "com.MiviVan.extra.FROM_URI",
                                contextItem.uri
                            );
                            cacheIntent.putExtra(
                                "com.MiviVan.extra.AUTOPLAY",
                                false
                            );
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(contextItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_BASE_ID + 3: // Cancel download
                // Cancelling needs the bound service; with it unbound nothing happens.
                if(this.playlist != null && audioCacheService != null)
                {
                    AudioItem contextItem = this.playlist.getItem(id);
                    if(contextItem != null)
                    {
                        audioCacheService.cancelDownload(contextItem.uri);
                    }
                }
                break;

            // Two menu values both start the track through playTrack.
            case CONTEXT_MENU_BASE_ID + 4:
            case CONTEXT_MENU_BASE_ID + 5: // Play
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_BASE_ID + 6: // Pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if(audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_BASE_ID + 7: // Stop
                if(audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CONTEXT_MENU_BASE_ID + 8: // Restart from the beginning
                // Restart: on the service's current track it seeks to 0 and zeroes the cache
                // entry's value; on any other track only the cache value is zeroed, which needs
                // the bound cache service.
                if(audioService != null && this.playlist != null)
                {
                    boolean needsRefresh = false;
                    if(this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemValue(this.playlist.getUri(id), 0);
                        }
                        needsRefresh = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemValue(this.playlist.getUri(id), 0);
                        needsRefresh = true;
                    }
                    // Rows redraw only when something changed.
                    if(needsRefresh)
                    {
                        RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_BASE_ID + 9: // Remove from cache
                if(this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(id);
                    if(contextItem != null)
                    {
                        // Unbound cache service: a DELETE start intent with the uri; bound:
                        // deleteCachedFile directly.
                        if(audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent(
                                "com.MiviVan.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                "com.MiviVan.extra.FROM_URI",
                                contextItem.uri
                            );
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(contextItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(selectedItem);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar when enabled and removed from the menu otherwise.
        if(shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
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

        // The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
        // showRefreshProgress starts now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base-class overload receives the inflater and menu with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                // Marks the radio item matching the current mode: SEQUENTIAL checks
                // shuffle_mode_off, anything else shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check repeat_mode_off.
                switch(mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            // Scroll is saved first so the rebind after PLAYLIST_EXPANDED restores the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items apply only with a loaded playlist; without one they report unhandled
            // and reach super.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Prefers the service's title plus the current item's URL; a no_track title is
                // left out, so only the URL may remain.
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTrackTitle();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described through
                    // buildNowPlayingText.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to line with the app's display name.
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle items report false, so super.onOptionsItemSelected is also called after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
//#endregion

//#region Events & Analytics
    private static String getEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio395375_activity_title);
    }
//#endregion

//#region Dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater
                .from(this)
                .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // restore a closed dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the background fetch reports no progress.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates it anew; with no task running the dialog just closes.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String info;
        // Metadata that is null or the empty instance gives the item's title and no stream
        // section.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            final String separator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; item title Radio and song X give
            // Radio, two line separators, then X.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, each from a formatted string resource.
            info =
            getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are always blank here, so those dialog sections stay hidden for
        // this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Cleared at once so a cancel arriving now finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            // Task callbacks may come from a worker thread, so the dialog work is posted to the
            // main-thread handler.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order: drop the progress dialog, fill the fields, reset the scroll, mark as
                    // showing, then show the info dialog, whose onPrepareDialog reads those
                    // fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog, including after recreation, so the fields rather than
                // the view decide the content; nothing is drawn unless showingTrackInfo is set.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTextView != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        trackInfoTextView.setText(
                            trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title)
                            );
                    }

                    View trackInfoHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, trackInfoShoutcast and description sections follow
                    // one pattern: heading, separator line and text all VISIBLE when the field is
                    // non-empty, all GONE otherwise.
                    if(trackInfoArtist != null && trackInfoArtist.length()>0)
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }


                    trackInfoHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLineView =
                    trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }


                    trackInfoHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLineView =
                    trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }


                    trackInfoHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section holds the stream statistics from fillTrackInfo; empty for
                    // non-stream items.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if(trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if(trackInfoTextView != null)
                        {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }


                    trackInfoHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLineView =
                    trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description restores the saved scroll, as it is the section long
                    // enough to scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null)
                        {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted to run after layout, because scrolling an
                            // unmeasured ScrollView is clamped to 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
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
                        if (trackInfoHeadingView != null)
                        {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null)
                        {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null)
                        {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Runs each time the progress dialog is shown, so every showDialog call, including
                // after recreation, starts a new fetch for pendingItem.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams use StreamInfoTask2 only when their uri differs from
                    // lastBadHtml; otherwise the dialog opens straight away with empty metadata.
                    if (item.type.isLive())
                    {
                        if(isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            // onLoaded is the single path to the dialog; the error callback only
                            // logs nothing and waits for onLoaded with empty metadata.
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.AudioLoadListener()
                            {
                                @Override
                                public void onLoaded(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // onLoaded follows with StreamMetadata.empty(), which shows the
                                    // item's title and description.
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Shows the title and description alone, with no stream section.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else // The item is not a stream.
                    {
                        pendingItem = item;
                        // The listener clears the task state and hands the result to
                        // Audio395375TrackInfoReadyListener together with the item.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                infoTask = null;
                                pendingItem = null;
                                new Audio395375TrackInfoReadyListener(Audio395375.this, item).onTrackInfo(info);
                            }
                        };
                        // Asset items are opened from the APK assets. The playlist folder is used
                        // only once the playlist has loaded.
                        if (item.isAsset())
                        {
                            // Assets are read through an AssetFileDescriptor opened here on the
                            // calling thread, so a missing asset fails before the task starts.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Folder music and uri a.mp3 give music/a.mp3; a null or empty
                                // folder, including before the playlist loads, leaves a.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // On failure the dialog still opens, showing the item's own title
                                // and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask urlTask = new StreamInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(handler != null)
                {
                    // No item, for example after the fetch finished: the progress dialog is
                    // removed on the next main-thread turn.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }
//#endregion

//#region Activity Results & Permissions
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; all results also reach super.
        switch(requestCode)
        {
            case REQUEST_MODIFY_AUDIO_SETTINGS:
                if(canWriteSettings())
                {
                    // With the grant now present and a request pending, the storage stage runs
                    // with the saved type and row.
                    if(pendingPermissionCode != -1 && pendingItemIndex != -1)
                    {
                        requestStoragePermissionAndSet(
                            pendingPermissionCode,
                            pendingItemIndex
                        );
                    }
                }
                else
                {
                    // Refused: the pending request is dropped.
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    switch(requestCode)
    {
        case REQUEST_SET_RINGTONE:
            // An empty result array means the prompt was dismissed and counts as refusal; only the
            // first result is checked, since a single permission is requested.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    // Cleared for every request code, whatever the outcome.
    pendingPermissionCode = -1;
    pendingItemIndex = -1;
}
//#endregion

//#region Platform Callbacks
@Override
protected boolean getHandleCustomWindowColor()
{
    // Window colour handling is left to the base class.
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
    // Called by the base class while creating the activity.
    setContentView(R.layout.audio_main);
}

@Override
protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor)
{
    // -1 means no primary colour, so the controls keep their background.
    if(swatchPrimaryColor != -1)
    {
        toolbarColor = swatchPrimaryColor;
        LinearLayout	musicControlsLayout =
        (LinearLayout)findViewById(R.id.music_controls);
        if(musicControlsLayout != null)
        {
            musicControlsLayout.setBackgroundColor(toolbarColor);
        }
    }

    // The accent may be -1 too, in which case applyThemeColors reads it from the toolbar theme.
    applyThemeColors(swatchAccentColor);
}

@Override
public String[] getParentClassNamesArray()
{
    // Class names of possible parents come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isParentReachable()
{
    // The shared static checker decides using the material argument.
    return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isDetailActivity()
{
    // false marks this as a list screen.
    return false;
}

@Override
public void onBackPressed()
{
    super.onBackPressed();
}

@Override
protected void onUserLeaveHint()
{
    //Intentionally left blank
}

@Override
public void onClick(View view)
{
    // All control-bar buttons share this handler and are told apart by view id.
    if (view == null) return;
    int id = view.getId();
    if(id == R.id.play)
    {
        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
            );
            // The index refers to the playlist just given to the service.
            intent.putExtra(
                "com.MiviVan.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0
            );
            intent.putExtra(
                "com.MiviVan.extra.PLAYER_TYPE",
                0
            );
            startService(
                intent
            );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    else if(id == R.id.pause)
    {
        // Pause and stop go to whatever the service is playing, without a playlist check.
        if(audioService != null)
        {
            Intent intent = new Intent(
                audioService.getPauseAction(),
                null,
                this,
                audioService.getClass()
            );
            startService(intent);
        }
    }
    else if(id == R.id.stop)
    {
        if(audioService != null)
        {
            Intent intent = new Intent(
                audioService.getStopAction(),
                null,
                this,
                audioService.getClass()
            );
            startService(intent);
        }
    }
    else if(id == R.id.prev)
    {
        // When the service holds this playlist, previous and next go to the service; otherwise
        // only the local index moves and the rows redraw, with nothing playing.
        if (isCurrentPlaylistPlaying())
        {
            startService(
                new Intent(
                    audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass()
                )
            );
        }
        else if(playlist != null) // Only navigate if this playlist is loaded
        {
            // Moves the local current index without playback.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
    }
    else if(id == R.id.next)
    {
        if (isCurrentPlaylistPlaying())
        {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if(playlist != null) // Only navigate if this playlist is loaded
        {
            // MANUAL is the reason passed for a user-driven step.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)  adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else if(id == R.id.indicator_shuffle)
    {
        // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
            setShuffleMode(
                Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on)
            );
        }
        else
        {
            setShuffleMode(
                Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off)
            );
        }
    }
    else if(id == R.id.indicator_repeat)
    {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
        Playlist.RepeatMode mode = getRepeatMode();
        switch(mode)
        {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song)
                );
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs)
                );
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
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();
    // The ad is loaded again into the content layout after a delayed load.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);
    // pendingItem is written only when set, so a missing key restores as null.
    if(pendingItem != null)
    {
    	outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
 	}   
    outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // Scroll is read from the live dialog only while it is showing; otherwise nothing is stored
    // and onCreate reads 0.
    if(showingTrackInfo && trackInfoView != null)
    {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if(scrollView != null)
        {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
    // Status text restored in onCreate through setTrackTitle.
    outState.putString(STATE_STATUS_TEXT, statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onRestart()
{
    super.onRestart();
    // Only the managed playlist is re-requested after coming back from the stopped state.
    if(playlistIsExpandable)
    {
        AdManager.refresh();
        PlaylistStatus status = Audio395375_PlaylistManager.readStatus(this);
        // EXPANDED rebuilds from resources again; SAVED reloads the file with a one-day max age;
        // any other status leaves the list as it is.
        if(status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if(status == PlaylistStatus.SAVED)
        {
            // 86400000 ms is one day.
            loadPlaylist(86400000L);
        }
    }
}

@Override
public void onPause()
{
    super.onPause();
    // Saved on every pause so the next bind restores the same row.
    saveScrollPosition();
    // Cleared here and set again only if a configuration change retains the instance.
    retainingInstance = false;
}

@Override
public void onResume()
{
    super.onResume();
}

@Override
public void onStart()
{
    super.onStart();

    // Read on every start, so a changed player setting applies after returning.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService only if not already bound and not in the process of binding
    if(!serviceBound && !bindRequested)
    {
        // Set before binding so playTrack and a second onStart do not bind again while the
        // connection is pending.
        bindRequested = true;
		Intent intent = new Intent(
			"com.MiviVan.audio.action.START",
			null,
			this,
			AudioService.class
        );
		// Player type 0, as in the other play intents of this class.
		intent.putExtra(
			"com.MiviVan.extra.PLAYER_TYPE",
			0
        );
        bindService(
            intent,
            audioConnection,
            Context.BIND_AUTO_CREATE
        );
        // The cache service is bound in the same step, and onStop unbinds both under one
        // condition.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered only when null; onStop sets them back to null, so each start
    // registers once.
    if(audioServiceReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
		filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
        filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
        filter.addAction("com.MiviVan.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    // Ringtone results from SetRingtoneService.
    if(setRingtoneReceiver == null)
    {
        IntentFilter filter =
        new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }

    // All five PlaylistManager replies go to one receiver.
    if(playlistManagerReceiver == null)
    {
        IntentFilter filter =
        new IntentFilter(
            "com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_LOADED"
        );
        filter.addAction(
            "com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        );
        filter.addAction(
            "com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        filter.addAction(
            "com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        );
        filter.addAction("com.MiviVan.Audio395375.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    // On the first start the service is not connected yet, so this shows the idle state until
    // onServiceConnected refreshes it.
    updateMediaControls();
}

@Override
public void onStop()
{
    super.onStop();
    // A managed playlist is saved unless the manager is already saving or expanding it.
    if(playlistIsExpandable)
    {
        if(!Audio395375_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
    }

    // Cancelled so a background reconciliation does not outlive the bindings it uses.
    if (cacheTask != null){
    	cacheTask.cancel(true);
        cacheTask = null;
    }
    

    // Both bindings come from onStart under one flag, so both are released together.
    if(serviceBound || bindRequested)
    {
        unbindService(audioConnection);
        unbindService(cacheConnection);
        serviceBound = false;
        bindRequested = false;
    }

    // Unregistering and nulling lets onStart register fresh receivers next time.
    if(audioServiceReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // Cached views are dropped; with seekBar null the progressUpdater loop stops reposting.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady so a spinner is not resumed later.
    hideRefreshProgress();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
    // Marks that the instance is being kept across a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onDestroy()
{
    // A running fetch is cancelled so its callback does not reach a destroyed activity.
    if(infoTask != null)
    {
        infoTask.cancel(true);
        infoTask = null;
    }

    pendingItem = null;

    // The service reference is dropped before super.onDestroy.
    audioService = null;
    super.onDestroy();
}
//#endregion

//#region Receivers
public class SetRingtoneReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Matches the two ringtone actions registered in onStart; neither branch changes any
        // state.
        String action = intent.getAction();
		if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {

		}
    }
}

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // LOADED and EXPANDED both replace playlist with the manager's current playlist, keep the
        // user's modes and resync the service; LOADED also saves, EXPANDED also hides the spinner.
        String action = intent.getAction();
        if ("com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Check if service is playing an item from this playlist
            boolean currentlyPlayingMyPlaylist = false;
            if (audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist counts as playing this one, so the new list is
                // installed there; a different playlist counts as not.
                currentlyPlayingMyPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
            }

            // Preserve playback modes before replacing playlist
            final Playlist.RepeatMode savedRepeat = getRepeatMode();
            final Playlist.ShuffleMode savedShuffle = getShuffleMode();

            // Swap in the newly loaded playlist
            Playlist newPlaylist = Audio395375_PlaylistManager.getCurrentPlaylist();
            // With no playlist from the manager, nothing changes.
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
                playlist.repeatMode = savedRepeat;
                playlist.shuffleMode = savedShuffle;

                // Carries the service's current track into the new object before the adapter is
                // rebound to it.
                syncServicePlaylist(playlist);
                // Rebind adapter to the fresh playlist object
                setupPlaylistList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // Written back to the file right after loading.
                savePlaylist();
                // Only update service if it's currently playing this playlist
                if(currentlyPlayingMyPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
				}
                // Controls and paused blink redrawn against the new object.
                updateMediaControls();
                if(audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkController != null)
                    {
                        blinkController.start();
                    }
                }
			}
		} else if ("com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is rebuilt from resources, which in turn shows
            // the spinner.
            expandPlaylist();

		} else if ("com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Decided before the swap, as in the LOADED branch.
            boolean currentlyPlayingMyPlaylist = false;
            if(audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                currentlyPlayingMyPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
            }

            final Playlist.RepeatMode savedRepeat = getRepeatMode();
            final Playlist.ShuffleMode savedShuffle = getShuffleMode();
            Playlist newPlaylist = Audio395375_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                playlist = newPlaylist;
                playlist.repeatMode = savedRepeat;
                playlist.shuffleMode = savedShuffle;
                syncServicePlaylist(playlist);
                setupPlaylistList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                if(currentlyPlayingMyPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
				}
			}
            // Hidden whether or not a playlist came back.
            hideRefreshProgress();
            
		} else if ("com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.MiviVan.Audio395375.PlaylistManager.broadcast.ERROR".equals(action)) {
			 
             // The STATUS extra names a PlaylistStatus constant; valueOf throws for any other
             // string.
             String statusName =
                        intent.getStringExtra(
                            "com.MiviVan.PlaylistManager.extra.STATUS"
                        );
                    if(statusName != null)
                    {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {

						// Only an expand failure hides the spinner; other error statuses leave the
						// screen as is.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}

		}
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

public class AudioServiceReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Every broadcast is ignored unless the service holds this playlist, so another screen's
        // playback does not move these controls.
        if(!isCurrentPlaylistPlaying())
        {
            return;
        }

        if("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
        {
            // The extra must name a PlaybackState constant; a missing or unknown value makes
            // valueOf throw.
            String status = intent.getStringExtra(
                "com.MiviVan.extra.STATE"
            );
            intent.getIntExtra(
                "com.MiviVan.extra.PLAYER_TYPE",
                0
            );
            
            AudioService.PlaybackState state =
                AudioService.PlaybackState.valueOf(status);
            switch(state)
            {
                // Preparing shows the pause button, ends blinking and resets progress to 0:00
                // before playback starts.
                case Preparing:
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets progress and buttons and blanks the title unless it already shows
                // no_track.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes everything, which also restarts the progress loop.
                case Playing:
                    updateMediaControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused shows play and starts the elapsed-time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinkController != null)
                    {
                        blinkController.start();
                    }
                    break;

                default:
                    break;
            }
            // Rows redraw after every state change so the playing row display follows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else if("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
        {
            // Position updates arrive in SEEK_POSITION, defaulting to 0.
            if(seekBar != null)
            {
                int trackProgress =
                intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                seekBar.setProgress(trackProgress);
                setCurrentTimeText(TimeFormatter.format(trackProgress));
            }
        }
        else if("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String nowPlayingText =
            intent.getStringExtra(
                "com.MiviVan.extra.NOW_PLAYING_TEXT"
            );
            // Empty text shows no_track; while stopped with a real title, the text is blanked
            // instead, matching the Stopped handling.
            if(nowPlayingText == null || nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(R.string.no_track);
            }
            else if(audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
            {
                nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
        }
        else if("com.MiviVan.broadcast.TRACK_CHANGED".equals(action))
        {

        }
        else if("com.MiviVan.broadcast.ERROR".equals(action))
        {
            // A non-null error message replaces the title line.
            String errorMessage =
            intent.getStringExtra(
                "com.MiviVan.extra.ERROR_MESSAGE"
            );
            if(errorMessage != null)
            {
                setTrackTitle(errorMessage);
            }
        }
    }
}
//#endregion

//#region CacheSyncTask
final class CacheSyncTask extends AsyncTask
{
    /**
     * Must be set before execute; doInBackground dereferences it without a null check.
     */
    Audio395375 activity;

    /**
     * Reconciles the cache service's entries with the playlist on a worker thread and returns
     * whether any entry changed, which onPostExecute uses to redraw the list. The loops stop early
     * once the task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
        Playlist currentPlaylist = activity.playlist;
        boolean cachedItemsChanged = false;
        // Needs both a playlist and a bound cache service; otherwise false is returned and nothing
        // redraws.
        if(currentPlaylist != null && activity.audioCacheService != null)
        {
            boolean checkFiles = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            // With the audio service, playback-related states are also adjusted; the else branch
            // only reconciles pinned and downloaded entries.
            if(activity.audioService != null)
            {
                boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // When the playlists differ, AudioItem.empty() stands in, so no track counts as
                // the current one.
                AudioItem currentItem =
                    playlistsMatch ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                int itemCount = activity.playlist.size();
                for(int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if(track != null)
                    {
                        String fullName = track.uri;
                        boolean sameTrack = track.isSameAs(currentItem);
                        // Only tracks already known to the cache service are reconciled; the
                        // current-track update below applies to any track.
                        if(activity.audioCacheService.containsItem(fullName))
                        {
                            CacheItem item = activity.audioCacheService.getItem(fullName);
                            // Pinned entries lose their flag unless file checks are enabled and
                            // the file is on disk.
                            if(item.pinned)
                            {
                                if(!(checkFiles && activity.isCachedFileOnDisk(item.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(fullName, false);
                                    cachedItemsChanged = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Downloaded entries are flagged when their file exists and reset
                                // to NONE when it does not or checks are off; either way the list
                                // is marked changed.
                                if(checkFiles && activity.isCachedFileOnDisk(item.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(fullName, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fullName, CacheItem.CacheState.NONE);
                                }
                                cachedItemsChanged = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // state was read before the updates above; QUEUED entries are
                            // requested only with auto-download on and only for downloadable,
                            // non-live tracks.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if(track.isDownloadable() && !track.type.isLive())
                                {
                                    activity.audioCacheService.requestDownload(track.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playlistsMatch || !sameTrack))
                            {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one becomes STOPPED.
                                activity.audioCacheService.setItemStatus(fullName, CacheItem.CacheState.STOPPED);
                                cachedItemsChanged = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and is skipped in any other state.
                        if(playlistsMatch && sameTrack)
                        {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if(!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(fullName, newState);
                            cachedItemsChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without the audio service only the pinned and downloaded reconciliation runs,
                // and the list is marked changed for every entry reaching the end of the checks.
                int itemCount = activity.playlist.size();
                for(int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null)
                    {
                        String fullName = track.uri;
                        if(activity.audioCacheService.containsItem(fullName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fullName);
                            // A pinned entry whose file is confirmed on disk is left alone;
                            // otherwise it is unflagged.
                            if(cacheItem.pinned)
                            {
                                if(checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fullName, false);
                            }
                            else
                            {
                                // Unpinned entries in any state other than DOWNLOADED are skipped.
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(fullName, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fullName, CacheItem.CacheState.NONE);
                                }
                            }
                            cachedItemsChanged = true;
                        }
                    }
                }
            }
		}
        else if(activity.playlist != null)
        {
            AudioCacheService service = activity.audioCacheService;
        }
        // Boxed to Boolean by the Object return type; onPostExecute unboxes it.
        return cachedItemsChanged;
    }

    @Override
    protected final void onCancelled()
    {

    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean cachedItemsChanged = (Boolean)result;
        // Runs on the main thread after doInBackground; a cancelled task or an unchanged cache
        // leaves the list as it is.
        if(!isCancelled() && cachedItemsChanged && activity.recyclerView != null)
        {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
//#endregion

}
