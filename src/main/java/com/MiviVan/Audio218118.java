/*
 * An activity that shows an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and seeking.
 * onCreate either builds the playlist from resource arrays or, for an expandable playlist, asks
 * the Audio218118_PlaylistManager service to load a saved JSON copy. The manager answers with
 * local broadcasts, and PlaylistManagerReceiver then swaps in the new list and hands it to the
 * audio service. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop undoes all of it, so the service reference is only live between those calls. Playback
 * changes arrive as AudioServiceReceiver broadcasts and through a one-second progressUpdater loop,
 * while shuffle and repeat modes persist in SharedPreferences.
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
 * Implements the button click listener and both PlaylistAdapter callbacks, which is why
 * refreshList passes this activity to the adapter constructor twice as listener; row taps arrive
 * in onItemClick and long presses build their menu in onCreateItemContextMenu.
 */
public class Audio218118 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group id and the track index as its item id, and onContextItemSelected switches on the
     * group; the switch also handles the bare values 11, 12, 13 and 19.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_START_PLAYING = 14;
    private static final int CONTEXT_MENU_START_PAUSED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    /**
     * These request codes hold the same values (1, 2, 3) as CONTEXT_MENU_RINGTONE,
     * CONTEXT_MENU_NOTIFICATION_SOUND and CONTEXT_MENU_ALARM_SOUND, because onContextItemSelected
     * passes the menu constant straight into requestRingtonePermission as the request code;
     * changing one set without the other breaks the mapping to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and matched in onActivityResult; it travels on a different channel from the runtime
     * permission codes above.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK are written to the activity's own
     * getPreferences file by saveListPosition; only the list index is read back, by
     * restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * These two keys live in the named preferences file from getPrefs and hold enum constant
     * names; the load methods pass the stored string to valueOf, so a stored value must exactly
     * match a ShuffleMode or RepeatMode constant.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. KEY_GETTING_TRACK_INFO
     * holds the parcelable pending item, and its presence alone tells onCreate that a track-info
     * lookup was running when the activity was torn down.
     */
    private static final String KEY_STATUS = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * -1 marks the theme colour as not yet resolved; onCreate replaces it from ThemeHelper, and
     * the share actions pass it to ThemeHelper.getDisplayName.
     */
    int themeColor = -1;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reset to false in onCreate and read in onServiceConnected and refreshList, where a true
     * value starts track 0 and is then cleared.
     */
    private boolean startPlaybackPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The uri that hasNewHtml compares against. A live item whose uri equals it skips the network
     * lookup in onPrepareDialog and shows with empty metadata; the value survives recreation
     * through KEY_LAST_HTML.
     */
    volatile String lastHtml;
    /**
     * The running track-info lookup task. It is cleared when results arrive, when the progress
     * dialog is cancelled, and in onDestroy, where it is also cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog only fills the
     * dialog when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields are the dialog's content. showTrackInfo fills them and
     * onSaveInstanceState stores them, so a recreated activity can show the same dialog without a
     * new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area, captured in onSaveInstanceState and applied
     * in onPrepareDialog after layout; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * One Toast reused by showToast, so quick shuffle or repeat changes replace the message text
     * instead of queueing a separate toast for each change.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True when the playlist is loaded and expanded through the playlist manager service instead
     * of being built from resources; it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the Bundle.
     */
    private boolean needRefresh;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu calls showRefreshProgress again when it is set, and both progress
     * helpers reset it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and reset on every onPause.
     */
    private boolean retainedInstance;
    /**
     * Taken from the service binder in onServiceConnected and set to null in onDestroy. Code
     * either checks it for null or goes through isCurrentPlaylistPlaying, which is only true when
     * it is non-null.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindingInProgress is raised before
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still waiting for its connection is also released.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Cache service reference and flag, set by cacheConnection; the context menu download and
     * delete actions fall back to plain service intents when the reference is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; doInBackground reads the activity's playlist, audio service
     * and cache service through its activity field.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheRequestTask;
    /**
     * Feature switches for the context menu entries and the toolbar share action; sharing starts
     * disabled, so onCreateOptionsMenu removes the share item and no share entry is added to row
     * menus.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Background colour from the toolbar palette, stored by onToolbarSwatchReady and painted onto
     * the music controls.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blinker runnable on each run, so the current-time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so runnables posted from showTrackInfo and the
     * lookup error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static boolean keepScreenOnFlag = true;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. onServiceConnected or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The parent activity class names come from the string-array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Define the parent template activities
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One ParentChecker shared by all instances, used by isParentReachable with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Use the shared ParentChecker instance
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the fixed type string and appends a suffix, giving "audio_event"; the callers do
     * not use the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view lookups and the RecyclerView setup must finish before the playlist branch below,
     * because refreshList attaches an adapter and scrolls through layoutManager. A saved state
     * restores dialog and refresh fields before the code decides whether to start a playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218118_activity_title);

        // The control bar is inflated from music_controls into the stub; passing NO_ID to
        // setInflatedId leaves the inflated root with the id from its own layout instead of the
        // stub's id.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a click listener, so a local variable is
        // reused for them.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Expected to exist in audio_main; later code such as refreshList's callers and the
        // receivers call recyclerView.getAdapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this when content changes do not change the layout size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still at the -1 sentinel, so a value set earlier is kept.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // restore the state
        boolean gettingTrackInfo;
        // On recreation the dialog and refresh fields come back from the Bundle; a fresh start
        // leaves them at their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
            // A non-null restored item means a lookup was running before recreation;
            // gettingTrackInfo then forces an immediate playlist load below.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS);
            // A restored status text is pushed into the title view right away; setTrackTitle
            // stores it in statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh spinner and menu state; on a fresh start they
            // keep their field defaults of false.
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else{
            gettingTrackInfo = false;
        }

        // The launching intent is only read on a fresh start. After recreation autoPlayTrack stays
        // -1, so a rotation does not replay the requested track.
        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            // see if we were started from a notification
            final String EXTRA_PLAYTRACK = "AutoPlayTrack";
            autoPlayTrack = startingIntent.getIntExtra(EXTRA_PLAYTRACK, -1);
            final String EXTRA_NOTIFICATION = "fromNotification";
            startingIntent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        }

        // Cleared on every creation; nothing in this class sets it to true, so only autoPlayTrack
        // starts playback when the service connects.
        startPlaybackPending = false;

        // When the manager is not already loading this playlist, this branch decides between a
        // managed load and a resource-built list. Otherwise a load is running and its broadcast
        // will deliver the list.
        if (!Audio218118_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218118_track_types,
                    R.array.Audio218118_track_files);
            // For an expandable playlist a load is requested from the manager service, and the
            // list arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {

                needRefresh = true;
                // Max age in milliseconds handed to the manager's LOAD action.
                long age = 86400000L;  // 24 hours
                // When the track info dialog is showing or a lookup was running, the age drops to
                // 0. For example, rotating the screen during a lookup asks for a load with max age
                // 0 instead of 86400000.
                if (showingTrackInfo || gettingTrackInfo) {
                    age = 0L;
                }
                schedulePlaylistLoad(age);
            }
            else{
                // build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key, origin, modes and id match the ones expandPlaylist puts on its builder,
                // so the two ways of making this playlist produce lists with the same identity
                // fields.
                builder.key = "Audio218118/playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio218118_track_files,
                        R.array.Audio218118_track_titles,
                        R.array.Audio218118_track_descriptions,
                        R.array.Audio218118_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the activity class name, "com.MiviVan.Audio218118".
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // fill the RecyclerView
                refreshList();
            }
        }
        else{
            // A load is already in progress. A fresh instance works out expandability from the
            // resource arrays, while a recreated one keeps the flags restored above.
            if (savedInstanceState == null) {
                // assume the playlist can be expanded to add more items
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218118_track_types,
                R.array.Audio218118_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; before the menu exists
            // this only sets progressWhenReady, and onCreateOptionsMenu applies it.
            if (Audio218118_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the primary colour from the toolbar theme attribute
        // instead of using a supplied colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // set the content view
        setContentView(R.layout.audio_main);
    }

    /**
     * The item whose details are being fetched. The context menu sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog reads it to start the lookup, and
     * completion, cancellation or an error clears it; onSaveInstanceState only stores it while
     * non-null.
     */
    AudioItem pendingItem;

    /**
     * Receives lookup results from the callbacks and posts all dialog work to handler, so it runs
     * on the main thread whatever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // prepare for updating the new trackInfo data
        infoTask = null;
        // The task and pending item are cleared before the post, so an onSaveInstanceState that
        // runs in between no longer records a lookup as in progress.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // Removing the progress dialog discards it fully, so the next lookup builds a
                    // fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // update the track info data members
                    String newLine = System.getProperty("line.separator");
                    // Compared by reference against the shared empty instance. With real metadata
                    // the title gains the stream's song title after a blank line; for example,
                    // item "Morning Show" with song "Track A" becomes "Morning Show", two line
                    // separators, then "Track A". An empty song title leaves just the item title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        String streamTitle = metadata.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle += newLine + newLine + streamTitle;
                        }
                        String onlineText;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        }
                        else{
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        // Five lines are built: online status, current and unique listeners, peak
                        // listeners, max listeners, then bitrate, with no separator after the last
                        // line.
                        String text = onlineText + newLine;
                        text += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newLine;
                        text += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        text += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        text += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = text;
                    }
                    else{
                        // Without metadata only the item title is used, and the empty statistics
                        // text makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path always blanks artist, album and year, so those sections are hidden
                    // in dialogs it opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // scroll the description to top (default value)
                    trackInfoScrollY = 0;

                    // activate the dialog
                    showingTrackInfo = true;
                    // onCreateDialog builds the dialog view once; onPrepareDialog runs before
                    // every show and copies the fields above into it.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Binds both services and registers three local receivers. updatePlayerUi runs at the end,
     * before any connection can arrive, so the bar first shows the stopped state until
     * onServiceConnected refreshes it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get the audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            // Raised before binding so a second onStart, or an onStop before the connection
            // arrives, sees that a bind is outstanding. Both services are bound under the same
            // flags, so onStop unbinds them together.
            bindingInProgress = true;
            Intent intent = new Intent(START_ACTION, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain intent; its connection callback selects and
            // merges the cache files.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. The null checks keep a receiver from being registered twice, and
        // onStop nulls each one after unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(POSITION_CHANGED_BROADCAST);
            filter.addAction(TRACK_CHANGED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the result and error actions of SetRingtoneService started by setAsAudio.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, not-loaded, save, expand and error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar, times and buttons from whatever service state is known at this
        // point.
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache task,
     * releases both bindings and all receivers, and drops cached views so they are found again
     * after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only managed playlists are persisted; a resource-built list is rebuilt on each creation.
        if (playlistExpandable) {
            if (!Audio218118_PlaylistManager.isSaving(this)) {
                // save the playlist
                savePlaylist();
            }
        }

        // cancel(true) asks the task to stop; doInBackground checks isCancelled before each item
        // and onPostExecute skips the adapter refresh when cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio player service
        if (serviceBound || bindingInProgress) {
            // Also unbinds a requested bind that onServiceConnected has not reached yet.
            unbindService(playerConnection);
            // Both connections are released in the same step they were bound in, and both flags
            // are reset so the next onStart binds again.
            unbindService(cacheConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // unregister the broadcast receivers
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

        // With trackTitleView null, updatePlayerUi's title condition holds again, so the title is
        // reloaded from the service after a restart; progressUpdater also stops rescheduling once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The refresh item is collapsed, and progressWhenReady is cleared so a later menu build
        // does not reopen the spinner.
        hideRefreshProgress();
    }

    /**
     * Stores the track info dialog state and the refresh flags for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written only while non-null, so onCreate's getParcelable returns null when no lookup was
        // running.
        if (pendingItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(KEY_LAST_HTML, lastHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save the scroll property in the track info view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH, needRefresh);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that this instance is going through a configuration change before the framework keeps
     * the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position each time the screen loses focus; refreshList scrolls back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Also records the playlist's playback state and current index when a playlist exists.
        saveListPosition();

        retainedInstance = false;
    }

    /**
     * On return from the stopped state, a managed playlist is refreshed according to the status
     * the manager recorded; resource-built playlists are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // resume the ad manager
            AdManager.refresh();

            // EXPANDED leads to a new expansion and an early return; SAVED schedules a load with
            // the 24-hour max age; any other status does nothing here.
            PlaylistStatus status = Audio218118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand the playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long delay = 86400000L; // 24 hours
                schedulePlaylistLoad(delay);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any lookup and forgets the service reference before the framework destroys the
     * activity.
     */
    @Override
    public void onDestroy() {

        // cancel any running task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cleared so the lookup result no longer has an item waiting for it.
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The request code and track index held while a confirmation dialog, the permission prompt or
     * the write-settings screen is open, because those callbacks only return a request code.
     * pendingRingtoneType holds the track index passed in; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * requestCode is one of the REQUEST_ codes and trackIndex the playlist row. With storage
     * permission already granted it calls setAsAudio at once; otherwise the request goes through a
     * rationale dialog or the system prompt, and onRequestPermissionsResult completes it using the
     * pending fields.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked because the chosen audio is saved to external storage
        // for the system to use.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true once the user has declined before without choosing never
            // to be asked again; the explanation dialog then comes first and OK triggers the real
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int index) {
                        // OK requests the permission with the stored code; cancel, the negative
                        // button or any other button clears the pending pair so no later result
                        // acts on it.
                        switch (index) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // the yes (ok) button was clicked
                            ActivityCompat.requestPermissions(Audio218118.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // the no (cancel) button was clicked
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                };
                showConfirmDialog(title, listener, cancelListener);
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; for example, code 2 with track 5
            // becomes setAsAudio(5, TYPE_NOTIFICATION). An unknown code does nothing, and the
            // pending pair is cleared either way.
            int type;
            switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsAudio(trackIndex, type);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsAudio(trackIndex, type);
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                type = RingtoneManager.TYPE_ALARM;
                setAsAudio(trackIndex, type);
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The grant result only carries the request code, so the track index comes from
     * pendingRingtoneType saved before the prompt. An empty grantResults array means the prompt
     * was dismissed, and the pending pair is cleared after every outcome, including codes handed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted; go ahead and save the ringtone
                setAsAudio(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND_PERMISSION:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted; go ahead and save the ringtone
                setAsAudio(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND_PERMISSION:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted; go ahead and save the ringtone
                setAsAudio(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
     * color -1 means resolve the primary colour from the toolbar theme; any other value is used
     * directly. The accent starts equal to the primary colour and is replaced by the theme's
     * secondary colour when the theme attribute resolves. Play, pause, previous, next, title and
     * both times get the primary colour, and the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(int color) {
        // If the toolbar theme attribute does not resolve, primaryColor keeps its previous value,
        // which is the field's initial constant on the first call.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // default accent color is primary colour
        accentColor = primaryColor;

        // getSecondaryColor receives primaryColor as its second argument.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }

        // apply the colors to music controls
        ImageView play = (ImageView) findViewById(R.id.play);
        // Each control is looked up and skipped when missing, since the stub inflation may have
        // produced no layout.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime =  (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Initial colours, used until applyThemeColors resolves real ones and kept when the toolbar
     * theme attribute does not resolve.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Connection to AudioService. On connect it syncs the playlist with what the service holds,
     * applies any pending autoplay, and refreshes the UI and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference object whose get() yields the service instance.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI refresh happens before the playlist sync below, so it reflects whatever list
            // the service already had.
            updatePlayerUi();

            // If this playlist is paused in the service, the time display starts blinking.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // When this screen's list is paused in the service, the blinker makes the
                // current-time text flash.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Only runs once both a local playlist and the service exist; otherwise the mode
            // indicators below are still refreshed.
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // An empty service receives this list without auto-start. If the service already
                // holds the same playlist, this screen adopts the service's instance and hands it
                // to the adapter, so the current index and state are shared. A different playlist
                // in the service is left alone.
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else{
                    // verify that the playlist is the same that is involved in playing or is paused
                    if (playlist.isSameAs(playingList)) {
                        // get the updated playlist reference
                        playlist = playingList;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // force a refresh of the RecyclerView
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }

                // An autoplay index from the launching intent wins over startPlaybackPending, and
                // both are cleared once used. For example, a launch with AutoPlayTrack 3 plays
                // track 3 here and resets autoPlayTrack to -1.
                int trackIndex = autoPlayTrack;
                if (trackIndex >= 0) {
                    playTrack(trackIndex);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }

            }

            // The indicators are refreshed because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file named by
     * AUDIO_CACHE_FILENAME and then passes this screen's own cache file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The file is selected first, then the merge call follows.
            cacheService.selectFile(AUDIO_CACHE_FILENAME);

            // merge the existing audio cache file
            String CACHEFILE = "Audio218118_cache.dat";
            cacheService.mergeAndDelete(CACHEFILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cached task reference is dropped along with the flag.
            cacheBound = false;
            cacheRequestTask = null;
        }
    };


    /**
     * True only for the MEDIA_MOUNTED state; read-only, removed or shared storage all return
     * false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Runs a chain of checks, each ending in a long toast and a return: storage mounted, playlist
     * present, index valid, not a live stream, and a telephony device for ringtones. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type, and its
     * outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsAudio(int index, int type) {
        if (!isExternalStorageMounted()) {
            // external storage is not available; cannot save audio here
            String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
            return;
        }

        // finally, get the selected audio item
        AudioItem audioItem = null;
        // A missing playlist and an invalid index take different messages. For example, an index
        // of -1 left by cleared pending fields finds a playlist but no item, which leads to
        // error_could_not_get_selected_item.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        }
        else {
            String errorText = getString(R.string.error_no_playlist);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
            return;
        }

        // make sure that we could get the current audio item
        if (audioItem == null) {
            // Reached when the index was out of range or the playlist returned no item.
            String errorText = getString(R.string.error_could_not_get_selected_item);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
            return;
        }

        // Live streams have no fixed file to save, so they are refused with a message naming the
        // requested type.
        if (audioItem.type.isLive()) {
            // unable to set stream as audio
            String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on devices without a phone.
        boolean hasPhone = hasPhone();
        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
            // unable to set audio on Wi-Fi only device
            String errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, errorText, duration).show();
            return;
        }

        // set the audio item
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The extras carry the item itself, the playlist folder and the RingtoneManager type.
        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Also used by onCreateItemContextMenu to hide the ringtone entry.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as having a phone.
        if (telephonyManager == null) {
            return true;
        }
        // PHONE_TYPE_NONE is the only type counted as having no phone.
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    // toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible and inverts
            // blinkVisible; nothing happens until setTimeCurrent has found the view.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour, and SHUFFLE keeps the current icon
     * tinted with the primary colour, so the primary tint marks shuffle as on. Any other mode
     * redraws the icon in accent and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color;
        // Only the SEQUENTIAL and default branches set the drawable; the SHUFFLE branch only
        // changes the tint.
        switch (mode) {
            case SEQUENTIAL:
                drawShuffleIcon(indicator);
                color = accentColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                drawShuffleIcon(indicator);
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses the Resources.getDrawable overload that takes no theme.
     */
    private void drawShuffleIcon(ImageButton indicator) {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    }

    /**
     * OFF shows the plain repeat icon in accent, ONE_TRACK shows the repeat-one icon in primary,
     * and ALL_TRACKS shows the plain icon in primary; the final setColorFilter applies the chosen
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                // show the grayed out repeat icon
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                // show the repeat one icon using primary color
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            // The theme colorPrimary filter set in this case is replaced by the setColorFilter
            // call after the switch, so primaryColor is what remains.
            case ALL_TRACKS:
                // show the repeat all icon using primary color
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                // the default with repeat off icon
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps a RingtoneManager type to a display string for error messages.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws. For example, a type of 7 gives "Invalid type: 7"; setAsAudio
            // only ever receives the three types above.
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return name;
    }

    /**
     * Shows a message with OK and Cancel buttons. Both buttons share one listener that tells them
     * apart by the which argument; back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Positive and negative buttons reach the same listener with BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Lets the callers clear their pending request when the dialog is dismissed without a
        // button.
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Receives the two outcome actions of SetRingtoneService that onStart registers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both recognised actions currently leave the screen unchanged.
            String action = intent.getAction();

            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }

            else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // hands the new playlist to the audio service, keeping the current track if it is still there
    private void syncAudioServicePlaylist(Playlist newList) {
        // Nothing happens until the service is bound and a list is supplied. A service with no
        // list simply receives the new one.
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                // Playlist.prepare runs before the comparisons that follow.
                Playlist.prepare();
                // The callers assign playlist to the new list before calling, so this compares the
                // service's list with the list being installed.
                if (!playingList.matches((Object) playlist)) {
                    // If the service is playing a different playlist, the service is left
                    // untouched and the method returns.
                    if (!playingList.isSameAs(newList)) {
                        return;
                    }
                    // Starts from the service list's own current index. That index is only trusted
                    // when the item at it is the service's current item; otherwise the current
                    // item is searched for in the new list, first as an item and then by uri. For
                    // example, if the playing track sits at index 6 of the reloaded list, index 6
                    // becomes current.
                    int trackIndex = playingList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(playingList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when the track left the list,
                    // leaves the new list's current index unchanged.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Installs the new list, with start position 0, in the service.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager's results; the LOADED and EXPANDED branches adopt the
     * manager's current list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load finished: the manager's list replaces the local one, is synced to the
            // service, redrawn and saved.
            if ("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is reassigned: true when the service holds no list or
                // holds the same playlist as the local one, so it then receives the new instance.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null || playingList.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                // The modes are read before the swap and written onto the loaded list, so the
                // user's current settings override whatever the saved file contained.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist listFromManager = Audio218118_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null) {
                    // A null list from the manager leaves the current list and UI as they are.
                    playlist = listFromManager;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends a SAVE request to the manager with the list just adopted.
                    savePlaylist();

                    // audioService is non-null here because isPlaying can only be true when the
                    // service was found bound above.
                    if (isPlaying) {
                        // refresh the audio service with the updated playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the blinker resumes if this list is paused in the service.
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a list, so an expansion from the resource arrays
                // starts.
                expandPlaylist();
            }

            else if ("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without the save call, since expandPlaylist
                // asks the manager to save after expanding. The spinner is hidden even when the
                // manager's list is null.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null || playingList.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist listFromManager = Audio218118_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // refresh the audio service with the updated playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Collapses the refresh item's action view and clears progressWhenReady.
                hideRefreshProgress();
            }

            else if ("com.MiviVan.Audio218118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.MiviVan.Audio218118.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING has a
                // visible effect, hiding the spinner.
                String text = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a string that names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates AudioService broadcasts into control-bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started elsewhere in the app leaves this bar unchanged.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if (STATE_CHANGED_BROADCAST.equals(action)) {

                // The state extra carries a PlaybackState constant name, which valueOf turns back
                // into the enum.
                String stateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets progress to "0:00". startBlinking stops any flashing of the time
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        break;
                    // Playing does a full UI refresh, which also starts progressUpdater while the
                    // service reports playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused shows the play button and starts the time text flashing.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets progress and buttons. It clears the title unless it already
                    // shows the no-track text; for example, a status of "Song A" becomes an empty
                    // title.
                    case Stopped:

                        // The seek bar is looked up again because onStop set the field to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);

                        startBlinking();

                        // clear the status text if it is not saying there is no track available
                        String noTrackText = getString(R.string.no_track);
                        // Only this branch checks statusText against the no-track string.
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                // Only applied while a seek bar is cached; the value is used both as bar progress
                // and as input to TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }

            else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {

                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // A missing or empty now-playing text is shown as the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    String noTrackText = getString(R.string.no_track);
                    // While the service is stopped, a non-empty now-playing text is blanked unless
                    // the title already shows the no-track string.
                    if (statusText != null && !statusText.equals(noTrackText)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if (TRACK_CHANGED_BROADCAST.equals(action)) {

            }

            else if (ERROR_BROADCAST.equals(action)) {
                // A non-null error message replaces the title text; a null one leaves the title as
                // it is.
                String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible once both buttons are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause only appears when the service is playing and holds this screen's playlist.
        final boolean playingList = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {

                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time and title views are found lazily on first use and then cached.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still records the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null uri is never new. For example,
     * with lastHtml null, any non-null uri counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Dispatches the control-bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play always installs this screen's list in the service first, then sends the play
            // action with the list's current index, or 0 when there is no playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    // Installing the list before the play action means the service plays this
                    // screen's tracks even if another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio218118.this,
                            audioService.getClass());
                    // The index comes from the playlist's cursor, which previous and next move
                    // while nothing is playing.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                // Pause and stop only send the service's own action intents, and only while the
                // service is bound.
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio218118.this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio218118.this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {

                // While this list is in the service, the service moves to the previous track.
                // Otherwise only the local cursor moves and rows are redrawn, so a later play
                // starts from the new position.
                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio218118.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    // Only the local list changes here; the service is not informed.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    String errorText = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorText, duration).show();
                }
            }

            else if (id == R.id.next) {

                // Same split as previous; the manual advance reason is passed to the local list.
                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, Audio218118.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    // MANUAL is the reason passed to the playlist's advance logic.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    String errorText = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorText, duration).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each
                // with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }

            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused. The info dialog's inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog dest;
        switch (dialog) {
            case DIALOG_TRACK_INFO:
              {
                // get the current track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreated activity will not show
                // the dialog again.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dest = builder.create();
                break;
              }

            case DIALOG_GETTING_TRACK_INFO:
              {
                // An indeterminate progress dialog stays up while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dest = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling it also cancels the running task and removes the dialog, but only
                // when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }

            default:
                // Other ids go to the superclass.
                dest = super.onCreateDialog(dialog);
                break;
        }
        return dest;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the view; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog destination) {

        super.onPrepareDialog(dialog, destination);

        // The view is only filled while showingTrackInfo is set and the view has been inflated.
        if (dialog == DIALOG_TRACK_INFO) {

            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {

                        // A null or empty title falls back to the track_has_no_title string.
                        String text = trackInfoTitle;
                        if (text != null && text.length() > 0) {
                            titleView.setText(text);
                        } else {
                            text = getString(R.string.track_has_no_title);
                            titleView.setText(text);
                        }
                    }

                    // Each section (artist, album, year, stream statistics, description) shows its
                    // heading, line and text only when its field is non-empty and hides all three
                    // otherwise. The artistView variable is reused for each section's text view.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, following the same show-or-hide rule.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoAlbum);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoYear);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoShoutcast);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoDescription);
                            artistView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would use the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the runnable runs, not when it is
                                // posted.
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
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }

        else if (dialog == DIALOG_GETTING_TRACK_INFO) {

            // The lookup depends on the pending item's kind: live streams use StreamInfoTask2,
            // packaged assets use AssetInfoTask, and other uris use StreamInfoTask. With no
            // pending item the dialog is removed and a "try later" toast appears.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {

                // For live streams the uri decides whether a network lookup is needed.
                if (audioItem.type.isLive()) {

                    String html = audioItem.uri;
                    // A uri equal to lastHtml skips the task and shows the item with empty
                    // metadata at once.
                    if (hasNewHtml(html)) {
                        pendingItem = audioItem;
                        StreamInfoCallback2 callback = new StreamInfoCallback2(audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        infoTask = task;

                        task.execute(html);
                    } else {
                        // The empty metadata takes showTrackInfo's no-metadata branch, showing
                        // only the item title and description.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Keeps the item pending while the task runs, so onSaveInstanceState records
                    // that a lookup is in progress.
                    pendingItem = audioItem;

                    StreamInfoCallback callback = new StreamInfoCallback(audioItem);
                    // Asset items are read through the AssetManager instead of a url.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {

                            String assetName = audioItem.uri;
                            // The asset path is prefixed with the playlist folder. For example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath;
                            if (folder != null && !"".equals(folder)) {
                               fullPath = folder + "/" + assetName;
                            } else {
                                fullPath = assetName;
                            }

                            // openFd throws IOException for a missing asset and also for an asset
                            // stored compressed in the package.
                            AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            assetTask.execute(descriptor);
                        } catch (IOException x) {
                            // On failure the task and pending item are cleared, then the removal
                            // and the "not available" toast are posted to the main thread.
                            x.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // show an unavailable file message
                                        String text1 = getString(R.string.track_info_not_available_message, audioItem.uri);
                                        Toast.makeText(Audio218118.this, text1, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {

                        // Non-asset, non-live items are read from their uri by StreamInfoTask.
                        String url = audioItem.uri;
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(url);
                    }
                }
            }
            else {

                // Reached when the dialog is shown with no pending item.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String message = getString(R.string.try_later);
                            Toast.makeText(Audio218118.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Adapts StreamInfoTask2 results for showTrackInfo; the item is fixed when the callback is
     * created.
     */
    class StreamInfoCallback2 implements StreamInfoTask2.AudioLoadListener {

        private AudioItem item;

        StreamInfoCallback2(AudioItem theItem) {
            item = theItem;
        }

        /**
         * Forwards the metadata with the remembered item.
         */
        @Override
        public void onLoaded(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            // onLoaded follows with StreamMetadata.empty(), which shows the item's title and
            // description.
        }
    }

    /**
     * Adapts TrackInfo results for non-live items and hands them to
     * Audio218118TrackInfoReadyListener.
     */
    class StreamInfoCallback implements TrackInfoListener {

        private AudioItem item;

        StreamInfoCallback(AudioItem theItem) {
            item = theItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // The task and pending item are cleared before the listener runs.
            infoTask = null;
            pendingItem = null;
            // A new listener is created for each result, with this activity and the remembered
            // item.
            new Audio218118TrackInfoReadyListener(Audio218118.this, item).onTrackInfo(info);
        }
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. It does so when the
     * service holds this playlist and otherwise resets everything to the stopped look.
     */
    private void updatePlayerUi() {

        // The seek bar is found again on every call, so this method also restores the field after
        // onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is only enabled and wired to the service while this screen's list is the one
            // in the service.
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The bar's maximum is the service's track duration.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced from the service only when the view was not cached
                    // yet, no status exists, or the status is the no-track text; this keeps a
                    // newer broadcast title from being overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // A position of -1 is treated as unknown and shows as progress 0 and "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Duration is read again for the total time text, where -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {

                        setTimeTotal("0:00");
                    }

                    // progressUpdater is only started while the service is actually playing; it
                    // reschedules itself every 1000 ms.
                    if (audioService.isPlaying()) {

                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only drags by the user seek; the service seeks only if it still holds
                        // this list, but the time text always follows the thumb.
                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // No matching service list: the bar is disabled and reset to zero.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                // The title shows the no-track string in the stopped look.
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once per second while it plays; the loop ends when the service
     * stops playing or the seek bar field is null, such as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            // Nothing happens, and nothing is rescheduled, while the service is unbound.
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A -1 position is passed to the bar unchanged, and the time text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // The next tick is posted to the seek bar, so each tick runs on the UI thread.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Dispatches row context menu choices by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id carries the action, as set in
        // onCreateItemContextMenu.
        int index = item.getItemId();
        // A -1 item id is treated as no track and handed to the superclass.
        if (index != NO_TRACK_INDEX) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // The three sound-type entries share one flow. Without write-settings access, the
                // user is first sent to the system screen, and onActivityResult resumes the flow.
                // For example, choosing the alarm entry on row 5 calls
                // requestRingtonePermission(3, 5), which leads to setAsAudio(5, TYPE_ALARM).
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Below API 23 canWriteSettings is always true, so this step is skipped
                        // there.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    // Sharing a row builds a text/plain ACTION_SEND intent from the item's
                    // listening text.
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // When the result is empty, the app's display name is used in the
                                // listening_to string instead.
                                String metaString = buildListeningText(audioItem);
                                if (metaString.length() == 0) {
                                    String podcastText = ThemeHelper.getDisplayName(this, themeColor);
                                    metaString = getString(R.string.listening_to, podcastText);
                                }

                                share = new Intent(Intent.ACTION_SEND);

                                share.setType("text/plain");

                                share.putExtra(Intent.EXTRA_TEXT, metaString);
                            } else {
                                String errorText = getString(R.string.error_could_not_get_selected_item);
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, errorText, duration).show();
                            }
                        }
                        else {
                            String errorText = getString(R.string.error_no_playlist);
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorText, duration).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Opening track info only records the item and shows the progress dialog;
                // onPrepareDialog then starts the matching lookup.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Both start entries call playTrack the same way.
                case CONTEXT_MENU_START_PLAYING:
                case CONTEXT_MENU_START_PAUSED:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act on the row that is current in a service holding this
                // playlist; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart seeks to 0 when the row is the current track of this list in the
                // service. For any other row it only stores 0 as the row's value in the cache
                // service, and rows are redrawn when either path ran.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // Auto-start is turned off and the position reset before seeking.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // restart the currently playing track
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(index), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            // Without the service playing this row, only the cache value changes,
                            // and only when the cache service is bound.
                            cacheService.setItemValue(playlist.getUri(index), 0);
                            handled = true;
                        }
                        // Redrawing is skipped when nothing was changed.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting the cached file calls the bound cache service directly, or sends it a
                // DELETE intent with the uri when it is not bound.
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The intent is built on the application context.
                            if (cacheService == null) {
                                Intent intentValue = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intentValue.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);

                                startService(intentValue);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; otherwise this choice does
                // nothing.
                case 13:
                    // cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download without playback is offered only for downloadable, non-live items.
                case 12:
                    // download the item without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Items that are not downloadable, or are live, are skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            String uri = audioItem.uri;
                            // An unbound cache service receives the DOWNLOAD action with autoplay
                            // false; a bound one gets requestDownload.
                            if (cacheService == null) {
                                final String ACTION = "com.MiviVan.AudioCache.action.DOWNLOAD";
                                final String EXTRA_FROM_URI = "com.MiviVan.extra.FROM_URI";
                                final String EXTRA_AUTOPLAY = "com.MiviVan.extra.AUTOPLAY";
                                Intent intentValue = new Intent(ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentValue.putExtra(EXTRA_FROM_URI, uri);
                                intentValue.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intentValue);
                            }
                            else {
                                cacheService.requestDownload(uri);
                            }
                        }
                    }
                    break;
                // Download-and-play wraps an AudioService play command in a PendingIntent and
                // gives it to the cache service, either directly or inside a DOWNLOAD intent when
                // unbound; the download then carries the command to fire.
                case 11:
                    // download the item and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {

                            // Each PendingIntent gets its own code from IdGenerator, so the
                            // playlist load intent and the play intent are kept apart.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = audioItem.title;

                            Intent audio1Intent = new Intent("com.MiviVan.audio.action.PLAY", null,
                                    Audio218118.this, AudioService.class);

                            final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX";

                            final String EXTRA_PLAYLIST_ID = "com.MiviVan.extra.PLAYLIST_ID";

                            // The play command carries the track index, player type 0, the
                            // playlist id, the manager's action prefix and, when present, the
                            // title.
                            audio1Intent.putExtra(EXTRA_TRACK_INDEX, index);
                            audio1Intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (list != null) {
                                audio1Intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            }
                            audio1Intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio218118_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audio1Intent.putExtra(EXTRA_TITLE, title);
                            }

                            // A load intent for the saved playlist file is wrapped in its own
                            // PendingIntent and nested in the play command under
                            // PLAYLIST_LOAD_INTENT.
                            Intent playlistIntent = Audio218118_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            // Flags of 0 mean an existing matching PendingIntent is reused as it
                            // is.
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            audio1Intent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            // A null result leads to the error toast below.
                            PendingIntent audioIntent = PendingIntent.getService(this, requestCode, audio1Intent, 0);

                            if(audioIntent != null) {
                                    AudioCacheService service = cacheService;
                                    // The bound service takes the uri, no cancellation of an
                                    // existing download, autoplay, and the play intent.
                                    if (service != null) {
                                        String uri = audioItem.uri;
                                        boolean cancelExisting = false;
                                        boolean autoPlay = true;
                                        service.downloadAudio(uri, cancelExisting, autoPlay, audioIntent);
                                    } else {
                                        // Unbound path: the same data goes into a DOWNLOAD intent
                                        // with autoplay true and the play intent attached.
                                        String uri = audioItem.uri;
                                        final String ACTION = "com.MiviVan.AudioCache.action.DOWNLOAD";
                                        final String EXTRA_FROM_URI = "com.MiviVan.extra.FROM_URI";
                                        final String EXTRA_AUTOPLAY = "com.MiviVan.extra.AUTOPLAY";
                                        final String EXTRA_AUTOPLAY_INTENT = "com.MiviVan.extra.AUTOPLAY_INTENT";
                                        Intent intentValue = new Intent(ACTION, null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intentValue.putExtra(EXTRA_FROM_URI, uri);
                                        intentValue.putExtra(EXTRA_AUTOPLAY, true);
                                        intentValue.putExtra(EXTRA_AUTOPLAY_INTENT, audioIntent);
                                        startService(intentValue);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                            }
                            else {

                                // Shown when no PendingIntent could be created for the play
                                // command.
                                String errorText = getString(R.string.error_unable_to_start_audio_service);
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, errorText, duration).show();
                            }
                        }
                    }
                    break;
                default:
                    // Unrecognised groups go to the superclass with their own result instead of
                    // being consumed.
                    return super.onContextItemSelected(item);
            }

            // consume the menu event
            return true;
        }
        // Also reached for item ids equal to NO_TRACK_INDEX.
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh items, and remembers the
     * refresh item for the progress helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled it is pinned to the toolbar with the share icon; otherwise
        // the item is removed.
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spinner requested earlier
        // through progressWhenReady is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // Clearing the reference makes showRefreshProgress fall back to setting
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean visible = super.onCreateOptionsMenu(inflater, menu, false);
        return visible;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem, subItem;
        SubMenu subMenu;

        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int modeId;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }
                else {
                    modeId = R.id.shuffle_mode_on;
                }
                subItem = subMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" entry.
                int modeId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        boolean visible = super.onPrepareOptionsMenu(menu);
        return visible;
    }

    /**
     * Handles the options menu. Items left with result false, including both shuffle entries, are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            // Refresh saves the scroll position first, so it can be restored when the expanded
            // list arrives, then starts an expansion.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                String toastText = getString(R.string.no_current_track);
                int toastLength = Toast.LENGTH_LONG;

                Toast.makeText(this, toastText, toastLength).show();
                result = true;
                break;

            case R.id.share:
                {
                    // The share text is built from the service's track title and item uri when a
                    // track is loaded, else from the playlist's current item, else from the app
                    // display name. For example, title "Song A" on an item with a url gives the
                    // listening_to text for "Song A", a space, then the uri.
                    String metaString = "";
                    // hasTrack is checked before asking the service for its title and item.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            metaString = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (metaString.length() > 0) {
                                metaString += " ";
                            }
                            metaString += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != NO_TRACK_INDEX) {
                        // buildListeningText already wraps its result in the listening_to format.
                        metaString = buildListeningText(playlist.getCurrentItem());
                    }
                    // Only an empty text at this point falls back to the app display name.
                    if (metaString.length() == 0) {
                        String podcastText = ThemeHelper.getDisplayName(this, themeColor);
                        metaString = getString(R.string.listening_to, podcastText);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, metaString);
                    startActivity(intent);
                    result = true;
                }
                break;

            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Repeat choices are only handled when a playlist exists; otherwise the superclass
            // sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shuffle choices always apply but leave result false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        // Anything not handled above goes to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * A named private preferences file that holds the shuffle and repeat modes, separate from the
     * activity's getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        String filename = "com.MiviVan.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences(filename, mode);
        return prefs;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when no value is stored, and null only when
     * prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        String shuffleModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String DEFAULT_VALUE = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleModeName = prefs.getString(KEY_PLAYLIST_MODE, DEFAULT_VALUE);
        }
        Playlist.ShuffleMode shuffleMode = null;
        // valueOf throws if the stored string is not a ShuffleMode name.
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * The fallbacks to the playlist, the service or SEQUENTIAL only apply when loadShuffleMode
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // With a readable preferences file the stored or default value wins over the playlist's
        // own mode.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * it, and shows the confirmation when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching on shuffles the local list immediately; switching off only changes the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is changed separately because it may be another playlist or another
        // instance.
        Playlist playingList = (audioService != null ? audioService.getPlaylist() : null);

        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only shuffled when its order differs from the local list.
                // For example, if the service holds the local instance that was just shuffled, it
                // is not shuffled a second time; without a local list it is always shuffled.
                boolean shouldShuffle = (playlist != null ? !playingList.hasSameOrder(playlist) : true);
                if (shouldShuffle) {
                    playingList.shuffle();
                }
            }
        }

        // The indicator follows the new mode even without a playlist.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Asks the playlist manager service to save the current list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        String action = "com.MiviVan.Audio218118.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, Audio218118.this,
                Audio218118_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static setter, not the intent, and is set
        // before startService.
        Audio218118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns the stored repeat mode, OFF when no value is stored, and null only when prefs is
     * null; valueOf throws for an unknown name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        String modeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String DEFAULT_VALUE = Playlist.RepeatMode.OFF.name();
            modeName = prefs.getString(KEY_REPEAT_MODE, DEFAULT_VALUE);
        }
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * As with shuffle, the fallback chain only runs when the preference could not be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the repeat mode to the service and the local list, then stores it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {

        // The service gets the mode through its own setter, so it applies even when it holds
        // another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so loadRepeatMode can parse it back with valueOf.
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The shared toast is created on first use with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates or refreshes the adapter, restores the scroll position, and then handles a pending
     * autoplay once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap its playlist.
        if (adapter == null) {
            // create the adapter and assign it to the RecyclerView
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218118);
            recyclerView.setAdapter(adapter);
        }
        else {
            // The existing adapter is assumed to be a PlaylistAdapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll restoration happens after the adapter has the new list.
        restoreListPosition();

        if (playlist != null) {

            // Without a bound service nothing is consumed here, and onServiceConnected handles
            // autoplay later.
            if (audioService != null) {
                // A requested track only starts when the service is stopped, or paused on another
                // playlist; a playing service is not interrupted. For example, AutoPlayTrack 2
                // while the service plays another list leaves it playing.
                boolean replay = (autoPlayTrack >= 0);
                int trackIndex = autoPlayTrack;
                if (replay) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // In both cases the autoplay request is dropped afterwards, whether or not it
                    // played.
                    if (audioService.isStopped()) {
                        // the player is stopped
                        playTrack(trackIndex);
                    }
                    else if (audioService.isPaused() && !isSame) {
                        // the player is paused but the playing list is different than the new list
                        playTrack(trackIndex);
                    }
                    // Cleared whether or not the track started.
                    autoPlayTrack = -1;
                }
                else if (startPlaybackPending) {
                    // Same rule for the pending start of track 0.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        // the player is stopped
                        playTrack(0);
                    }
                    else if (audioService.isPaused() && !isSame) {
                        // the player is paused but the playing list is different than the new list
                        playTrack(0);
                    }
                }
                else {
                    // Returns before clearing startPlaybackPending when neither request is
                    // pending.
                    return;
                }
                // Reached after either request was handled.
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int defValue = 0;
            // Reads the same key that saveListPosition writes.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, defValue);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * the activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int NO_POSITION = -1;
            // Returns -1 when no row is fully visible, for example while the list is empty.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoring scrolls to the top.
            if (listIndex == NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The playback state is stored as its enum name.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Formats an item as its title plus an optional bracket of artist, album and year, followed by
     * its url. For example, title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
     * 1999)" and then the uri. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningText = "";
        if (audioItem != null) {
            String tempText = audioItem.title;
            if (tempText != null && tempText.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtistName = (artist != null && artist.length() > 0);
                boolean hasAlbumName = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket is only added when at least one of artist, album or year is present.
                if (hasArtistName || hasAlbumName || hasYear) {

                    tempText += " (";

                    // Artist comes first, then album, then year, joined by comma and space.
                    if (hasArtistName) {
                        tempText += artist;
                        if (hasAlbumName) {
                            tempText += ", " + album;
                        }
                        if (hasYear) {
                            tempText += ", " + year;
                        }
                    }
                    else if (hasAlbumName) {
                        tempText += album;
                        if (hasYear) {
                            tempText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        tempText += year;
                    }

                    tempText += ")";
                }
                // The uri is only appended when the item reports it has a url.
                if (audioItem.hasUrl()) {
                    if (tempText.length() > 0) {
                        tempText += " ";
                    }
                    tempText += audioItem.uri;
                }
                listeningText = tempText;
            }
            else {
                // With no title the text is the uri alone; a null or empty uri leaves the text
                // empty.
                tempText = audioItem.uri;
                if (tempText != null && tempText.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // Even an empty text is wrapped, so callers always receive the formatted string.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Moves the local cursor to trackIndex and starts it in the service. Nothing is sent when the
     * adapter has no item at that index or the service is unbound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The cursor moves before the adapter lookup, even if the play request is not sent.
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is checked through the adapter, so playback needs an adapter to be attached.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // A null item, for an index the adapter cannot resolve, ends the method with only the
        // cursor moved.
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (audioItem != null) {

            if (audioService != null) {

                // The local list is installed with auto-start off before the play action is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The play action is the service's own, with the chosen index as an extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio218118.this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(intent);

                // Clearing the cached title view makes updatePlayerUi reload the title from the
                // service.
                trackTitleView = null;

                // A bound service refreshes the UI at once. Otherwise the same play intent is
                // bound again, and onServiceConnected refreshes once the connection arrives.
                if (serviceBound) {
                    // show the updated track details
                    updatePlayerUi();
                }
                else {
                    // The flag is raised so onStop releases this bind as well.
                    bindingInProgress = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * On API 23 and later Settings.System.canWrite decides; earlier versions need no special
     * access.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Stores the pending pair, then asks the user to open the system write-settings screen;
     * onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Here too pendingRingtoneType holds the track index.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                switch (index) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The data uri names this app's package, so the system opens its
                        // write-settings page.
                        Uri uri = Uri.parse("package:com.MiviVan");
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intSettings = new Intent(action);
                        intSettings.setData(uri);
                        // The result returns to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intSettings, REQUEST_CODE_WRITE_SETTINGS);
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
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * On return from the write-settings screen, the flow resumes with the storage permission step
     * when access was granted and something is pending; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // canWriteSettings is checked again because the screen's result code does not
                // report the user's choice.
                if (canWriteSettings()) {
                    // User granted write settings permission.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // Re-entering requestRingtonePermission overwrites the pending pair with
                        // the same values.
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else{
                    // Without access the request is abandoned.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called for the preparing, playing, stopped and no-track states; only the paused state starts
     * the blinker.
     */
    private void startBlinking()
    {
        // Stops the blinking once the current-time view has been found, and leaves the view visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks no track: onContextItemSelected rejects it as an item id, and the share action
     * compares the playlist's current index with it.
     */
    private static final int NO_TRACK_INDEX = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps start that track immediately through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        int trackIndex = position;
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the action as group id and the row index as item id, matching the
     * decoding in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // The track-info entry is only offered when the item exists; otherwise a generic
                // header title is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsAudio.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the toolbar palette: the background colour to the control bar, and the text colour
     * as the new primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background colour, and the controls keep their current one.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyThemeColors resolve the primary colour from the theme
        // instead.
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // enable the Toolbar
        return true;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the player
     * state. It reports through its Boolean result whether anything changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it is read without a null check
         * in doInBackground.
         */
        Audio218118 activity;

        /**
         * Runs off the UI thread and reaches the services through the activity field.
         */
        @Override
        protected Object doInBackground(Object... args) {

            boolean updated = false;
            // Work is only done when both a playlist and the cache service are available.
            if (activity.playlist != null && activity.cacheService != null) {

                // Cache enabled decides whether downloaded files are kept; auto-download decides
                // whether queued items are requested.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                // check all the cachable items
                if (activity.audioService != null) {

                    AudioItem currentItem;
                    // The current item is only meaningful when the service holds this playlist;
                    // otherwise the empty item matches no row.
                    boolean trackingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (trackingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands for no current item.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {

                        // Cancellation is checked before each item, so a cancel from onStop stops
                        // the loop quickly and returns the changes made so far.
                        if (isCancelled()) {
                            return updated;
                        }

                        AudioItem audioItem = (AudioItem) activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Only items the cache service already knows are reconciled.
                            if (activity.cacheService.containsItem(url)) {

                                CacheItem item = activity.cacheService.getItem(url);

                                // A pinned item keeps its flag only while caching is enabled and
                                // its file exists; otherwise the flag is cleared.
                                if (item.pinned) {
                                    boolean keepCurrent = keepCached;
                                    if (keepCurrent) {
                                        // The file check resolves the cache file name through the
                                        // service and tests that it exists on disk.
                                        if (activity.cacheService == null
                                                || item.fileName == null
                                                || item.fileName.length() == 0
                                                || !(new File(activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            keepCurrent = false;
                                        }
                                    }

                                    if (!keepCurrent) {
                                        // remove the flag indicating that the item is cached
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item with its file present gets the cached
                                    // flag; otherwise its status is reset to NONE. Either way the
                                    // change is counted.
                                    boolean keepCurrent = keepCached;
                                    if (keepCurrent) {
                                        if (activity.cacheService == null
                                                || item.fileName == null
                                                || item.fileName.length() == 0
                                                || !(new File(activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            keepCurrent = false;
                                        }
                                    }

                                    // Both branches count as an update.
                                    if (keepCurrent) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state read here is the one fetched before any changes above.
                                CacheItem.CacheState state = item.state;
                                // Queued items are only requested when auto-download is on and the
                                // item is downloadable and not live.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {

                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // only change the state of the indicated item if it is the currently playing item
                                    if (!trackingPlaylist || !isCurrent) {
                                        // A PLAYING or STREAMING mark on any item other than the
                                        // service's current one is reset to STOPPED.
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item of a tracking playlist is then marked STREAMING,
                            // PLAYING or PAUSED from the service state; a stopped service leaves
                            // its mark alone.
                            if (trackingPlaylist && isCurrent) {
                                // Streaming versus playing is decided by the service's
                                // isStreaming.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinned and downloaded items are reconciled;
                    // playing states are left untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {

                        if (isCancelled()) {
                            return updated;
                        }

                        AudioItem audioItem = (AudioItem) activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url)) {

                                CacheItem item = activity.cacheService.getItem(url);

                                // Same pinned and downloaded rules as the branch above.
                                if (item.pinned) {
                                    boolean keepCurrent = keepCached;
                                    if (keepCurrent) {
                                        if (activity.cacheService == null
                                                || item.fileName == null
                                                || item.fileName.length() == 0
                                                || !(new File(activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            keepCurrent = false;
                                        }
                                    }

                                    if (!keepCurrent) {
                                        // remove the flag indicating that the item is cached
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCurrent = keepCached;
                                    if (keepCurrent) {
                                        if (activity.cacheService == null
                                                || item.fileName == null
                                                || item.fileName.length() == 0
                                                || !(new File(activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            keepCurrent = false;
                                        }
                                    }

                                    if (keepCurrent) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }
            // The boxed flag becomes the task's result for onPostExecute.
            return (Boolean) (updated);
        }

        /**
         * Runs on the UI thread after doInBackground completes.
         */
        @Override
        protected void onPostExecute(Object result) {

            // The result is always the Boolean from doInBackground.
            boolean updated = (Boolean) result;

            // Rows are only redrawn when the task was not cancelled and something changed.
            if (!isCancelled() && updated) {
                // update the adapter
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Action and extra names shared by the service commands sent from this screen and by the
     * broadcasts AudioServiceReceiver filters in onStart.
     */
    static final String EXTRA_TRACK_INDEX = "com.MiviVan.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.MiviVan.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.MiviVan.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.MiviVan.extra.ERROR_MESSAGE";
    static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String STATE_CHANGED_BROADCAST = "com.MiviVan.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED_BROADCAST = "com.MiviVan.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED_BROADCAST = "com.MiviVan.broadcast.TRACK_CHANGED";
    static final String ERROR_BROADCAST = "com.MiviVan.broadcast.ERROR";
    static final String EXTRA_PLAYER_TYPE = "com.MiviVan.extra.PLAYER_TYPE";
    static final String START_ACTION = "com.MiviVan.audio.action.START";
    static final String EXTRA_SEEK_POSITION = "com.MiviVan.extra.SEEK_POSITION";
	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
	static final String EXTRA_TITLE = "com.MiviVan.extra.TITLE";

 	/**
 	 * Asks the playlist manager to load the saved playlist file. The manager reports back through
 	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 	 */
 	private void schedulePlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.MiviVan.Audio218118.PlaylistManager.action.LOAD", null, this, Audio218118_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The max age is sent as a long number of milliseconds; callers pass 86400000 or 0.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The file name used for playlist load, save, expand and the download-and-play load intent.
     */
    static final String PLAYLIST_FILENAME = "Audio218118_playlist.json";

    /**
     * Seeds the manager with an empty list that carries this screen's identity and modes, then
     * asks it to expand from the resource arrays and save the result. The refresh spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final String ACTION = "com.MiviVan.Audio218118.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(ACTION, null, getApplicationContext(), Audio218118_PlaylistManager.class);

        // The builder gets the same key, origin, modes and id as the resource-built list in
        // onCreate, so the expanded list keeps the same identity fields.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio218118/playlist_21";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed list goes through the manager's static setter before startService, as in
        // savePlaylist.
        Audio218118_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids are sent instead of the arrays themselves, and the manager resolves
        // them.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218118_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218118_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218118_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218118_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because of this flag, the EXPANDED branch of PlaylistManagerReceiver does not call
        // savePlaylist itself.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner request is deferred when the menu does not exist yet.
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as a spinner, or records the request in
     * progressWhenReady when the item is not available yet.
     */
    private void showRefreshProgress()
    {
        // refreshMenuItem is only set while the menu exists and needRefresh keeps the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else{
            // onCreateOptionsMenu calls this method again once the item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh spinner if present and always clears any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu build does not show the spinner.
        progressWhenReady = false;
    }

    /**
     * True whenever the bound service holds the same playlist as this screen, whether it is
     * playing, paused or stopped.
     */
    boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The cache data file selected on the cache service when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
}
