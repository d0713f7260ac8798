/*
 * Runs a music-player screen that shows a playlist and steers a bound AudioService that does the
 * actual playback. onCreate builds the playlist from resource arrays, or asks
 * Audio391184_PlaylistManager to load or expand it when the list is expandable; the result arrives
 * later through PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * local broadcast receivers, and onStop undoes all of it. When the service connects, its playlist
 * is reconciled with the screen's playlist, and the controls, seek bar and list rows follow
 * broadcasts from the service, but only while that service holds this screen's playlist.
 * Context-menu actions cover track info dialogs, ringtone setting behind permission prompts,
 * sharing and cache downloads.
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
 * Acts as the click listener for the player buttons and as the row click and row context-menu
 * listener of the PlaylistAdapter. Playlist, audioService and the auto-play flags are shared by
 * the lifecycle callbacks, both service connections and the receivers, so their order of arrival
 * matters.
 */
public class Audio391184 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. They are a separate
     * number space from the context-menu groups below, so the shared value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    private static final int ITEM_CONTEXT_MENU_LOAD = 11;
    private static final int ITEM_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ITEM_CONTEXT_MENU_CANCEL = 13;
    private static final int ITEM_CONTEXT_MENU_PLAY = 14;
    private static final int ITEM_CONTEXT_MENU_PLAY_PODCAST = 15;
    private static final int ITEM_CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int ITEM_CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int ITEM_CONTEXT_MENU_RESET_TRACK = 18;
    private static final int ITEM_CONTEXT_MENU_CLEAR = 19;
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. The menu item id carries the playlist row, and the group id picks
     * the action. The values 1 to 3 are also used as runtime-permission request codes, which
     * onRequestPermissionsResult switches on.
     */
    private static final int ITEM_CONTEXT_MENU_RINGTONE = 1;
    private static final int ITEM_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_MENU_ALARM = 3;
    private static final int ITEM_CONTEXT_MENU_SHARE = 4;
    private static final int ITEM_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a rotation keeps
     * the track-info dialog state, the status text and the refresh flags.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_STREAM = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEEDS_REFRESH = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PROGRESS_START = "StartProgressWhenActionReady";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";


    /**
     * Contents of the track-info dialog, filled by fillTrackInfo, saved across recreation and read
     * by onPrepareDialog. Empty or null entries hide their section.
     */
    String trackInfoTitle;
    /**
     * Holds the last live-stream URL whose info fetch reported code -3 or -1. isNewBadHtml
     * compares against it so a repeat request for that URL skips the network fetch.
     */
    volatile String lastBadHtml;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog. It is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog returns early when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is parcelled into the
     * saved state so that a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it. The task's callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate from ThemeHelper.getThemeColor. It is later
     * handed to ThemeHelper.getDisplayName to build share text when no track text is available.
     */
    int listeningFallbackId = -1;
    private String currentTrackTitle;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the play, pause, prev and next buttons, the time labels and the "on" state of the
     * shuffle and repeat indicators. applyThemeColors replaces the initial value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their "off" state. It is derived from the
     * toolbar theme in applyThemeColors.
     */
    private int iconColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * The pair below remembers a ringtone request while a permission prompt is open. -1 means
     * nothing is pending. pendingRequestCode is one of the ringtone, notification or alarm group
     * ids, and pendingRingtoneType actually holds the playlist row passed in from the context
     * menu.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from a notification. The first point that sees
     * both a playlist and a service (onServiceConnected or refreshAdapter) may start track 0 and
     * then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a request to expand the refresh action view that came before the options menu
     * existed. onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * When false, the refresh item is removed from the options menu. It is set for expandable
     * playlists.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource track list contains entries that Audio391184_PlaylistManager must
     * expand. It decides between building the playlist directly and loading it through that
     * service, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True between the bindService call and the connection callback, so onStart does not bind
     * twice while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoadTask cacheObserver;
    /**
     * Phase of the blinking time label; each blinker tick shows it when true, hides it when false,
     * then flips it.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and moves the seek bar and current-time label. It
     * reschedules itself only while the service reports playing, so pausing or stopping ends the
     * loop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the label falls back
                // to 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private int rotation = -1;
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private int autoPlayTrack = -1;
    private int toolbarColor;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference back to the service instance. The cast assumes the
            // service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused session of this playlist resumes the blinking time label that onStop's view
            // reset would otherwise lose.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlist copies. If the service already plays a non-empty list
            // that isSameAs this one, the screen adopts the service's instance so its current
            // index and state show. If the service has no list or an empty one, it receives this
            // screen's list. In both branches auto-start is disabled and the start position reset
            // to 0.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over the plain auto-play of track
                // 0. Both flags are cleared after use, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // Indicators are refreshed after the playlist hand-over, because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is bound, it is told which cache file to use, and then
            // mergeAndDelete is called with this screen's own cache file name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio391184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the observer on disconnect means nothing keeps the observer from the dead
            // connection.
            cacheObserver = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour of -1 means no palette colour was found, so the controls bar keeps its
     * background. The text colour is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int textColor) {
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // Passing -1 here, as onCreate does, makes applyThemeColors read the colours from the
        // toolbar theme instead.
        applyThemeColors(textColor);
    }

    /**
     * Compares against the string value of Environment.MEDIA_MOUNTED, so read-only or removed
     * storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same LocalBroadcastManager registers and unregisters all three receivers in onStart
        // and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio391184_activity_title);
        // The controls bar is a ViewStub that is swapped here for R.layout.music_controls. Setting
        // the inflated id to NO_ID lets the inflated root keep the id from its own layout instead
        // of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
        }
        // The button fields are looked up only when still null, which keeps any reference that
        // already exists. The buttons that are found get this activity as click listener, and
        // onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) shuffle_button.setOnClickListener(this);
        ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) repeat_button.setOnClickListener(this);
        // The list layout never changes size from its content, so fixed size is set. The layout
        // manager is kept in a field because saveListPosition and restoreListPosition use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The field starts at -1, so this runs on each onCreate of a new instance.
        if (listeningFallbackId == -1) listeningFallbackId = ThemeHelper.getThemeColor(this);
        // Becomes true when a track-info dialog was open or an info fetch was pending before
        // recreation. In that case the playlist load below passes a maximum age of 0 instead of a
        // day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Everything below is restored only on recreation; a fresh launch leaves the fields at
            // their defaults.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending info fetch counts as track info in progress even when the dialog itself
            // was not yet showing.
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_STREAM);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            currentTrackTitle = savedInstanceState.getString(STATUS_TEXT);
            // Restores the status line. setTrackTitle looks the view up lazily, so it works before
            // onStart.
            if (currentTrackTitle != null) setTrackTitle(currentTrackTitle);
            progressStartPending = savedInstanceState.getBoolean(PROGRESS_START);
            needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        // The launch extras are read only on a fresh start, so rotating does not replay the
        // requested auto-play track. autoPlayTrack stays -1 when the extra is absent.
        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a fresh launch with
        // fromNotification=true, or any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the playlist service is not already busy loading, the list is either handed to it
        // (expandable) or built right here from resource arrays.
        if (!Audio391184_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio391184_track_types,
                    R.array.Audio391184_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours, passed as the maximum cache age of the saved playlist
                // file. When track info is being restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the parallel resource arrays
                // of files, titles, descriptions and types. It takes the saved shuffle and repeat
                // modes, and the class name serves as id, which isSameAs checks elsewhere can rely
                // on.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio391184/playlist_24";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio391184_track_files,
                        R.array.Audio391184_track_titles,
                        R.array.Audio391184_track_descriptions,
                        R.array.Audio391184_track_types);
                // The key, origin and id match the values set in expandPlaylist, so both ways of
                // building give comparable playlist identities.
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already in flight, for example after a rotation during loading. Only a
            // fresh start recomputes the expandable flag; recreation keeps the saved one.
            // PlaylistManagerReceiver delivers the result later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio391184_track_types,
                        R.array.Audio391184_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the service is still expanding, the refresh action view is expanded, or deferred
            // through progressStartPending until the menu exists.
            if (Audio391184_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 selects the theme-derived colours. onToolbarSwatchReady may later call this again
        // with a palette colour.
        applyThemeColors(-1);
    }

    /**
     * Resolves the accent colour and indicator colour, then tints every player control. It is
     * called twice: with -1 from onCreate, and with the palette text colour when the toolbar
     * swatch is ready.
     */
    private void applyThemeColors(int textColor) {
        // With -1 the accent comes from the primary colour of the toolbar theme. If that theme
        // attribute does not resolve, the accent keeps its previous value.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            // A concrete text colour from the palette swatch replaces the theme colour directly.
            accentColor = textColor;
        }
        // The indicator colour starts as the accent and is replaced by the theme's secondary
        // colour only when the toolbar theme resolves.
        iconColor = accentColor;
        // getSecondaryColor receives the accent as its second argument.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), accentColor);
        }
        // Transport buttons and time labels use the accent colour, while shuffle and repeat use
        // iconColor. The updateShuffleIndicator and updateRepeatIndicator methods re-tint those
        // two according to mode later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the "off" tint here; the indicator updates after the
        // service connects switch them to the accent when active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start, so changes made while the screen
        // was hidden take effect.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Both services are bound together and later unbound together in onStop. serviceBinding
        // guards against a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the intent used to bind, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain explicit intent; its connection callback
            // only sets up the cache files.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            // The service broadcasts playback state, now-playing text, seek position, track
            // changes and errors. AudioServiceReceiver ignores all of them unless the service
            // holds this screen's playlist.
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio391184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The controls are brought up to date right away with whatever the service state is;
        // before the connection arrives, this shows the idle state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present; onCreate reads null for the key otherwise,
        // and then no fetch restarts.
        if (pendingTrackItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The value is copied into the field as well as the bundle, so a dialog shown
                // again without recreation also scrolls there.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_STREAM, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The refresh flags and the status line survive recreation, so a load or expand in
        // progress keeps its spinner and the title text does not flash back.
        outState.putBoolean(PROGRESS_START, progressStartPending);
        outState.putBoolean(NEEDS_REFRESH, needsRefresh);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, currentTrackTitle);
    }

    /**
     * Continues a ringtone request after the user returns from the system write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            // If the permission was granted and a request was remembered, the flow goes on to the
            // storage-permission step with the same action and row. A refusal drops the request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtoneAccess(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the context-menu group ids passed to requestPermissions, so each case
     * maps a granted storage permission to its ringtone type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingRingtoneType holds the playlist row here, and the RingtoneManager constant
        // supplies the sound type.
        switch (requestCode) {
            case ITEM_CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case ITEM_CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ITEM_CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved to its JSON file on each stop, unless the playlist
        // service is already saving.
        if (playlistExpandable && !Audio391184_PlaylistManager.isSaving(this))
            savePlaylistFile();
        // The cache task is cancelled and dropped so it does not touch the list after the screen
        // stops.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding in the binding state as well covers a stop that comes before the connection
        // callback. Both connections are always unbound together because onStart always binds
        // both.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached view references are dropped so that refreshPlayerUi and setTrackTitle look
        // the views up again on the next start. The refresh spinner collapses because the receiver
        // that would clear it is gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the playlist service's status decides the next step. An
        // already expanded list is re-expanded, and a saved one is reloaded from its file with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio391184_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row, playback state and current index are persisted on each pause, and
        // restoreListPosition reads the row back after the adapter is set.
        saveListPosition();
        // A configuration change sets this flag in onRetainCustomNonConfigurationInstance, and the
        // next pause clears it again.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback cannot post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing the pending item here does not affect the saved state, which was written
        // earlier in onSaveInstanceState.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change before the base
        // class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon; otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is kept only for lists that can be refreshed. A spinner request that
        // came before the menu existed is applied as soon as the item is found.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) showRefreshMenu();
        } else {
            // Nulling the field makes showRefreshMenu fall back to recording progressStartPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text comes, in order, from the service's current track, then the playlist's
            // current item, then a generic listening-to line built from the display name.
            case R.id.share: {
                String trackName = "";
                // When the service has a track, the title is used unless it is empty or equal to
                // the no-track placeholder, and the item's URI is appended when the item has a
                // URL. Example: title "Song" and URI "u" gives the listening-to text for "Song",
                // then " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, trackTitle);
                    // A URL with no usable title still gives a non-empty share text made of the
                    // URI alone.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                        if (currentItem.hasUrl()) {
                            if (trackName.length() > 0) trackName += " ";
                            trackName += currentItem.uri;
                        }
                } else if (playlist != null) {
                    // A current index of -1 means no track is selected, and the text stays empty
                    // so the fallback below applies.
                    if (playlist.getCurrentIndex() != -1)
                        trackName = describeTrack(playlist.getCurrentItem());
                }
                // This fallback always produces a non-empty message, so the share intent never
                // carries empty text.
                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to,
                            ThemeHelper.getDisplayName(this, listeningFallbackId));
                // A plain-text ACTION_SEND lets the user choose the receiving app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The menu choices pass a null text, so setShuffleMode and setRepeatMode show no
            // toast; the indicator buttons pass a message instead.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saving the scroll row first lets restoreListPosition put the list back where it was
            // once the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item only shows a toast and never scrolls the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Each repeat choice is applied only when a playlist exists. Without one, handled
            // stays false and the item goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Stop is sent as an intent to the service rather than as a direct call. The item
            // counts as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        // Only items not handled here reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Before the menu opens, the submenu entry that matches the current shuffle mode and repeat
     * mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                MenuItem shuffleOnItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleOnItem != null)
                    shuffleOnItem.setChecked(true);
            }
        }
        // Repeat defaults to the "off" entry, and ONE_TRACK and ALL_TRACKS pick their own entries.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOnItem = repeatMenu.findItem(repeatItemId);
                if (repeatOnItem != null)
                    repeatOnItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the player-bar buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands this screen's playlist to the service and starts its current
            // index, or 0 without a playlist. The screen's list becomes the playing list even if
            // the service held another.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service start position is reset so that playback does not resume from an
                    // offset kept for an earlier item.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.MiviVan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go through startService with the service's own action strings,
                // and nothing happens before the service has connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev is forwarded to it. Otherwise only the
                // local cursor moves and the rows redraw, with no playback, and without any
                // playlist a toast reports it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // previous() moves the playlist's current index; notifyDataSetChanged redraws
                    // every row so the highlight follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Next works the same way, and the manual reason passed to advance is passed on to
                // the playlist's advance logic.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast text
                // names the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Builds the long-press menu for one row. Every entry stores the row as its item id and the
     * action as its group id, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Nothing is added for an invalid row or when no playlist exists, so the menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    // The track-info entry appears only when the row has an item; otherwise a
                    // generic header is used.
                    contextMenu.add(ITEM_CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs a device with phone support, while the
                // notification, alarm and share entries depend only on their flags.
                if (ringtoneMenuEnabled) {
                    if (hasTelephony())
                        contextMenu.add(ITEM_CONTEXT_MENU_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                    contextMenu.add(ITEM_CONTEXT_MENU_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    contextMenu.add(ITEM_CONTEXT_MENU_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    contextMenu.add(ITEM_CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the entry built in onCreateItemContextMenu: the item id is the playlist row and the
     * group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        // An item id of -1 carries no row, so it goes straight to the superclass.
        int index = contextItem.getItemId();
        if (index != -1) {
            switch (contextItem.getGroupId()) {
                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch for pendingTrackItem.
                case ITEM_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                // Setting a sound needs the system write-settings permission first, from API 23
                // on, and then storage permission. Each step records the action and the row so
                // that it can continue after the prompt.
                case ITEM_CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            requestRingtoneAccess(ITEM_CONTEXT_MENU_RINGTONE, index);
                        else
                            requestWriteSettingsAccess(ITEM_CONTEXT_MENU_RINGTONE, index);
                    break;
                case ITEM_CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            requestRingtoneAccess(ITEM_CONTEXT_MENU_NOTIFICATION, index);
                        else
                            requestWriteSettingsAccess(ITEM_CONTEXT_MENU_NOTIFICATION, index);
                    break;
                case ITEM_CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            requestRingtoneAccess(ITEM_CONTEXT_MENU_ALARM, index);
                        else
                            requestWriteSettingsAccess(ITEM_CONTEXT_MENU_ALARM, index);
                    break;
                // Shares a description of the long-pressed row, not of the playing track. Missing
                // playlist or item only shows a toast.
                case ITEM_CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                // describeTrack wraps even an empty description in the
                                // listening-to string, so this fallback applies only if that
                                // string itself comes out empty.
                                if (trackName.length() == 0)
                                    trackName = getString(R.string.listening_to,
                                            ThemeHelper.getDisplayName(this, listeningFallbackId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                }
                // Downloads a non-live track and plays it when the download finishes. The autoplay
                // PendingIntent carries the row, the playlist id and a second PendingIntent that
                // reloads the playlist file, so the service can rebuild the list even if this
                // screen is gone.
                case ITEM_CONTEXT_MENU_LOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are skipped
                            // silently.
                            if (audioItem.isDownloadable())
                                if (!audioItem.type.isLive()) {
                                    // A fresh id from IdGenerator serves as the PendingIntent
                                    // request code. Distinct codes keep one track's autoplay
                                    // intent from replacing another's, since PendingIntents that
                                    // differ only in extras would otherwise match.
                                    int notificationId = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;
                                    Intent autoplayIntent = new Intent("com.MiviVan.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    autoplayIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
                                    autoplayIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                                    if (playlist != null)
                                        autoplayIntent.putExtra(
                                                "com.MiviVan.extra.PLAYLIST_ID",
                                                playlist.id);
                                    autoplayIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio391184_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        autoplayIntent.putExtra("com.MiviVan.extra.TITLE", title);
                                    // The load intent names the same JSON file that
                                    // savePlaylistFile writes.
                                    Intent loadIntent = Audio391184_PlaylistManager
                                            .createLoadIntent(this, "Audio391184_playlist.json");
                                    autoplayIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    loadIntent, 0));
                                    // The outer PendingIntent starts AudioService with the play
                                    // action when the download completes.
                                    PendingIntent autoplayIntent2 =
                                            PendingIntent.getService(this, notificationId,
                                                    autoplayIntent, 0);
                                    if (autoplayIntent2 != null) {
                                        // A bound cache service is called directly. Otherwise an
                                        // explicit DOWNLOAD intent with the same URI, autoplay
                                        // flag and PendingIntent starts the service.
                                        if (audioCacheService != null)
                                            audioCacheService.downloadAudio(
                                                    audioItem.uri, false, true,
                                                    autoplayIntent2);
                                        else {
                                            Intent serviceIntent =
                                                    new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            serviceIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent2);
                                            startService(serviceIntent);
                                        }
                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    } else
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                }
                        }
                    }
                    break;
                }
                // A plain download without autoplay, again only for downloadable non-live items,
                // and again through a direct call or a DOWNLOAD intent.
                case ITEM_CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            if (audioItem.isDownloadable())
                                if (!audioItem.type.isLive()) {
                                    // requestDownload is called with only the URI, while the
                                    // intent path sets AUTOPLAY to false explicitly.
                                    if (audioCacheService != null)
                                        audioCacheService.requestDownload(audioItem.uri);
                                    else {
                                        Intent serviceIntent =
                                                new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        serviceIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                    }
                    break;
                }
                // Cancelling needs the bound service; there is no intent fallback here, so the
                // request does nothing while unbound.
                case ITEM_CONTEXT_MENU_CANCEL: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play actions start the row through playTrackAt, which also hands this
                // playlist to the service.
                case ITEM_CONTEXT_MENU_PLAY:
                case ITEM_CONTEXT_MENU_PLAY_PODCAST: {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the long-pressed row is the current track of the
                // list the service is playing; other rows are ignored.
                case ITEM_CONTEXT_MENU_PAUSE_PLAYBACK: {
                    if (audioService != null) {
                        // The service's auto-start is disabled and its start position reset before
                        // the intent, so the action does not resume at an old offset.
                        if (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case ITEM_CONTEXT_MENU_STOP_PLAYBACK: {
                    if (audioService != null) {
                        if (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Resetting rewinds playing rows with seekTo(0) and stores 0 as the row's cached
                // value in the cache service. Other rows only get the stored value reset, and the
                // list redraws if anything changed.
                case ITEM_CONTEXT_MENU_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        // Only the row that is both in the service's list and current gets a live
                        // seek; any other row would seek the wrong track.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(index),
                                        0);
                            }
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            // playlist.getUri gives the key the cache service uses for the row.
                            audioCacheService.setItemValue(playlist.getUri(index),
                                    0);
                            updateUi = true;
                        }
                        // The rows redraw only if a reset happened; without a cache service and
                        // for a non-current row, nothing changes.
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Clearing deletes the row's cached file, either directly or with an explicit
                // DELETE intent to the cache service.
                case ITEM_CONTEXT_MENU_CLEAR: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent serviceIntent =
                                        new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Group ids not listed here are left to the superclass.
                default:
                    return super.onContextItemSelected(contextItem);
            }
            // Every handled group reports the selection as consumed, even when a null check
            // skipped the action.
            return true;
        }
        return super.onContextItemSelected(contextItem);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two dialogs used by the track-info flow. showDialog calls this only once per id,
     * until removeDialog drops the cached instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // An indeterminate "getting info" dialog. It is cancelable, and cancelling aborts the
            // fetch.
            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed only when a task was running, so the next
                        // showDialog builds a fresh one with a new cancel handler.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                dialog = gettingTrackInfoDialog;
                break;
            }

            // The info dialog's content view is kept in trackInfoView, because onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll position.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                alertBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                alertBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog trackInfoDialog = alertBuilder.create();
                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, including the automatic reshow after
     * recreation. The info dialog is filled here, and showing the progress dialog starts the info
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // If the info dialog is not meant to show, its content is left untouched.
                if (!showingTrackInfo) return;
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // The title always shows, using the track-has-no-title string when empty. The
                    // artist, album, year, stream and description blocks below each hide their
                    // heading, divider and text together when their value is null or empty.
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Example: trackInfoArtist "A" shows the artist heading, divider and text "A";
                    // an empty string sets all three to GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so that it runs after the dialog's layout. Done
                            // right away, the content would not have its height yet and scrollTo
                            // would clamp the offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Showing the progress dialog starts the fetch for pendingTrackItem. A restored
            // pending item triggers it again after recreation.
            case DIALOG_TRACK_PROGRESS: {
                // With nothing to fetch, the error toast is posted to the handler, not shown
                // inline while the dialog is being prepared.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Audio391184.this, R.string.error_no_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // The item is captured in a final local, because the callbacks run later and the
                // field may change in between.
                final AudioItem item = pendingTrackItem;
                // Non-live items read their tags: assets through a file descriptor, anything else
                // through the stream task given the URI. Live items go to the stream-status path
                // below.
                if (!item.type.isLive()) {
                    // Both tag callbacks clear the task and the pending item before handing the
                    // info to Audio391184TrackInfoReadyListener.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo info) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        new Audio391184TrackInfoReadyListener(Audio391184.this, item).onTrackInfo(info);
                                    }
                                });
                        trackInfoTask = assetInfoTask;
                        try {
                            // The asset path is the playlist folder joined with the item URI, or
                            // the URI alone when there is no folder. Example: folder "music" and
                            // URI "a.mp3" give "music/a.mp3".
                            String filePath;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = item.uri;
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + fileName;
                            else
                                filePath = fileName;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened by descriptor, which leads to the toast below.
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared, so no stale fetch
                            // is restored, and the error toast is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio391184.this, R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Stored in trackInfoTask so that cancelling the dialog or destroying the
                        // activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo info) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        new Audio391184TrackInfoReadyListener(Audio391184.this, item).onTrackInfo(info);
                                    }
                                });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                } else if (isNewBadHtml(item.uri)) {
                    // Live streams fetch status metadata only when the URL differs from the last
                    // one that failed. Otherwise the dialog opens at once with empty metadata,
                    // which shows no stream block.
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(
                            new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public final void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // onLoaded follows with StreamMetadata.empty(). Codes -3 and -1
                                    // keep the URL, so the next request skips the fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                    // Kept in trackInfoTask so the progress dialog's cancel handler can abort the
                    // live fetch too.
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    // Same URL as the last failure: the dialog opens right away without a network
                    // attempt.
                    showTrackInfo(item, StreamMetadata.empty());
                }
                break;
            }
        }
    }

    /**
     * Builds the listening-to share text for one item. A title is followed by the non-empty
     * artist, album and year in parentheses and by the URI when the item has a URL. Without a
     * title, the URI alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist =
                        (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum =
                        (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear =
                        (trackYear != null && trackYear.length() > 0);
                // Example: title "Song", artist "A", album "B" gives "Song (A, B)"; with only
                // album "B" it gives "Song (B)"; with none of them just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = trackTitle + " (";
                    if (hasArtist) {
                        trackDescription += trackArtist;
                        if (hasAlbum) {
                            trackDescription += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                } else
                    trackDescription = trackTitle;
                // The URI is appended after a space only for URL items, and only on the titled
                // path.
                if (audioItem.hasUrl()) {
                    if (trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += audioItem.uri;
                }
            } else {
                // An untitled item with an empty URI leaves the description empty, yet it is still
                // wrapped in the listening-to string.
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    trackDescription = audioItem.uri;
            }
        }
        // The result is always the formatted listening-to string, even when the description is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * True for any non-null URL other than the last one recorded as failing; null never counts as
     * new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from the fetch callbacks. It clears the task state at once, then posts the dialog
     * swap to the handler so the dialog work runs on the thread that created the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The swap order: drop the progress dialog, fill the fields, reset the scroll to the
            // top, mark the info dialog as showing, then show it, so onPrepareDialog sees the new
            // values.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and optional stream metadata into the dialog fields. Album, artist and year
     * are always blanked here, so only title, stream status and description can show.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast = "";
        // Metadata is compared with StreamMetadata.empty() by reference, and the empty value
        // leaves the title as the item title alone.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a current song, it appears after a blank line. Example: item title "Radio" and
            // song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else trackInfoTitle = item.title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        // The description comes from the item whether or not metadata arrived.
        trackInfoDescription = item.description;
    }

    /**
     * Second step of setting a sound: checks the storage permission. When missing it asks for it,
     * with a rationale dialog first if Android suggests one. When granted it starts the service at
     * once. The action code and row are stored first so the asynchronous paths can resume.
     */
    private void requestRingtoneAccess(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button requests the permission with the stored code.
            // Negative, other buttons and cancelling all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is used as the permission request code,
                                        // so onRequestPermissionsResult receives the ringtone,
                                        // notification or alarm group id.
                                        ActivityCompat.requestPermissions(Audio391184.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        } else {
            // Permission already held: the sound is set straight away and the pending pair is
            // cleared, since no callback will follow.
            switch (requestCode) {
                case ITEM_CONTEXT_MENU_RINGTONE: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case ITEM_CONTEXT_MENU_NOTIFICATION: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ITEM_CONTEXT_MENU_ALARM: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * First step of setting a sound on API 23 and above: explains the need, then opens the system
     * screen that grants write-settings access to this package, and onActivityResult resumes the
     * flow.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen is opened with REQ_WRITE_SETTINGS, and
                                // onActivityResult checks that code before continuing.
                                Intent requestPermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestPermissionIntent.setData(
                                        Uri.parse("package:com.MiviVan"));
                                startActivityForResult(requestPermissionIntent, REQ_WRITE_SETTINGS);
                                break;
                            }
                            case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Shows a message dialog with OK and Cancel. Both buttons go to the same click listener, which
     * tells them apart by the button constant, and dismissing without a button runs the cancel
     * listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener alertPositiveListener,
                                      DialogInterface.OnCancelListener alertCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, alertPositiveListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, alertPositiveListener);
        alertBuilder.setOnCancelListener(alertCancelListener);
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Tints the shuffle button by mode: SEQUENTIAL resets the icon and uses the muted iconColor,
     * SHUFFLE keeps the icon and uses the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                // The icon is not swapped for SHUFFLE; only the tint changes.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat mode on its button. OFF uses the plain icon with the muted tint, ONE_TRACK
     * the repeat-one icon with the accent, and ALL_TRACKS the plain icon with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                // The icon shape tells ONE_TRACK and ALL_TRACKS apart, since both end with the
                // accent tint.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat modes live in a private preferences file shared by every activity that
     * opens this name, unlike the list position, which uses getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored, so it returns null
     * only when no preferences object is available. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // The default is a constant name, so a first run yields OFF rather than null.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * The saved preference wins. Only when it cannot be read does the mode come from the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // Reached only when loadSavedRepeatMode returned null.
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

    /**
     * Reads the saved shuffle mode the same way, with SEQUENTIAL as the default and the same
     * valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * The lookup order matches getRepeatMode: preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    /**
     * Applies a shuffle mode to the screen's list and the service's list, updates the button,
     * persists the choice and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // The service's list gets the mode too, but it is reshuffled only when its order differs
        // from the screen's list. When both are the same object, it was just shuffled above, and a
        // second shuffle is skipped.
        Playlist serviceList =
                audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // Without a screen playlist, the service list is always reshuffled when turning
                // shuffle on.
                if (playlist != null)
                    shuffle = !serviceList.hasSameOrder(playlist);
                if (shuffle) serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode reads the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * Pushes the mode into the service, so playback follows it, and into the screen's list, then
     * persists it like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks the playlist service to load the saved JSON playlist, treating a file older than maxAge
     * milliseconds according to that service's rules. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent expandIntent = new Intent("com.MiviVan.Audio391184.PlaylistManager.action.LOAD",
                null, this, Audio391184_PlaylistManager.class);
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391184_playlist.json");
        // onCreate passes one day, or 0 while track info is being restored; onRestart passes one
        // day.
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);
    }

    /**
     * Asks the playlist service to rebuild the list from the resource arrays and save it
     * afterwards. The empty built playlist is placed in the service first, so it carries key,
     * origin, modes and id, and the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.MiviVan.Audio391184.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio391184_PlaylistManager.class);
        // Key, origin and id repeat the values onCreate uses for a non-expandable list, so the
        // expanded list compares as the same playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio391184/playlist_24";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // setCurrentPlaylist is a static hand-off: the service picks up this template instead of
        // receiving it in the intent.
        Audio391184_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio391184_track_files);
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio391184_track_titles);
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio391184_track_descriptions);
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio391184_track_types);
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391184_playlist.json");
        // Saving after expansion writes the JSON file that later startPlaylistLoad calls read.
        expandIntent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshMenu();
    }

    /**
     * Moves a freshly loaded or expanded list into the service while keeping the service's current
     * track. Without a service or new list nothing happens.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null) return;
        if (newPlaylist == null) return;
        Playlist targetPlaylist = audioService.getPlaylist();
        if (targetPlaylist != null) {
            // Playlist.prepare is called before the comparisons below.
            Playlist.prepare();
            // When the service list does not match the screen's old list, the new list must at
            // least be the same playlist as the service's; otherwise the service plays something
            // unrelated and is left alone.
            if (!targetPlaylist.matches(playlist)) {
                if (!targetPlaylist.isSameAs(newPlaylist)) return;
                // The service list's index is trusted only if its item is the service's current
                // item. Otherwise the current item is searched in the new list, first as an item,
                // then by URI.
                int index = targetPlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(targetPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Example: the service plays item X and the new list holds X at row 4, so
                        // index becomes 4; if X is absent by item and by URI, index stays -1.
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        index = -1;
                }
                // A -1 or out-of-range index leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied so the rows of the new list show the same playing or
            // paused mark.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The new list is always handed over except in the unrelated case above. The start
        // position reset prevents a jump to an old offset.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Stores the status text, which is saved across recreation, and shows it. The view is looked
     * up again after onStop or playTrackAt clear it.
     */
    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        // A null view field means the layout was not searched yet or the field was reset; if the
        // lookup fails, only the stored text changes.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time label setters cache their view on first use; a missing view just drops the text.
     */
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
     * Starts the blink controller that toggles the current-time label, used while this playlist is
     * paused.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops blinking and makes the label visible again, but only when the label view is known;
     * otherwise it does nothing.
     */
    private void stopBlinking() {
        if (blinker != null)
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * True only when the service is present and holds a playlist that isSameAs this screen's. Most
     * UI updates and receiver handling depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Static so the background CacheUpdateTask can call it with its activity. A file counts as
     * cached only if the cache service is bound, the name is non-empty and the resolved file
     * exists.
     */
    private static boolean isCachedFile(Audio391184 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Rebuilds the player bar from the service. When the service plays this list, the seek bar,
     * title, times and buttons reflect the track and the poll loop restarts. Otherwise everything
     * shows the idle state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only for this screen's playlist; any other state disables
            // it, so the user cannot seek another list.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                String timeText = "";
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title from the service is taken only when no title is shown yet or the
                    // placeholder is shown, so error text or newer text is not overwritten.
                    if (trackTitleView == null
                            || currentTrackTitle == null
                            || currentTrackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    // Current and total times fall back to 0:00 when the service reports -1. The
                    // max is set from getDuration above, which comes before setting progress.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        timeText = TimeFormatter.format(totalTime);
                    else
                        timeText = "0:00";
                    setTotalTimeText(timeText);
                    // The one-second poll starts only while playing; the runnable reschedules
                    // itself after that.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // A new listener is installed each time. Only user drags seek, and only while the
                // service still holds this playlist, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    String timeText;
                                    // The seek is skipped if the service switched to another list
                                    // after this listener was set.
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);
                                    timeText = TimeFormatter.format(progress);
                                    setCurrentTimeText(timeText);
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The button state follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled seek bar at 0, play button shown, 0:00 times, the no-track
                // title, no blinking, and the rows redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * scroll row, then decides auto-play when a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls just swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio391184));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The scroll position is restored after each swap, so a refresh keeps the user's place.
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean playThis = false;
                // Auto-play starts only if the service is stopped, or is paused on a different
                // list. A paused session of this same list is left for the user to resume.
                // autoPlayTrack is cleared either way. Without a service, both flags are kept for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean currentlyPlaying =
                            playlist.isSameAs(audioService.getPlaylist());
                    // A stopped service always starts playing. A paused one starts only when
                    // paused on a different list, and a playing service is never interrupted.
                    if (audioService.isStopped()) {
                        playThis = true;
                    } else if (audioService.isPaused()) {
                        // Example: the service is paused on this same list, so currentlyPlaying is
                        // true, playThis stays false and the session waits for the user.
                        playThis = !currentlyPlaying;
                    }
                    if (playThis) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    boolean currentlyPlaying =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playThis = true;
                    } else if (audioService.isPaused()) {
                        playThis = !currentlyPlaying;
                    }
                    if (playThis) {
                        playTrackAt(0);
                    }
                } else return;
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Makes a row current and starts it through the service. Nothing plays when the adapter has no
     * item at that index or no service is bound.
     */
    private void playTrackAt(int index) {
        // The playlist cursor moves even when playback cannot start, so the highlight still
        // follows the tap.
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; a missing adapter or
        // out-of-range index gives null and stops here.
        if (adapter != null) audioItem = (AudioItem) adapter.getItem(index);
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this list before the play intent, so the index in the
                // intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the title view forces refreshPlayerUi to take the new track's title
                // instead of keeping the old one.
                trackTitleView = null;
                // If the connection was lost, the play intent also rebinds, and onServiceConnected
                // refreshes the UI; otherwise the UI refreshes right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: another screen's list is playing, so showPause is false and the play button
        // shows even though audio runs.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the current playlist to the playlist service through its static slot and asks it to
     * write the JSON file; PLAYLIST_SAVED is broadcast afterwards.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.MiviVan.Audio391184.PlaylistManager.action.SAVE",
                null, this, Audio391184_PlaylistManager.class);
        saveIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391184_playlist.json");
        // The playlist is placed before startService, because the service reads the static slot
        // rather than the intent.
        Audio391184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view. If the options menu is not built yet, a flag is set
     * instead, and onCreateOptionsMenu expands it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The request is consumed once applied, so recreating the menu does not expand it
            // again.
            progressStartPending = false;
        } else progressStartPending = true;
    }

    /**
     * Collapses the refresh item's action view if the menu exists. A pending request is cancelled
     * either way.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            SharedPreferences prefs = null;
            // No fully visible row, as in an empty list, gives NO_POSITION, which is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Playback state and current track are written only when a playlist exists;
                    // the scroll row is written regardless.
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
     * Scrolls to the stored row, or to 0 on first use. The stored playback state and track index
     * are not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = null;
        int pos = 0;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            // scrollToPosition with a row beyond the list does no harm if the list shrank since it
            // was saved.
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Treats a missing telephony service as phone-capable; only a reported PHONE_TYPE_NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager returns true, which keeps the ringtone entry available.
        if (telephonyManager == null) return true;
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of setting a sound: validates storage, playlist, row and item type, then hands
     * the item, its folder and the type to SetRingtoneService. Every failed check shows its own
     * toast, and the result comes back by broadcast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // any device. Example: on a device without phone support, TYPE_ALARM
                        // passes while TYPE_RINGTONE shows the unavailable toast.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the toast names the requested type
                        // through getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string. The callers pass only the three types
     * handled here, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Handles the playlist service's results for load, expand and error, and always runs on the
     * main thread because delivery is through LocalBroadcastManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces the screen's list, takes on the saved modes, is synced into
            // the service, drawn and saved again, and then the player bar is refreshed.
            if ("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing this screen's old list is decided before the
                // list is replaced. A service with no list counts as matched, and no service
                // counts as unmatched.
                boolean playerMatched = true;
                if (audioService == null)
                    playerMatched = false;
                else if (audioService.getPlaylist() != null)
                    playerMatched = audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the static slot the service filled; null leaves
                // everything unchanged.
                Playlist newPlaylist = Audio391184_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist keeps the service's current track. The extra hand-over below
                    // also applies when the service had no list or the old list.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading rewrites the JSON file with the modes just
                    // applied.
                    savePlaylistFile();
                    // When the service held the old list, or no list at all, it now gets the new
                    // one even if syncPlaylist returned early.
                    if (playerMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Blinking restarts if the new list is paused in the service.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays and the
                // flow continues with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving, since the expand request already
                // asked for saving, and without a player-bar refresh. The spinner is hidden after
                // an expand event even when no playlist was delivered.
                boolean playerMatched = true;
                if (audioService == null)
                    playerMatched = false;
                else if (audioService.getPlaylist() != null)
                    playerMatched = audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio391184_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The service receives the expanded list only when it was playing the old one
                    // or had none.
                    if (playerMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshMenu();
            } else if ("com.MiviVan.Audio391184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MiviVan.Audio391184.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name. Only ERROR_EXPANDING changes the
                // UI here, by hiding the spinner; other statuses are ignored.
                String statusCode = intent.getStringExtra(
                        "com.MiviVan.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the player bar in step with the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or any broadcast before the service is bound, are
            // ignored, so another screen's playback does not change this one.
            if (!isCurrentPlaylistPlaying()) return;
            // The state extra holds a PlaybackState name, and valueOf turns it back into the
            // constant.
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // An extra that is not a PlaybackState name makes valueOf throw
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and rewinds the bar to
                    // 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped rewinds the bar and shows play. A real title is blanked, while the
                    // no-track placeholder stays as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Example: the title shows "Song" and the state becomes Stopped, so it
                        // becomes ""; if it already shows the placeholder, it stays.
                        if (currentTrackTitle != null
                                && !currentTrackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing does a full refresh, which also restarts the one-second poll loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the playing or paused mark on the current
                // row follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions are applied only while the seek bar reference exists; after
                // onStop it is null and the update is dropped.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else {
                // An empty now-playing text shows the placeholder. A non-empty text that arrives
                // while stopped blanks the title when a real title was already shown.
                if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                            intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else if (audioService != null)
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            if (currentTrackTitle != null
                                    && !currentTrackTitle.equals(getString(R.string.no_track)))
                                trackTitle = "";
                    setTrackTitle(trackTitle);
                } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A service error message replaces the title line.
                    if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                        String errorMessage =
                                intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                        if (errorMessage != null) setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist track with the current cache
     * settings, file presence and playback state. It runs off the main thread and returns whether
     * any entry changed, so onPostExecute knows whether to redraw the rows.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio391184 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Two loops: with the audio service bound, play and stream states are updated as well;
         * without it, only pin flags and download states are corrected. Each loop checks
         * isCancelled per track, so cancellation in onStop stops it early.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean modified = false;
            // Nothing is done without a playlist or a bound cache service, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCachingEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                // The current item is taken only when the service plays this list; otherwise
                // AudioItem.empty() serves as the comparison value.
                if (activity.audioService != null) {
                    boolean isActivePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Using the empty item here makes isPlayingTrack false for every row when
                    // another list is playing.
                    if (isActivePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    AudioItem trackItem = null;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String trackUrl = trackItem.uri;
                        // Only tracks that already have a cache entry get their pin and download
                        // state corrected.
                        boolean isPlayingTrack = trackItem.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(trackUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            // A pinned entry loses its pin when caching is off or its file is
                            // gone. A downloaded, unpinned entry is pinned when caching is on and
                            // the file exists, and otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!isCachingEnabled || !isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(trackUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Example: caching is on and the file is present, so the entry is
                                // pinned; the file is missing, so the state becomes NONE.
                                if (isCachingEnabled && isCachedFile(activity, cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(trackUrl, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                            // With auto-download on, queued entries for downloadable non-live
                            // tracks are requested. PLAYING or STREAMING entries that are not the
                            // current track of the active list are marked STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // The state is read from the CacheItem obtained before the updates
                            // above.
                            if (isAutoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable()) {
                                    if (!trackItem.type.isLive())
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                if (!isActivePlaylist || !isPlayingTrack) {
                                    // Clears a leftover playing or streaming mark on rows that are
                                    // no longer current.
                                    activity.audioCacheService.setItemStatus(trackUrl,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                        }
                        // The current track of the active list gets STREAMING or PLAYING while the
                        // service plays, and PAUSED while paused. In any other service state the
                        // row is skipped and counts as unchanged.
                        if (isActivePlaylist && isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            trackUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A stopped service leaves the current row as it is.
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUrl,
                                            CacheItem.CacheState.PAUSED);
                                } else
                                    continue;
                            }
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service, only the pin and download corrections run;
                    // entries that need no change continue without setting modified.
                    int trackCount = activity.playlist.size();
                    AudioItem trackItem = null;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String trackUrl = trackItem.uri;
                        if (activity.audioCacheService.containsItem(trackUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            // A pinned entry whose file still exists while caching is on needs no
                            // change, so the loop moves on.
                            if (cacheItem.pinned) {
                                if (!isCachingEnabled
                                        || !isCachedFile(activity, cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(trackUrl, false);
                                else
                                    continue;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The downloaded case matches the first loop, but here any other
                                // state counts as unchanged.
                                if (isCachingEnabled && isCachedFile(activity, cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(trackUrl, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                            } else
                                continue;
                            // Reached only when one of the branches above changed the entry.
                            modified = true;
                        }
                    }
                }
            }
            // The Boolean is boxed into the Object result type of the raw AsyncTask.
            return modified;
        }

        /**
         * Runs on the main thread after doInBackground and redraws the rows only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean modified = (Boolean) resultObject;
            // A cancelled task never touches the list, even if its background pass had already
            // changed entries.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
