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

public class Audio218346
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name by lowercasing the fixed prefix and adding a suffix, so
     * "Audio" becomes "audio" and the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // keys used to save the track info dialog state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Every key from here down to NEED_REFRESH_ACTION is written in onSaveInstanceState and read
     * back in onCreate, so both methods must go through these constants.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * The stored string differs from the constant name; since both the save and the restore path
     * use the constant, only its string value matters for bundles that are already saved.
     */
    private static final String PLAYLIST_NEEDS_EXPANSION = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Codes 1 to 3 are used in two ways: as permission request codes and as the selector that
     * setTrackAsSound and onRequestPermissionsResult map to a RingtoneManager sound type. Code 50
     * marks the return from the write-settings screen in onActivityResult. The four values must
     * stay distinct.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    private static final int PERMISSIONS_REQUEST_MANAGE_SETTINGS = 50;

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; they share no namespace with the permission codes above, even though the value
     * 2 appears in both.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * -1 means not yet resolved; onCreate fills it in from ThemeHelper, and the share paths use it
     * to get a display name when there is no track text to share.
     */
    int themeId = -1;
    /**
     * These two fields hold a ringtone, notification or alarm request while a permission dialog or
     * the settings screen is open; -1 means nothing is pending. Every outcome path resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * One Toast is created and reused, so a new message replaces the text already showing instead
     * of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when the title view is missing, so
     * it can be saved in the bundle and compared against the no_track string.
     */
    private String statusText;

    // will be initialized with theme colors
    private int toolbarColor;
    /**
     * Foreground colors used until applyThemeColors resolves them from the toolbar theme or from a
     * hint.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Re-read from PodcastPreferences on every onStart, so a settings change takes effect when the
     * screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist. After the service connects it may be replaced by the service's
     * instance when isSameAs matches, and then the list and the service share one object and one
     * current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * State of the track info dialog. showTrackInfo fills these fields, onSaveInstanceState stores
     * them, onCreate restores them, and onPrepareDialog copies them into the dialog's views, so
     * the dialog looks the same after a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is stored in the bundle under
     * "GettingTrackInfo" and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; onDestroy and cancelling the wait dialog both cancel it and set
     * it to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose metadata query failed. hasChangedHtml compares against it so
     * the same stream is not queried again; it is volatile, so a write from one thread is seen by
     * the others.
     */
    volatile String lastBadHtml;

    // related to playlist expansion (not for custom playlists)
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; both of those paths
     * set it back to false after acting on it.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over its retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    // views
    private View trackInfoView;
    /**
     * Looked up in onCreate; refreshList, playTrack and the receivers read its adapter to repaint
     * rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Null whenever the options menu has no refresh action. showRefreshProgress then records the
     * request in progressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;

    // refresh playlist
    private boolean progressWhenReady;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * progressWhenReady remembers a progress request made before that item existed.
     */
    private boolean needRefreshAction;

    /**
     * Rotation of the default display as of onCreate.
     */
    private int displayRotation = -1;

    // audio service binding
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called and before the connection arrives,
     * which stops onStart or playTrack from binding a second time. onStop unbinds when either flag
     * is set.
     */
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binder, then reconciles the activity's playlist with the service's
     * before any auto-play request is handled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder localService) {

            // The binder holds a reference that get() can return as null, which is why every later
            // use of audioService checks for null.
            audioService = (AudioService) ((ServiceBinder) localService).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect the service
            // as it was at connect time.
            refreshPlaybackUi();

            // A paused service makes the current-time label blink; AudioServiceReceiver stops the
            // blinking when playback resumes.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // if audio service is paused, start blinking the time display
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. An empty service receives this playlist. A service holding the same
                // playlist is kept, and this activity switches to the service's instance so both
                // share one current index. Any other service playlist is left untouched, because
                // the service is busy with something else.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // playlist was not set
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the activity and the service refer to the same object, so
                    // changes to the index or the shuffle order made by one are seen by the other.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // ensure the adapter points to current playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // Without this the adapter would keep drawing the old instance, whose current
                    // index no longer moves.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. For example, an extra
                // of 3 plays track 3 once and then resets the field to -1, so a later reconnect
                // does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Repeated here because getShuffleMode and getRepeatMode can fall back to the
            // service's values, which are only readable once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }

    }; // ServiceConnection audioServiceConnection

    /**
     * Index to start playing once both the playlist and the service are ready; -1 means no
     * request.
     */
    private int autoPlayTrack = -1;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Binds AudioCacheService; when it connects, the shared cache file is selected first and then
     * the activity's own cache file is passed to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder localService) {
            // Kept so context menu actions and CacheSyncTask can call the cache service directly
            // instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) localService).serviceReference.get();

            cacheBound = true;
            // selectFile runs before mergeAndDelete, so the merge happens with the shared file
            // already selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio218346_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheBound and cacheTask; audioCacheService itself keeps its last reference.
            cacheBound = false;
            cacheTask = null;
        }

    }; // ServiceConnection cacheServiceConnection
    private CacheLoadTask cacheTask;
    /**
     * Cancelled and dropped in onStop so a background pass cannot run into a stopped activity.
     */
    private CacheSyncTask syncTask;

    // the following receivers will be attached to handle service events
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null checks stop a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // permission flags
    private boolean ringtoneAllowed = true;
    /**
     * Gates for context menu and options menu entries. With these values the ringtone,
     * notification and alarm entries are offered, while share is left out of both the context menu
     * and the options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInOptions = false;

    // time blinker for playback status
    private boolean titleBlink = false;
    /**
     * Each run flips the current-time label between visible and invisible, so it blinks while
     * playback is paused; stopTimeBlink stops the controller and forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each update makes the next call show what this call hid.
                titleBlink = !titleBlink;
            }
        }

    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and the elapsed-time label, then posts itself again after 1000 ms
     * while the service is playing. It stops when playback stops, when the service is gone, or
     * when onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // if the activity can show the progress, do so
            if (seekBar != null) {

                // show current progress
                int progress = audioService.getPosition();
                // -1 means the service has no position, so the label falls back to 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // schedule next update if still playing
                if (audioService.isPlaying()) {
                    // Posting only while isPlaying holds ends the loop once playback pauses or
                    // stops; refreshPlaybackUi starts it again.
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            }
        }
    };

    /**
     * Asks the PlaylistManager service to load the saved playlist file, with maxAgeMillis as its
     * age limit. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the second answer triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // call service to load playlist
        Intent intent = new Intent("com.MiviVan.Audio218346.PlaylistManager.action.LOAD", null, this,
                Audio218346_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218346_playlist.json");
        // onCreate and onRestart pass 24 * 3600 * 1000 = 86,400,000 ms, one day; onCreate passes 0
        // when the track info dialog is shown or pending.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the PlaylistManager service and has it written to the same
     * JSON file that loadPlaylistIfStale reads.
     */
    private void savePlaylist() {
        // call service to save playlist
        Intent intent = new Intent("com.MiviVan.Audio218346.PlaylistManager.action.SAVE", null, this,
                Audio218346_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218346_playlist.json");
        // The intent carries only the file name, so the playlist itself goes through the manager's
        // static slot, and that slot must be set before startService.
        Audio218346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty template playlist and asks the PlaylistManager service to fill it from the
     * track resource arrays and save it. PLAYLIST_EXPANDED or an ERROR broadcast with
     * ERROR_EXPANDING ends the progress shown here.
     */
    private void expandPlaylist() {
        // call service to expand playlist
        Intent intent = new Intent("com.MiviVan.Audio218346.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218346_PlaylistManager.class);

        // create template playlist to be expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key, origin and id as the playlist that onCreate builds from resources, so
        // playlists from both paths compare as the same list.
        builder.key = "Audio218346/playlist_4";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // Static handoff, set before startService, as in savePlaylist.
        Audio218346_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives the four resource array ids (files, titles, descriptions, types)
        // instead of their contents.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218346_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218346_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218346_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218346_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218346_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator is shown right away; if the menu is not built yet,
        // showRefreshProgress defers it.
        showRefreshProgress();
    }

    /**
     * Preferences file that stores REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private preferences that saveListState uses for list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Wires up the controls and the list, restores state after a recreate, then either builds the
     * playlist from resources or asks the manager to load the expandable one. Service binding
     * waits until onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218346_activity_title);

        // configure the shared views that need extra customization
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional; when present, the music_controls layout is inflated into it, and
        // the stub is hidden if nothing was inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file instead of
            // replacing it with an id set on the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These views are cached in fields because updatePlayPauseButtons toggles their visibility
        // on every state change; the null checks allow layouts that leave them out.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all go to the shared onClick, which tells them apart by
        // view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // get a RecyclerView from the defined XML layout resource
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a later onCreate on the same instance keeps the earlier value.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending = false;  // track info shown or still being retrieved?

        // The intent is read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        Intent i = getIntent();
        if (savedInstanceState != null) {

            // restore partial state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // An info dialog that was open counts as pending track info, which switches the
            // playlist load below to an age limit of 0.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata fetch was in flight when the state was saved.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Default 0 so the description scrolls to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved status text before the service reconnects, so the title does not
            // briefly go blank.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These three flags drive the options menu and the refresh progress, which
            // onCreateOptionsMenu rebuilds after a recreate.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_NEEDS_EXPANSION);

        }
        if (i != null && savedInstanceState == null) {

            // -1 when the extra is missing, which disables auto-play.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);

        }

        // Reset on every create, so a restart is never mistaken for a refresh request.
        refreshPending = false;

        // While the manager is already loading or expanding, nothing is started here; its
        // broadcast delivers the playlist later.
        if (!Audio218346_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the track types and file arrays describe a playlist that has to be expanded
            // instead of built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218346_track_types,
                    R.array.Audio218346_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no info dialog pending the limit is 86,400,000 ms, so a saved file
                // up to one day old is accepted; with the dialog pending the limit is 0.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000L : 0L);
            } else {

                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays, so no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio218346/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio218346_track_files,
                        R.array.Audio218346_track_titles, R.array.Audio218346_track_descriptions,
                        R.array.Audio218346_track_types);
                // Origin, modes and id are set on the builder returned by fromResources, which is
                // the one whose build() produces the playlist.
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();

                playlist = trackBuilder.build();
                // Creates the adapter now, because no broadcast will arrive to do it for this
                // playlist.
                refreshList();
            }

        } else {

            // the initial state might not be correctly determined
            if (savedInstanceState == null) {
                // Sets both flags at once; after a recreate they already came from the bundle and
                // are left alone.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218346_track_types, R.array.Audio218346_track_files);
            }

            // if service is expanding our playlist, show progress
            if (Audio218346_PlaylistManager.isExpanding(this)) {
                // Restores the refresh progress when a recreate happens during an expansion.
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats the call.
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Read here and not updated again in the code shown.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // update colors
        applyThemeColors(-1);
    }

    // applyThemeColors - style controls based on the toolbar theme and explicitly defined color
    private void applyThemeColors(int fgColorHint) {

        // determine the text color
        if (fgColorHint == -1) {

            // A hint of -1 means there is none, so the color comes from the toolbar theme. -1 is
            // also opaque white as an ARGB value, so a white hint takes this path. If the theme
            // attribute does not resolve to a resource (0), accentColor keeps its previous value.
            int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (rid != 0) {
                fgColorHint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, rid));
                accentColor = fgColorHint;
            }

        } else {
            // An explicit hint from onToolbarSwatchReady overrides the theme.
            accentColor = fgColorHint;
        }

        // color for minor components (shuffle and repeat indicators)
        secondaryColor = accentColor;

        // The secondary color is derived from the accent through the toolbar theme; without that
        // theme it stays equal to the accent.
        int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rid != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, rid), accentColor);
        }

        // recolor player buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicator tints are set here for the first time; updateShuffleIndicator and
        // updateRepeatIndicator later switch them between accent and secondary.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Builds share text from an item: the title followed by any non-empty album, artist and year
     * in parentheses, then the URL if the item has one, or just the URI when there is no title.
     * Every result, even an empty one, is passed through the listening_to format.
     */
    private String describeItem(AudioItem item) {

        // Stays empty when the item is null or has neither a title nor a URI.
        String s = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field is listed only when it is non-null and non-empty.
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                s = item.title;

                // Example: title "Intro", album "Live", artist "Band", no year gives "Intro (Live,
                // Band)"; with only an artist it gives "Intro (Band)".
                if (showAlbum || showArtist || showYear) {
                    s += " (";
                    if (showAlbum) {
                        s += album;
                        if (showArtist) {
                            s += ", " + artist;
                        }
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else {
                        // Without an album the artist leads, and the year follows after a comma
                        // only when the artist is present.
                        if (showArtist) {
                            s += artist;
                            if (showYear) {
                                s += ", " + year;
                            }
                        } else if (showYear) {
                            s += year;
                        }
                    }
                    s += ")";
                }

                // The space separator is added only when text already precedes the URL.
                if (item.hasUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

            } else {

                // Title-less items fall back to their raw URI.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }

            }
        }

        // The listening_to resource wraps the result, so callers always get formatted text, never
        // the bare string.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use; restores the
     * saved scroll position; then, if the service is bound, carries out a pending auto-play or
     * refresh start.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            // The activity acts as the context, as the row click listener and as the context menu
            // listener of the adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio218346);
            recyclerView.setAdapter(adapter);

        } else {

            // Later calls only swap the playlist, so the RecyclerView keeps its adapter and layout
            // manager.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        // Restores the scroll from activity preferences after every repopulation, which undoes any
        // scroll the adapter swap caused.
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                // Plays only when the service is stopped, or paused on a different playlist. For
                // example, with the service paused on this same playlist the request is dropped
                // and autoPlayTrack is still cleared, so the user's paused position is kept.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (refreshPending) {

                // restart playback if stopped
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as auto-play, but the refresh always starts from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            } else {
                return;
            }
            // Reached only after one of the two requests was handled; the early return above skips
            // it when neither was set.
            refreshPending = false;
        }
    }

    /**
     * Sends the repeat mode to the service and to the playlist, updates the indicator and stores
     * the mode; the toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Storing the mode matters because getRepeatMode reads preferences first; without
                // this write the next query would still return the old mode.
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next preference read sees the new value.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local playlist at once; turning it off only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both fields hold the same object, or the two already share an order,
            // hasSameOrder is true and the service list is not shuffled a second time; only a
            // service list with a different order is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE, the key that loadSavedShuffleMode reads.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the playlist to position, hands the playlist to the service and sends it a play intent
     * carrying that index. The UI is refreshed right away if the service is bound, otherwise once
     * the bind completes. Without a service only the index moves.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter and used only to reject an invalid position; the
        // service receives the index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {

            if (audioService != null) {

                // Replaces whatever the service was playing with this playlist, starting from the
                // beginning of the track, and turns auto-start off before the explicit play
                // intent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The action and class come from the service instance, so the intent reaches the
                // service that is already bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio218346.this, audioService.getClass());
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi take the title from the service
                // and makes setTrackTitleText look the view up again.
                trackTitleView = null;

                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    // Binding with the play intent here means the connection callback can finish
                    // the UI update once the service comes up.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // The toast is made once with empty text and only its text changes afterwards.
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Called when the write-settings screen returns. The permission is checked directly instead of
     * through resultCode, and a stored request is resumed only when both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PERMISSIONS_REQUEST_MANAGE_SETTINGS) {

            if (canWriteSettings()) {

                // setTrackAsSound then goes on to the storage permission check for the same
                // request.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingItemIndex);
                }

            } else {
                // A refused grant drops the request, so a later return from the settings screen
                // cannot start it.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The menu item id is the playlist index given to menu.add, and the group id selects the
     * action. A handled group returns true; an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int id = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (id != -1) {

            AudioItem audioItem;

            switch (item.getGroupId()) {

                // Groups 1 to 3 first need the write-settings permission; the storage permission
                // is checked afterwards in setTrackAsSound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        } else {
                            showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        } else {
                            showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSIONS_REQUEST_SET_ALARM, id);
                        } else {
                            showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_ALARM, id);
                        }
                    }
                    break;

                // Shares either the item description or, when that text is empty, the app name
                // from the theme; a toast reports when the item or the playlist is missing.
                case 4:
                    if (shareAllowed) {

                        Intent field = null;
                        int message = 0;

                        if (playlist != null) {

                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {

                                // prepare the text to be shared
                                final String shareText;
                                String urlText = describeItem(audioItem);
                                // The empty-text fallback guards the case where describeItem
                                // produced nothing.
                                if (urlText.length() == 0) {

                                    // share theme link instead
                                    String appName = ThemeHelper.getDisplayName(this, themeId);
                                    shareText = this.getString(R.string.listening_to, appName);

                                } else {

                                    shareText = urlText;

                                }

                                field = new Intent(Intent.ACTION_SEND);
                                field.setType("text/plain");

                                // add the shared text to the Intent:
                                field.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {

                                // The message and the share intent exclude each other: exactly one
                                // of the two is set.
                                message = R.string.error_could_not_get_selected_item;

                            }

                        } else {

                            message = R.string.error_no_playlist;

                        }

                        // alert the user
                        if (message != 0) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        // send the intent to share the link
                        if (field != null) {
                            startActivity(field);
                        }

                    }
                    break;

                // The item goes to pendingItem before showDialog because onPrepareDialog reads it
                // to start the metadata fetch.
                case 6:
                    if (playlist != null) {

                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a non-live track and plays it once the download is done; the cache
                // service receives a PendingIntent for AudioService that carries everything needed
                // to rebuild the playback context.
                case 11:
                    if (playlist != null) {

                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                            // Each PendingIntent gets a fresh request code, so PendingIntents
                            // built from matching intents are not merged into one.
                            int requestId = IdGenerator.next();

                            // intent that starts playback once the download is done
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The PLAY intent carries the index, player type, playlist id, manager
                            // prefix and optional title, so the service can find the track without
                            // this activity.
                            Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio218346_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets the service reload the saved playlist
                            // file first when it no longer holds the playlist.
                            Intent loadIntent = Audio218346_PlaylistManager.createLoadIntent(this,
                                    "Audio218346_playlist.json");
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // Uses the bound cache service directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY set starts the cache service and carries
                                // the same PendingIntent.
                                if (audioCacheService != null) {

                                    audioCacheService.downloadAudio(audioItem.uri, false, true, pendingPlayIntent);

                                } else {

                                    Intent intent2 = new Intent(
                                            "com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                    intent2.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent2);

                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                // Download without playback: AUTOPLAY is false and no PendingIntent is attached.
                case 12:
                    if (playlist != null) {

                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                            if (audioCacheService == null) {
                                Intent intent2 = new Intent(
                                        "com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.MiviVan.extra.AUTOPLAY", false);

                                startService(intent2);

                            } else {

                                audioCacheService.requestDownload(audioItem.uri);

                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service; without one the choice is
                // ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {

                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            audioCacheService.cancelDownload(audioItem.uri);

                        }
                    }
                    break;

                // Both groups start playback of the chosen index.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {

                        // Pause, stop and restart act only when the service plays this playlist
                        // and the chosen index is its current track.
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlaying) {

                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent2 = new Intent(audioService.getPauseAction(), null, Audio218346.this, audioService.getClass());
                            startService(intent2);

                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {

                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlaying) {

                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent2 = new Intent(audioService.getStopAction(), null, Audio218346.this, audioService.getClass());
                            startService(intent2);

                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {

                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean hasProgress = false;

                        if (isPlaying) {

                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Rewinds the playing track to 0 and also resets the cached item value
                            // to 0; for a track that is not playing only the cached value is
                            // reset.
                            audioService.seekTo(0);

                            // reset the position in the cache entry
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(id), 0);
                            }
                            hasProgress = true;

                        } else if (audioCacheService != null) {

                            audioCacheService.setItemValue(playlist.getUri(id), 0);
                            hasProgress = true;

                        }

                        // The rows redraw so the reset value shows in the list.
                        if (hasProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {

                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            if (audioCacheService == null) {

                                Intent intent2 = new Intent(
                                        "com.MiviVan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                startService(intent2);

                            } else {

                                audioCacheService.deleteCachedFile(audioItem.uri);

                            }
                        }
                    }
                    break;

                // Only unknown groups reach the superclass; every handled group returns true
                // below.
                default:
                    return super.onContextItemSelected(item);

            } // outer switch
            return true;

        } // if not cancelled
        return super.onContextItemSelected(item);
    }

    // onItemClick - handle the event when the user clicks on a list item and start playing
    @Override
    public final void onItemClick(int position) {

        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColorHint) {

        // -1 means no background color was found; the text and icon colors are still reapplied
        // from the hint.
        if (bgColor != -1) {

            toolbarColor = bgColor;

            // Found by id and cast to LinearLayout, so this works only when the inflated controls
            // root carries that id and is a LinearLayout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColorHint);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218346_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the options menu: share is kept only when shareInOptions is set, and refresh only
     * when the playlist can be expanded. A progress request that came in before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptions) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            // With shareInOptions false, as initialised, the share item is always removed.
            menu.removeItem(R.id.share);

        }

        if (needRefreshAction) {
            // Caching the item lets showRefreshProgress and hideRefreshProgress expand or collapse
            // it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Setting the item to null means later progress requests are only remembered in
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * startSetRingtone runs. When a grant is needed it returns early and the request continues in
     * onRequestPermissionsResult, so the pending values are cleared here only after a direct
     * start.
     */
    private void setTrackAsSound(int requestCode, int id) {

        pendingRequestCode = requestCode;
        pendingItemIndex = id;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the request is shown only after the user
            // confirms; cancelling or dismissing clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type was asked for.
                                        ActivityCompat.requestPermissions(Audio218346.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;

            }

            // No explanation needed, request the permission; the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Example: a request code of 2 maps to TYPE_NOTIFICATION; any other code does nothing.
        switch (requestCode) {

            case PERMISSIONS_REQUEST_SET_RINGTONE:
                startSetRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                startSetRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                startSetRingtone(id, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Dispatches the transport controls and the shuffle and repeat indicators by view id. Clicks
     * on prev and next only move the local index unless the service is playing this playlist.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // Hands the current playlist to the service and starts at its current index, or at
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent2 = new Intent(audioService.getPlayAction(), null, Audio218346.this, audioService.getClass());
                if (playlist != null) {
                    intent2.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent2.putExtra("com.MiviVan.extra.TRACK_INDEX", 0);
                }
                intent2.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                startService(intent2);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getPauseAction(), null, Audio218346.this, audioService.getClass());
                startService(intent2);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, Audio218346.this, audioService.getClass());
                startService(intent2);
            }

        } else if (id == R.id.prev) {

            // When the service plays another playlist or none, the local cursor moves back instead
            // and the list redraws to show the new selection.
            if (isPlayingCurrentPlaylist()) {

                Intent intent2 = new Intent(audioService.getPrevAction(), null, Audio218346.this, audioService.getClass());
                startService(intent2);

            } else {

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218346.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

        } else if (id == R.id.next) {

            // Same split as prev: the service advances when it plays this playlist, otherwise the
            // local playlist advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {

                Intent intent2 = new Intent(audioService.getNextAction(), null, Audio218346.this, audioService.getClass());
                startService(intent2);

            } else {

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio218346.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffling and turns
            // shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeat = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeat) {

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
    public void onPause() {

        super.onPause();

        // save the current selection
        saveListState();
        // Cleared after every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // if the app is restarted, check if there is any new data
        if (playlistExpandable) {

            // On returning to an expandable playlist the ads refresh and the manager's last status
            // decides what happens next.
            AdManager.refresh();

            PlaylistStatus status = Audio218346_PlaylistManager.readStatus(this);
            // EXPANDED means a playlist was expanded before, so it is expanded again to pick up
            // new data; SAVED means the saved file is reused when it is at most a day old.
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // the playlist can be refreshed from saved file
                loadPlaylistIfStale(24 * 3600 * 1000L);
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void restoreListPosition() {

        // restore the last position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // Default 0 starts at the top when no position was saved yet.
            int position = preferences.getInt("listIndex", 0);

            // scroll to the prior position
            if (layoutManager != null) {
                // scrollToPosition brings the saved row into view without an animation.
                layoutManager.scrollToPosition(position);
            }

        }

    }

    /**
     * Stores the first fully visible row and the playlist's playback state and current index in
     * activity-private preferences.
     */
    private void saveListState() {

        // save the details of the currently selected item
        // to restore them the next time the activity opens

        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example when one tall row fills the view, so
        // position 0 is stored instead.
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {

                // save current position in list and playlist
                edit.putInt("listIndex", position);

                if (playlist != null) {

                    // also note the playlist state
                    edit.putString("playerState", playlist.playbackState.name());
                    // playerState and currentTrack are written here; only listIndex is read back,
                    // in restoreListPosition.
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    // onStart and onStop - bind and unbind from the audio service

    @Override
    public void onStart() {

        // Binds both services, registers the three local receivers and refreshes the controls;
        // onStop reverses each step.
        super.onStart();

        // in case the user has changed the setting
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one flag pair, because onStop unbinds them together.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // The START action with player type 0 creates the service if needed without asking it
            // to play.
            Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound without an action; its connection callback merges cache
            // files.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // The null checks keep each receiver registered once between onStart and onStop.
        if (audioServiceReceiver == null) {

            // define what this activity must pay attention to
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and set the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218346.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // Clears or refreshes the controls even before the service connects, since seekBar is
        // looked up again here.
        refreshPlaybackUi();
    }

    /**
     * Syncs the seek bar, title, times and play/pause buttons with the service. When the service
     * is not playing this playlist, everything shows a stopped no-track state and the rows redraw.
     */
    private void refreshPlaybackUi() {

        // find the needed controls and refresh them with values from the service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Both the enabled state and the seek listener depend on the service playing this
        // playlist; otherwise seeking would move a different track.
        if (audioService != null && isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(true);
            // hasTrack guards getDuration and getPosition, which have nothing to report before a
            // track is loaded.
            if (audioService.hasTrack()) {

                // set maximum value
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the label only when the view is not cached yet, when
                // no status is set, or when it shows no_track; this keeps newer now-playing text
                // from being overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                // Position and duration use -1 for unknown, and both labels fall back to 0:00 in
                // that case.
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                progress = audioService.getDuration();
                if (progress != -1) {
                    setTotalTimeText(TimeFormatter.format(progress));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the progressRunnable loop; the loop keeps itself going while playback
                // lasts.
                if (audioService.isPlaying()) {
                    // schedule next update
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {

                // audioService object exists, but is not initialized
                seekBar.setProgress(0);

            }

            // support user scrolling
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) { }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                    // Only touch-driven changes seek; progress set by code also fires this
                    // callback and must not seek again.
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // Buttons follow isPlaying, which updatePlayPauseButtons narrows again to this
            // playlist.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {

            // The disabled seek bar at 0 and the no-track title show that this screen's playlist
            // is not playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            // stop blinking the time
            stopTimeBlink();

            // update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // show or hide the play and pause buttons depending on the playback state
    private void updatePlayPauseButtons(boolean isPlaying) {

        // A service that plays another playlist still shows the play button here, since pausing
        // from this screen would affect a different list.
        isPlaying &= isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The buttons switch by visibility, so exactly one of play and pause is shown when
            // both exist.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitleText(String text) {
        // Recorded before the lookup so the text is saved even when the view is missing.
        statusText = text;
        // The view is looked up lazily; playTrack and onStop clear it to force a fresh lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Needs the label view; if the label was never found, the blinker is left running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The blinker may have stopped on its invisible phase, so the label is forced visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters all receivers and clears cached views.
     */
    @Override
    public void onStop() {

        super.onStop();

        // save the new playlist
        if (playlistExpandable && !Audio218346_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving in onStop keeps the JSON file current with shuffle order and index for the
            // next loadPlaylistIfStale.
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // detach the service
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            // The cache connection is unbound together with the audio connection, matching the
            // paired binding in onStart.
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // detach the broadcast receivers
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

        // The next refreshPlaybackUi and setTrackTitleText look these views up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator; the menu is rebuilt on return and consults
        // progressWhenReady.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // Cancels an in-flight metadata fetch so its callback does not post dialogs for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Drops the service reference; the unbind itself already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change; the superclass still decides what is retained.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean hasChangedHtml(String html) {
        // True only for a non-null URI different from the last failed one. Example: after a stream
        // failed, the same URI returns false and the info dialog is shown without a new query;
        // null returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        // check the correct shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                // Checks exactly one entry of the single-choice shuffle submenu to match the
                // current mode.
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // check the correct repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeat = getRepeatMode();
                // Defaults to the OFF entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // OFF.
                int field = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        field = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        field = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(field);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;
        Playlist.ShuffleMode mode;

        switch (item.getItemId()) {

            // Saves the scroll position first, so the list returns to the same place after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            // Shows a toast without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            // Shuffle entries apply the mode but leave isHandled false, so the superclass is still
            // consulted.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                isHandled = true;
                break;

            case R.id.share:

                String field = "";

                // Prefers the service's live title and URL; a title equal to no_track is not
                // shared.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        field = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (field.length() > 0) {
                            field += " ";
                        }
                        field += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Without a loaded service track, the playlist's current item is described
                    // instead.
                    field = describeItem(playlist.getCurrentItem());
                }

                // prepare the text to be shared
                final String shareText;
                // Empty text falls back to the theme display name inside the listening_to format.
                if (field.length() == 0) {

                    // share theme link instead
                    String themeName = ThemeHelper.getDisplayName(this, themeId);
                    shareText = getString(R.string.listening_to, themeName);

                } else {

                    shareText = field;

                }

                // create the intent, set it as plain text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // add the shared text to the Intent:
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // send the intent to share the link
                startActivity(intent);
                isHandled = true;
                break;

            default:
                break;
        }

        // The superclass sees only items this switch did not handle.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // if an item that was selected to show the info has not been processed yet,
        // save it for later, when the activity is restored in onCreate
        if (pendingItem != null) {
            // Saved only while a fetch is in flight; onCreate treats its presence as pending track
            // info.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Keeping the last failed stream across recreation stops a rotation from repeating a
        // failed query.
        outState.putString("LastBad7Html", lastBadHtml);

        // if an info dialog is being shown while changing the orientation,
        // the activity will be restored and the info will be shown again
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the bundle gets no offset and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_NEEDS_EXPANSION, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Creates the two managed dialogs: the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and an indeterminate wait dialog
     * shown during the metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // trackInfoView is replaced each time the dialog is created, so it always belongs
                // to the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear the flag, so the dialog is not shown
                                // again after a rotation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            case DIALOG_WAIT_TRACK_INFO:
                // Cancelling the wait dialog cancels the fetch and removes the dialog, so the next
                // showDialog builds a fresh one and runs onPrepareDialog again.
                ProgressDialog waiting = new ProgressDialog(this);
                dialog = waiting;

                waiting.setMessage(getString(R.string.getting_track_info));
                waiting.setIndeterminate(true);
                waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog and
                        // pendingItem is kept.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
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
     * Fills the info dialog from the trackInfo fields and hides empty sections; for the wait
     * dialog it starts the metadata fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Only filled while showingTrackInfo is set; otherwise the dialog keeps its
                // previous contents.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    View heading;
                    View line;

                    // A missing or empty title falls back to the track_has_no_title resource.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together, so an
                    // empty field leaves no blank space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied only when a description is present,
                            // since only that section can grow beyond the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling earlier would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_WAIT_TRACK_INFO: {

                // Read once; the fetch chosen below depends on the type and location of the item.
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {

                    // Live streams are queried over the network for station metadata unless the
                    // same URI failed before.
                    if (selectedItem.type.isLive()) {

                        if (hasChangedHtml(selectedItem.uri)) {

                            pendingItem = selectedItem;
                            StreamLoadListener streamInfoCallback = new StreamLoadListener(this, selectedItem);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamInfoCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{selectedItem.uri});

                        } else {

                            // A stream that failed before skips the network and shows the item's
                            // own details straight away.
                            showTrackInfo(selectedItem, StreamMetadata.empty());
                        }

                    } else {

                        // Files and assets use a TrackLoadListener, which reads tags and reports
                        // errors through TrackErrorPoster.
                        pendingItem = selectedItem;
                        TrackLoadListener trackInfoCallback = new TrackLoadListener(this, selectedItem);

                        if (selectedItem.isAsset()) {

                            // Bundled assets are read through an AssetFileDescriptor instead of a
                            // URI.
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            infoTask = assetTask;

                            try {

                                // assets are looked up relative to the playlist folder
                                String localUri = selectedItem.uri;
                                String currentFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder leaves the URI as it is.
                                if (currentFolder != null && !"".equals(currentFolder)) {
                                    localUri = currentFolder + "/" + localUri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localUri)});

                            } catch (IOException e) {

                                // If the asset cannot be opened, the fetch state is cleared and an
                                // error poster shows the item without extra metadata; posting lets
                                // onPrepareDialog return first.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new TrackErrorPoster(this, selectedItem));
                                }
                            }

                        } else {

                            // Anything that is neither a live stream nor an asset has its tags
                            // read from its URI.
                            StreamInfoTask remoteTask = new StreamInfoTask(trackInfoCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{selectedItem.uri});

                        }
                    }

                } else {

                    // With no pending item the wait dialog is removed and a toast reports it,
                    // through the handler again.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new NoTrackInfoPoster(this));
                    }

                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks external storage, the playlist, the index, the stream type and, for ringtones,
     * telephony, then asks SetRingtoneService to install the track; each failed check shows a
     * toast that names the sound type.
     */
    private void startSetRingtone(int index, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index gives a null item and the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {

            // Live streams have no file to install, so they are refused.
            if (item.type.isLive()) {

                Toast.makeText(Audio218346.this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else {

                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(Audio218346.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item and the playlist folder, the same folder that
                    // asset URIs are resolved against.
                    Intent intent3 = new Intent(this, SetRingtoneService.class);
                    intent3.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                    intent3.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent3.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent3);
                }
            }
        } else {
            Toast.makeText(Audio218346.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other type throws, and
     * every caller here passes one of the three constants.
     */
    private String getSoundTypeName(final int type) {

        int resId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The same listener handles OK and Cancel, and the listeners passed in tell them apart by the
     * which argument.
     */
    private void showConfirmDialog(
            String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps the request pending and, once the user confirms, opens the system write-settings
     * screen for this package; the answer comes back through onActivityResult with code 50.
     */
    private void showWriteSettingsRationale(final int requestCode, final int id) {

        pendingRequestCode = requestCode;
        pendingItemIndex = id;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI sends the settings screen straight to this
                                // app's toggle.
                                intent.setData(Uri.parse("package:com.MiviVan"));

                                startActivityForResult(intent, PERMISSIONS_REQUEST_MANAGE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one; most
     * controls and the receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * External storage must be mounted because the sound file is written there.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {

        boolean available = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check returns
     * true.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this)
                :
                true;
    }

    /**
     * On a grant, the stored item index is passed to startSetRingtone with the sound type matching
     * the request code; the pending values are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ends a metadata fetch, from any thread, by clearing the task state and posting the dialog
     * swap to the main handler. Stream metadata, when present, adds the song title and listener
     * statistics.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamInfo) {

        // Cleared before posting, so a rotation in between does not restart the fetch.
        infoTask = null;
        pendingItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next request creates
                    // and prepares a fresh one.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // The empty metadata marker is compared by reference, and both error paths
                    // pass that instance.
                    if (streamInfo != null && streamInfo != StreamMetadata.empty()) {

                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        title = streamInfo.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + streamInfo.getSongTitle())
                                :
                                item.title;

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        shoutcast = getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online
                                :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {

                        title = item.title;
                        shoutcast = "";

                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for items shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    // remember we will show it when restarting
                    showingTrackInfo = true;

                    // show dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }

            });
        }
    }

    // PlaylistAdapter.ContextMenuListener implementation

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Builds the per-track menu: group 6 for info only when the item exists, then ringtone,
        // notification, alarm and share as allowed. The index becomes the item id that
        // onContextItemSelected reads.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule startSetRingtone enforces.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives tag-reading results for files and assets: a null result goes to onError, and a real
     * one clears the fetch state and goes to Audio218346TrackInfoReadyListener.
     */
    private static class TrackLoadListener
            implements TrackInfoListener {

        private Audio218346 activity;
        private AudioItem item;

        public TrackLoadListener(Audio218346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears the fetch state and posts TrackErrorPoster, so the dialog still opens with the
         * item's own details; the message is not used.
         */
        public void onError(final AudioItem item, String message) {

            Audio218346 activity = this.activity;
            activity.infoTask = null;
            activity.pendingItem = null;

            Handler handler = activity.handler;
            if (handler != null) {
                handler.post(new TrackErrorPoster(activity, item));
            }
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null info means the tags could not be read, which is this listener's error path.
            if (info == null) {
                // onError posts the fallback dialog for the stored item.
                onError(item, null);
                return;
            }
            activity.infoTask = null;
            activity.pendingItem = null;
            new Audio218346TrackInfoReadyListener(activity, item).onTrackInfo(info);
        }

    } // class TrackLoadListener

    /**
     * Posted to the main handler to show the item without extra metadata after a failed fetch.
     */
    private static class TrackErrorPoster
            implements Runnable {

        private Audio218346 activity;
        private AudioItem item;

        public TrackErrorPoster(Audio218346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // show what is known about the track without extra metadata
            activity.showTrackInfo(item, StreamMetadata.empty());
        }

    } // class TrackErrorPoster

    /**
     * Receives live-stream metadata; a failure is recorded so the same stream is not queried next
     * time.
     */
    private static class StreamLoadListener
            implements StreamInfoTask2.AudioLoadListener {

        private Audio218346 activity;
        private AudioItem item;

        public StreamLoadListener(Audio218346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String url, int code) {
            Audio218346 activity = this.activity;

            // remember the failing stream so it is not queried again
            activity.lastBadHtml = url;
            // The dialog still opens, with empty metadata, so the user sees the item's own
            // details.
            activity.showTrackInfo(item, StreamMetadata.empty());
        }

        @Override
        public void onLoaded(StreamMetadata info) {
            activity.showTrackInfo(item, info);
        }

    } // class StreamLoadListener

    /**
     * Posted when the wait dialog has no item to fetch; it removes the dialog and shows a short
     * toast.
     */
    private static class NoTrackInfoPoster
            implements Runnable {

        private Audio218346 activity;

        public NoTrackInfoPoster(Audio218346 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            Audio218346 activity = this.activity;
            activity.removeDialog(DIALOG_WAIT_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
        }

    } //class NoTrackInfoPoster

    /**
     * Updates the controls from AudioService broadcasts. The guard drops every broadcast while the
     * service plays another playlist, so this screen never shows someone else's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // we cannot handle this action unless the service is in a valid state
                return;
            }

            // check audio service status
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {

                // The state name is turned into a PlaybackState with valueOf.
                String status = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may be null after onStop, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it shows real text; a no_track title
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the blinking time; the blinker stops on the next Preparing,
                    // Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // repaint the list by making the adapter tell the items in view to re-draw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw on every state change, so per-row playing indicators follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {

                // update the progress bar
                if (seekBar != null) {
                    // Only updated while the seek bar is cached; position changes arriving after
                    // onStop are dropped.
                    final int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    // Empty text becomes no_track; while the service is stopped and a real title
                    // is showing, the label is blanked instead.
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);

            } else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.MiviVan.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes every check without doing anything; only ERROR shows its
                // message, replacing the title.
                String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }

    } // class AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MiviVan.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // class SetRingtoneReceiver

    // hand the newly loaded playlist to the service, keeping the service's current track if possible
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist to newPlaylist before calling this, so matches compares the service
        // playlist with the new list. When it does not match but isSameAs still holds, the
        // service's current track is found in the new list by index, by item or by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {

                    // the service is playing an unrelated playlist, leave it alone
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // An unrelated service playlist is left alone, and the new playlist is not
                        // handed over either.
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at that index is the
                    // service's current item; otherwise the current item is searched in the new
                    // list.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {

                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // Lookup by item first, then by URI. Example: if the tracks were
                            // reordered and the playing one moved from 2 to 5, indexOf returns 5
                            // and the new list points at 5.
                            serviceIndex = newPlaylist.indexOf(selectedItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // If no match was found, -1 fails the validity check and the index of the new
                    // list stays unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copying the playback state keeps the new list's view of playing or paused in
                // line with the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startPosition is reset to 0 on the service after the playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the current one and is
     * synced to the service and the UI; a failed load starts an expansion; an expansion error
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service without a playlist counts as a match.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // preserve shuffle/repeat mode if the playlist was loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap, because getShuffleMode and getRepeatMode can
                // fall back to the playlist fields.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio218346_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    // update the current playlist
                    playlist = tempPlaylist;
                    // The user's shuffle and repeat choices override whatever the file stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    // repopulate list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save new playlist
                    savePlaylist();

                    // A service that had this playlist, or none, receives the new instance as
                    // well.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the service has the new list, so isPlayingCurrentPlaylist
                    // compares against it.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        // if audio service is paused, start blinking the time display
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // expand and save the new playlist
                expandPlaylist();

            } else if ("com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as PLAYLIST_LOADED without a save, since the expansion intent
                // asked the manager to save.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // preserve shuffle/repeat mode if the playlist was expanded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio218346_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    // update the current playlist
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    // repopulate list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Always hides the progress, even when the manager offered no playlist.
                hideRefreshProgress();

            } else if (!"com.MiviVan.Audio218346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.MiviVan.Audio218346.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING is acted on; other error statuses leave the progress as it
                // is.
                String playlistStatus = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }

            }
        }

    } // class PlaylistManagerReceiver

    /**
     * Shows the plain repeat icon in secondaryColor for OFF, and the repeat-one icon in
     * accentColor for ONE_TRACK. ALL_TRACKS ends with the plain icon in accentColor, because the
     * tint after the switch is applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * SEQUENTIAL sets the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * tints it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the stored mode; the playlist, then the service, then OFF are used only when
     * getPrefs returns null, since a missing stored value already reads back as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {

            if (this.playlist != null) {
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and as the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {

            if (this.playlist != null) {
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
     * Parses the stored name with valueOf; the default name makes a first run read OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                :
                null;
    }

    /**
     * Same pattern with the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                :
                null;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // class AudioCacheServiceReceiver

    /**
     * Expands the refresh action view while the item exists; otherwise it remembers the request so
     * onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the view if present and always clears the deferred request, so a rebuilt menu does
     * not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the service's playback. onPostExecute redraws the rows only when something changed and the
     * task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Audio218346 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The changed result is unboxed in the same check that tests isCancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {

                // update the list (some entries might have changed)
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] values) {

            boolean changed = false;
            // Needs both a playlist and the cache service; without them the pass reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching disabled, fileExists is false for every entry, so pinned entries
                // lose their pin and DOWNLOADED entries are reset to NONE.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();

                String uri;
                CacheItem item;

                if (activity.audioService != null) {

                    // When the service plays another list, AudioItem.empty() stands in as its
                    // current item, so isSameAs matches no row below.
                    boolean isCurrentService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem cacheItem = isCurrentService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop can end a long pass
                    // early.
                    for (int i = 0; i < max && !isCancelled(); i++) {

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean isCurrentCache = playlistItem.isSameAs(cacheItem);
                            if (activity.audioCacheService.containsItem(uri)) {

                                item = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned; a DOWNLOADED
                                // entry is pinned if its file exists and reset to NONE if not, and
                                // both count as a change.
                                if (item.pinned) {

                                    // check if the file really exists
                                    boolean fileExists = useCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    // check if the file really exists
                                    boolean fileExists = useCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a queued non-live downloadable track is
                                // requested; a PLAYING or STREAMING entry that the service is not
                                // actually playing becomes STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {

                                    // start downloading the file
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.requestDownload(playlistItem.uri);
                                    }

                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {

                                    if (!isCurrentService || !isCurrentCache) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // if the service is playing this track, update item status
                            if (isCurrentService && isCurrentCache) {

                                CacheItem.CacheState newStatus;
                                // The row the service is on gets STREAMING or PLAYING while it
                                // plays, PAUSED while paused, and stays unchanged in any other
                                // state.
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    newStatus = null;
                                }

                                if (newStatus != null) {
                                    activity.audioCacheService.setItemStatus(uri, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // the service is not running, check the items one by one

                    int max = activity.playlist.size();
                    // Without a service only the file checks run, with the same pin and DOWNLOADED
                    // rules as above.
                    for (int i = 0; i < max && !isCancelled(); i++) {

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {

                                item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {

                                    // check if the file really exists
                                    boolean fileExists = useCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();

                                    if (!fileExists) {

                                        // unpin item from cache
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    // check if the file really exists
                                    boolean fileExists = useCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();

                                    if (fileExists) {

                                        // keep the item cached
                                        activity.audioCacheService.setItemFlag(uri, true);

                                    } else {

                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;

                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.audioCacheService;

            }

            return changed;
        }
    }
}
