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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons and as both adapter callbacks; refreshList
 * passes this activity to the PlaylistAdapter constructor three times, so the adapter reaches the
 * two listener interfaces through it.
 */
public class Audio217787 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from ThemeHelper only while it is
     * still -1, and both share actions pass it to ThemeHelper.getDisplayName for their fallback
     * text.
     */
    int themeColor;
    /**
     * Tint for play, pause, previous, next, the time and title text, and for active shuffle or
     * repeat indicators; applyThemeColors sets it.
     */
    private int primaryColor;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors first copies primaryColor
     * into it and then replaces it with ThemeUtils.getSecondaryColor when the toolbar theme
     * attribute resolves.
     */
    private int secondaryColor;
    /**
     * Written only by onToolbarSwatchReady when it gets a real color (not -1), and then painted as
     * the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second registration from happening while one is live.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that must go through
     * Audio217787_PlaylistManager; it decides whether onCreate loads through the manager, whether
     * onStop saves, and whether onRestart reloads. It is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Timer for the paused-state blink of currentTimeView; started when the service is paused on
     * this playlist and stopped by startTrackBlink.
     */
    private BlinkController blinker;
    /**
     * Phase of the blink: each blinker tick shows the time view when this is true, hides it when
     * false, then flips it.
     */
    private boolean textBlinkVisible;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * The activity's own playlist. The service may hold a different one; isSameAs comparisons
     * between the two gate almost every playback action and UI update here.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when the binder connects and cleared in onDestroy; onServiceDisconnected only drops
     * serviceBound, so the reference outlives a disconnect until then.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Feature switches fixed in the constructor (ringtone, notification and alarm on, both share
     * options off); onCreateItemContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareActionEnabled;
    /**
     * Pending autoplay requests. A track index of -1 means none; onServiceConnected or refreshList
     * consumes them, whichever first finds both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex;
    /**
     * Pending sound-setting request: the code (1 ringtone, 2 notification, 3 alarm) and the track
     * index, or -1 for none. They live in fields because the request crosses a confirm dialog, the
     * system permission prompt and possibly the write-settings screen before it can finish.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * URL of the last live stream whose metadata request failed. It is volatile because the task's
     * error callback writes it; it is saved in the bundle, and hasNewFailedUrl compares against it
     * so a reopened info dialog for the same stream skips the network request.
     */
    volatile String lastFailedUrl;
    private AudioCacheService audioCacheService;
    /**
     * Receives results from SetRingtoneService; registered and unregistered together with the
     * other local receivers in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation;
    /**
     * Last text given to setTrackTitle, kept even if the title view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether the service's title should
     * replace it.
     */
    private String statusText;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentCheckerInstance;
    private static boolean firstRun;
    /**
     * Refresh entry of the options menu, held only while refreshNeeded is true; its expanded
     * action view serves as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh menu entry is kept; set from playlistExpandable and saved in the bundle.
     */
    private boolean refreshNeeded;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it, successful and failed lookups clear it, and onCreate treats a restored non-null
     * value as an interrupted lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Background metadata lookup in flight; StreamInfoTask2, AssetInfoTask and StreamInfoTask are
     * all stored here. Listener callbacks act only while this is non-null, so nulling it on
     * cancel, success or destroy makes late results harmless.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the info dialog (id 2) is meant to be visible; set by showTrackInfo, cleared by
     * the dialog's OK and cancel, and saved so the dialog content is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState reads it from the scroll view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. A null or empty value hides that section's heading, rule
     * and text in onPrepareDialog; all of them are saved and restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences on each onStart; STREAM until then.
     */
    private PlayerType playerType;
    /**
     * View references looked up lazily by their setters; onStop clears titleView and seekBar so
     * the next use finds them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask infoLoader;
    /**
     * serviceBound turns true when AudioService connects; serviceBindRequested turns true when a
     * bind is issued. onStart binds only when both are false, and onStop unbinds when either is
     * true, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Tracks the cache service connection; unlike serviceBound it plays no part in deciding
     * whether onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; metadata
     * results use it to touch dialogs from the main thread.
     */
    private final Handler handler;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Seek bar refresher that reschedules itself once a second while the service reports playing.
     */
    private Runnable progressUpdater;

    static {
        // Created once per process and shared by every instance of this activity.
        Audio217787.parentCheckerInstance = new AndromoActivity.ParentChecker();
        Audio217787.firstRun = true;
    }

    /**
     * Sets defaults and builds four callbacks: the two service connections, the blink step and the
     * progress updater.
     */
    public Audio217787() {
        super();
        // -1 is the unset marker for the theme color, the pending permission request and, further
        // down, the autoplay index.
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Primary and secondary start equal; applyThemeColors, called at the end of onCreate and
        // from onToolbarSwatchReady, overwrites both.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.contextShareEnabled = false;
        this.shareActionEnabled = false;
        this.textBlinkVisible = false;
        // The handler is built during construction, which Android runs on the main thread, so
        // runnables posted to it run there.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service taken from its
                // serviceReference; the result can be null, which the checks below guard against.
                Audio217787.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio217787.this.serviceBound = true;

                // Refreshes the controls before the playlist hand-off so the seek bar, times and
                // title reflect whatever the service is already doing.
                Audio217787.this.updatePlayerUi();

                // Resumes the paused-state blink when this screen reopens while the service is
                // paused on the same playlist.
                if (Audio217787.this.audioService != null && Audio217787.this.isPlayingCurrentPlaylist()
                        && Audio217787.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                        && Audio217787.this.blinker != null) {
                    Audio217787.this.blinker.start();
                }

                // Reconciles the two playlists. When the service already holds a non-empty
                // playlist that isSameAs ours, the activity adopts the service's object so the
                // current index and playback state agree; a different non-empty playlist is left
                // untouched.
                if (Audio217787.this.playlist != null && Audio217787.this.audioService != null) {
                    final Playlist servicePlaylist = Audio217787.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio217787.this.playlist.isSameAs(servicePlaylist)) {
                            Audio217787.this.playlist = servicePlaylist;
                            final AudioService audioService = Audio217787.this.audioService;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio217787.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        final AudioService audioService2 = Audio217787.this.audioService;
                        audioService2.setPlaylist(Audio217787.this.playlist);
                        audioService2.startPosition = 0;
                        audioService2.setAutoStart(false);
                    }

                    // Consumes autoplay now that the service exists: an explicit index wins over
                    // the generic flag, which plays track 0. Both markers are reset so refreshList
                    // will not play again.
                    if (Audio217787.this.autoPlayTrackIndex >= 0) {
                        Audio217787.this.playTrack(Audio217787.this.autoPlayTrackIndex);
                        Audio217787.this.autoPlayTrackIndex = -1;
                        Audio217787.this.autoPlayPending = false;
                    } else if (Audio217787.this.autoPlayPending) {
                        Audio217787.this.playTrack(0);
                        Audio217787.this.autoPlayPending = false;
                    }
                }

                // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall
                // back to the service, which was not available before.
                Audio217787.this.updateShuffleIndicator(Audio217787.this.getShuffleMode());
                Audio217787.this.updateRepeatIndicator(Audio217787.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps the old reference until onDestroy.
                Audio217787.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Obtained the same way as the audio service; cacheBound records the connection.
                Audio217787.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio217787.this.cacheBound = true;

                Audio217787.this.audioCacheService.selectFile("audio_cache.dat");
                Audio217787.this.audioCacheService.mergeAndDelete("Audio217787_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // infoLoader is dropped along with the connection.
                Audio217787.this.cacheBound = false;
                Audio217787.this.infoLoader = null;
            }
        };
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until currentTimeView has been found. Example: with
                // textBlinkVisible false the view goes INVISIBLE (4) and the flag becomes true;
                // the next tick makes it VISIBLE (0). INVISIBLE keeps its layout space, so
                // neighbouring views do not shift.
                if (Audio217787.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio217787.this.textBlinkVisible) {
                        textView = Audio217787.this.currentTimeView;
                        visibility = 0;
                    } else {
                        textView = Audio217787.this.currentTimeView;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    Audio217787.this.textBlinkVisible = !Audio217787.this.textBlinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Needs both the service and the seek bar. A position of -1 means the service has
                // none: the bar gets -1, which SeekBar clamps to its minimum, and the text shows
                // 0:00.
                if (Audio217787.this.audioService != null && Audio217787.this.seekBar != null) {
                    final int position = Audio217787.this.audioService.getPosition();
                    if (position != -1) {
                        Audio217787.this.seekBar.setProgress(position);
                        Audio217787.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio217787.this.seekBar.setProgress(position);
                        Audio217787.this.setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing, so pausing or stopping ends the chain on its
                    // own; updatePlayerUi starts it again.
                    if (Audio217787.this.audioService.isPlaying()) {
                        Audio217787.this.seekBar.postDelayed(Audio217787.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. Without a title it uses the URI, or nothing. With title
     * T, artist A, album B and year Y it gives "T (A, B, Y)"; with only album and year "T (B, Y)";
     * with only year "T (Y)". When the item hasUrl, a space and the URI follow. The result is
     * always wrapped in the listening_to string, even for a null item.
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String string = title;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder append;
                    String s2;
                    StringBuilder append2;
                    String string2;
                    StringBuilder append3;
                    String s3;
                    // With an artist present, album and year each add ", value" after "(artist".
                    if (hasArtist) {
                        append = new StringBuilder().append(string);
                        s2 = " (";
                        string = append.append(s2).toString() + artist;
                        if (hasAlbum) {
                            append2 = new StringBuilder().append(string);
                            string2 = ", ";
                            string = append2.append(string2).toString() + album;
                        }
                        if (hasYear) {
                            append3 = new StringBuilder().append(string);
                            s3 = ", ";
                            string = append3.append(s3).toString() + year;
                        }
                    } else {
                        // Without an artist, the first of album or year opens the parenthesis; the
                        // year is appended separately only when an album already took that place.
                        if (hasAlbum) {
                            append = new StringBuilder().append(string);
                            s2 = " (";
                            string = append.append(s2).toString() + album;
                        } else if (hasYear) {
                            append = new StringBuilder().append(string);
                            s2 = " (";
                            string = append.append(s2).toString() + year;
                        }
                        if (hasYear && hasAlbum) {
                            append2 = new StringBuilder().append(string);
                            string2 = ", ";
                            string = append2.append(string2).toString() + year;
                        }
                    }
                    // Reached only when at least one of artist, album or year exists, so the
                    // parenthesis is closed exactly once.
                    string += ")";
                }
                if (audioItem.hasUrl()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    s = string + audioItem.uri;
                }
                else {
                    s = string;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { s });
    }

    /**
     * First half of setting a ringtone, notification or alarm sound. It stores the request code n
     * (1, 2 or 3) and track index n2, then either starts the work at once when
     * WRITE_EXTERNAL_STORAGE is granted (0 is PERMISSION_GRANTED) or asks for it. The answer
     * arrives in onRequestPermissionsResult, which reads the stored index.
     */
    private void requestStorageAndSet(final int n,
                                      final int n2) {
        this.permissionRequestCode = n;
        this.permissionTrackIndex = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android wants a rationale, a confirm dialog comes first: its OK
            // (BUTTON_POSITIVE, -1) asks for the permission with the stored code, while Cancel
            // (-2), any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Audio217787.this.permissionRequestCode = -1;
                                Audio217787.this.permissionTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio217787.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio217787.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio217787.this.permissionRequestCode = -1;
                                Audio217787.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio217787.this.permissionRequestCode = -1;
                        Audio217787.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: asks straight away with n as the request code so
            // onRequestPermissionsResult can tell the three sound types apart.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
        }
        else {
            // Request codes map to sound types for getSoundTypeName and SetRingtoneService: 1 to
            // 1, 2 to 2, 3 to 4. Any other code does nothing but still clears the pending request.
            switch (n) {
                case 1: {
                    this.startRingtoneService(n2, 1);
                    break;
                }
                case 2: {
                    this.startRingtoneService(n2, 2);
                    break;
                }
                case 3: {
                    this.startRingtoneService(n2, 4);
                    break;
                }
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Audio217787_PlaylistManager to load the saved playlist file, accepting a copy no older
     * than maxAgeMillisec. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisec) {
        final Intent intent = new Intent("com.MiviVan.Audio217787.PlaylistManager.action.LOAD", null, this, Audio217787_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217787_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        this.startService(intent);
    }

    void showTrackInfo(final AudioItem trackItem, final StreamMetadata streamMetadata) {
        // Clearing metadataTask first makes any late callback from the finished task fail the
        // metadataTask check in the listeners.
        this.metadataTask = null;
        // Clearing the pending item ends the interrupted-lookup state that onSaveInstanceState
        // would otherwise persist.
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // The dialog work is posted because the callers are task callbacks; the progress
            // dialog (3) is removed before the info dialog (2) is shown.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio217787.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Stream metadata counts only when it is non-null and not the very object
                    // returned by StreamMetadata.empty(); that empty object is what the error path
                    // and the known-failed path pass in.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the track title, a blank
                            // line, then the song title, joined by the platform line separator.
                            Audio217787.this.trackInfoTitle = trackItem.title + property + property + streamMetadata.getSongTitle();
                        } else {
                            Audio217787.this.trackInfoTitle = trackItem.title;
                        }
                        int offline;
                        if (streamMetadata.online != 0) {
                            offline = R.string.metadata_status_online;
                        } else {
                            offline = R.string.metadata_status_offline;
                        }
                        // Builds the status block: online or offline, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = Audio217787.this.getString(offline) + property + Audio217787.this.getString(R.string.metadata_current_listeners, new Object[] { streamMetadata.currentListeners, streamMetadata.uniqueListeners }) + property + Audio217787.this.getString(R.string.metadata_peak_listeners, new Object[] { streamMetadata.peakListeners }) + property + Audio217787.this.getString(R.string.metadata_max_listeners, new Object[] { streamMetadata.maxListeners }) + property + Audio217787.this.getString(R.string.metadata_bitrate, new Object[] { streamMetadata.bitrate });
                    }
                    else {
                        Audio217787.this.trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio217787.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Stream lookups carry no artist, album or year, so those sections are hidden;
                    // the description comes from the playlist item.
                    Audio217787.this.trackInfoArtist = "";
                    Audio217787.this.trackInfoAlbum = "";
                    Audio217787.this.trackInfoYear = "";
                    Audio217787.this.trackInfoDescription = trackItem.description;
                    // A new dialog starts at the top, unlike a restored one, which keeps the saved
                    // scroll.
                    Audio217787.this.trackInfoScrollY = 0;
                    Audio217787.this.showingTrackInfo = true;
                    Audio217787.this.showDialog(2);
                    Audio217787.this.hasNewFailedUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the indicator, persists the choice under
     * PLAYLIST_MODE and shows s as a toast when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                               final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service's copy is reshuffled only when its order differs from ours or we have no
        // playlist, so when both fields point at the same object it is not shuffled twice.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean empty;
                if(this.playlist == null) {
                    empty = true;
                } else {
                    empty = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (empty) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the saved mode is on disk before the toast appears.
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if(s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL sets the shuffle icon
     * and tints it secondaryColor. The default branch gives any other mode the sequential look and
     * returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int i = 0;
            switch (shuffleMode) {
                case SHUFFLE: {
                    i = this.primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i = this.secondaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, repaints the indicator and
     * persists it under REPEAT_MODE; the toast appears only for a non-empty message, so the
     * options menu, which passes null, stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if(s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end tinted primaryColor and OFF secondaryColor, with ONE_TRACK
     * using the repeat-one icon. The colorPrimary filter set for ALL_TRACKS is replaced by the
     * final setColorFilter call.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int i = 0;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    i = this.primaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = this.primaryColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = this.secondaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves OK and Cancel, so every caller's onClick switches on the button id;
     * back presses and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when b is true and the service holds our playlist;
     * otherwise play shows. Once both buttons are found, one is VISIBLE (0) and the other GONE
     * (8).
     */
    private void updatePlayPauseButtons(boolean b) {
        int n = 1;
        if (!b || !isPlayingCurrentPlaylist()) {
            n = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            final ImageButton playButton = this.playButton;
            int visibility;
            if (n != 0) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (n != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; with no recorded failure, any
     * non-null URL counts as new.
     */
    private boolean hasNewFailedUrl(final String s) {
        return s != null && !s.equals(this.lastFailedUrl);
    }

    /**
     * Write-settings step for API 23 and later: stores the pending request, then after OK opens
     * the system MANAGE_WRITE_SETTINGS screen for this app's package with request code 50.
     * onActivityResult picks the request up from the stored fields; Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettingsAndSet(final int permissionRequestCode,
                                            final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio217787.this.permissionRequestCode = -1;
                        Audio217787.this.permissionTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.MiviVan"));
                        Audio217787.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio217787.this.permissionRequestCode = -1;
                        Audio217787.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio217787.this.permissionRequestCode = -1;
                Audio217787.this.permissionTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(final Playlist activityList) {
        // Requires both a service and a list; otherwise the service is not touched at all.
        if (this.audioService != null && activityList != null) {
            final Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare() runs before the matches comparison.
                Playlist.prepare();
                // When the service's list matches ours, nothing needs re-indexing. When it is a
                // different playlist altogether, the method returns and the service keeps its own
                // list.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(activityList)) {
                        return;
                    }
                    // Finds the service's current track in the new list: the service's index is
                    // kept when that slot still holds the service's current item; otherwise the
                    // item is looked up with indexOf, then indexOfUri. Example: the service is on
                    // index 3 but the reloaded list has that item at 5, so index 5 is selected.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = activityList.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = activityList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (activityList.isValidIndex(currentTrackIndex)) {
                        activityList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the playback state lets the list rows show what the service is doing.
                activityList.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives ours.
            this.audioService.setPlaylist(activityList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored. 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(final String charSequence) {
        if (charSequence != null && charSequence.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(charSequence);
                this.toast.show();
            }
        }
    }

    /**
     * n is a primary color, or -1 to take the toolbar theme's primary color. If -1 is passed and
     * the theme attribute does not resolve, primaryColor keeps its previous value. The secondary
     * color is derived from the primary, then both are applied as SRC_IN tints and text colors to
     * the controls.
     */
    private void applyThemeColors(int n) {
        if (n == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                n = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.primaryColor = n;
            }
        }
        else {
            this.primaryColor = n;
        }
        // Fallback when no toolbar theme resolves: inactive indicators use the same color as
        // active ones.
        this.secondaryColor = this.primaryColor;
        final int themeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId2), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Second half of setting a sound. It refuses with a long toast (1 is LENGTH_LONG) when
     * external storage is not mounted, there is no playlist, the index is invalid, the track is a
     * live stream, or a ringtone (type 1) is requested on a device without telephony; otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startRingtoneService(final int n,
                                      final int n2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(n2)}), 1).show();
                    }
                    else if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
                                n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(n2) }), 1).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes track n current and asks the service to play it. The item is read from the adapter, so
     * with no adapter or no service nothing is sent. The service gets our playlist with start
     * position 0 and autostart off, then a play intent carrying the index.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            final AudioService audioService = this.audioService;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view forces updatePlayerUi to overwrite the title with the
            // service's track title.
            this.titleView = null;
            // Not yet bound: binds with the same intent (flag 1 is BIND_AUTO_CREATE), and
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value, such as a raw request code
     * 3, throws IllegalArgumentException, so callers convert request codes first.
     */
    private String getSoundTypeName(final int n) {
        int n2;
        switch (n) {
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(n));
            }
        }
        return this.getString(n2);
    }

    /**
     * statusText is stored even when the title view cannot be found, so the bundle and later
     * comparisons still see it.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist built without the track arrays, but carrying the key, origin, current
     * modes and this class name as id, is handed over first through setLoadedPlaylist. The result
     * comes back as PLAYLIST_EXPANDED, and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.MiviVan.Audio217787.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio217787_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio217787/playlist_12";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio217787_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217787_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217787_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217787_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217787_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217787_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Points the adapter at this.playlist, restores the scroll position, then handles pending
     * autoplay. Autoplay fires only when the service is stopped, or paused on a different
     * playlist, so it never interrupts playback of this list. The index marker is cleared whether
     * or not it fired; without a playlist or service, both markers wait for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap the playlist, so the list keeps its
        // state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio217787));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean b = false;
            boolean a = false;
            if (this.autoPlayTrackIndex >= 0) {
                a = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so the condition is false
                // and autoplay is dropped, leaving the paused track in place.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    b = true;
                }
                if (b) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayPending) {
                a = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    b = true;
                }
                if (b) {
                    this.playTrack(0);
                }
            }
            else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. Holds the shuffle and repeat choices; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.MiviVan.AudioActivity", 0);
    }

    /**
     * The saved preference wins; because loadSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value (default SEQUENTIAL), then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns null only without preferences. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences is this activity's own file; listIndex defaults to 0, so a first visit starts
     * at the top.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if( preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if(edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, rewinds it to 0 and shows 0:00 even when no seek bar exists.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service's playlist isSameAs ours, whatever the playback state; a missing
     * service or playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a menu item, expands its action view as progress and clears the pending flag; before
     * the menu exists, sets progressRunning so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        boolean progressRunning;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
        this.progressRunning = progressRunning;
    }

    /**
     * Collapses the progress view if present and always cancels a pending show.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Refreshes all player controls from the service. The seek bar is looked up fresh each time;
     * without one in the layout, nothing else is updated.
     */
    private void updatePlayerUi() {
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) == null) {
            return;
        }
        // Active branch: the service holds our playlist.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced by the service's only when the view is not cached, no
                // status text exists, or it still reads no_track, so an error message set through
                // setTrackTitle stays while the view is cached.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                final int position = this.audioService.getPosition();
                String currentTime;
                // -1 from getPosition or getDuration means unknown and shows as 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
                final int duration = this.audioService.getDuration();
                String totalTime;
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                else {
                    totalTime = "0:00";
                }
                this.setTotalTimeText(totalTime);
                // Starts the once-a-second progressUpdater chain only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Reinstalled on each refresh. Only user drags (b true) act: they seek the service
            // when it still holds our playlist and always update the time text; programmatic
            // setProgress calls are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                    if (b && Audio217787.this.audioService != null) {
                        if (Audio217787.this.isPlayingCurrentPlaylist()) {
                            Audio217787.this.audioService.seekTo(n);
                        }
                        Audio217787.this.setCurrentTimeText(TimeFormatter.format(n));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Idle branch: the service plays another playlist or is absent, so the controls are
            // reset and the rows redraw.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // startTrackBlink stops the blinker and leaves the time visible.
            this.startTrackBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then requests a save to
     * the playlist file; the resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.MiviVan.Audio217787.PlaylistManager.action.SAVE", null, this, Audio217787_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217787_playlist.json");
        Audio217787_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and makes currentTimeView VISIBLE (0); does nothing until both exist.
     */
    private void startTrackBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that a
     * file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A negative position is ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Audio217787.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id names the action and the item id carries the
     * track index, so onContextItemSelected can recover both from the chosen MenuItem. Track info
     * appears only when the item exists; ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu,
                        final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio217787_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio217787.parentCheckerInstance.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings screen (code 50). The result code is ignored;
     * canWriteSettings decides. When allowed and a request is pending, it continues with the
     * storage permission step; when not allowed, the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int n,
                                 final int n2,
                                 final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStorageAndSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause, stop, previous and next go to the service as start
     * intents with its action strings; when the service is not on our playlist, previous and next
     * only move the local selection.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always gives the service our playlist first, then asks it to play the
                // current index (0 without a playlist); PLAYER_TYPE 0 matches the value onStart
                // binds with. Without a bound service the tap does nothing.
                this.audioService.setPlaylist(this.playlist);
                final AudioService audioService = this.audioService;
                audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio217787.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Example: the service plays another playlist, so prev only steps this list back and
            // redraws it; nothing starts playing.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes that updateShuffleIndicator shows.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast.
            switch (this.getRepeatMode()) {
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the item id as the track index. An item id of
     * -1 goes to the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: stores the item and shows the progress dialog; onPrepareDialog then starts
        // the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound: when write-settings access is already granted, the storage
        // step runs directly; otherwise the write-settings screen comes first.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            // Share sends the built description as plain text through ACTION_SEND; a missing
            // playlist or item gives a toast and no intent.
            case 4: {
                if (this.contextShareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String s;
                            if ((s = this.buildTrackDescription(item)).length() == 0) {
                                s = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getDisplayName(this, this.themeColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: a PendingIntent to AudioService's PLAY action, carrying the
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, is given to the cache service for use after the download. Each
            // PendingIntent gets a fresh IdGenerator request code, so they do not replace each
            // other.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX", Audio217787_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio217787_PlaylistManager.createLoadIntent(this, "Audio217787_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent through startService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Audio217787.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same routing as above, with autoplay off. Live streams and
            // non-downloadable items are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        else {
                            this.audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both ids simply play the track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio217787.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the service's current track in our
            // playlist; other rows do nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning: the current track seeks to 0 and the cache service's
            // stored value for its URI is set to 0; for other rows only that value is reset. The
            // list redraws when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and progress state from the bundle, then
     * obtains the playlist: built right here from resources, loaded through the manager, or
     * awaited when the manager is already busy.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio217787_activity_title);
        // Inflates the player controls into the stub; -1 (View.NO_ID) keeps the id the layout
        // gives the inflated root.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // layoutManager is kept in a field for saving and restoring the scroll position.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean b = false;
        // Restoring after recreation: b records that a track-info lookup was interrupted.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status text is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Autoplay comes from the launch intent only on a fresh start, so rotation does not replay
        // it.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The generic autoplay flag starts off; only the explicit index from the intent can
        // request playback.
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built from the resource arrays and shown at once.
        if (!Audio217787_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio217787_track_types, R.array.Audio217787_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long n;
                // A pending info dialog or lookup loads with max age 0; otherwise a saved copy up
                // to 86400000 ms (24 x 60 x 60 x 1000, one day) old is accepted.
                if (this.showingTrackInfo || b) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio217787/playlist_12";
                final Playlist.PlaylistBuilder builderWithTracks = playlistBuilder.fromResources(this, R.array.Audio217787_track_files, R.array.Audio217787_track_titles, R.array.Audio217787_track_descriptions, R.array.Audio217787_track_types);
                builderWithTracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builderWithTracks.shuffleMode = this.getShuffleMode();
                builderWithTracks.repeatMode = this.getRepeatMode();
                builderWithTracks.id = this.getClass().getName();
                this.playlist = builderWithTracks.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already busy: only a fresh start recomputes the flags, and progress
            // shows while it is expanding. Its broadcast will deliver the playlist.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio217787_track_types, R.array.Audio217787_track_files);
                this.playlistExpandable = playlistExpandable;
                this.refreshNeeded = playlistExpandable;
            }
            if (Audio217787_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 resolves colors from the toolbar theme; onToolbarSwatchReady may repaint later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 a cancelable progress spinner while that info is
     * fetched. Both are managed dialogs, so onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The content view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look inside it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio217787.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio217787.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and clears both state fields, so no late
                        // result opens the info dialog; removeDialog makes the next show build a
                        // fresh dialog.
                        if (Audio217787.this.metadataTask != null) {
                            Audio217787.this.metadataTask.cancel(true);
                            Audio217787.this.metadataTask = null;
                            Audio217787.this.pendingTrackItem = null;
                            Audio217787.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Keeps the share action only when enabled (2 is SHOW_AS_ACTION_ALWAYS, with a share icon),
     * keeps the refresh entry only when refreshNeeded, and replays a refresh-progress request that
     * arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items mirror the control buttons. The repeat items need a playlist, or they fall
     * through to the base class. The shuffle items change the mode but still report unhandled, so
     * the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Refresh saves the scroll position, then rebuilds the playlist from resources.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio217787.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share text: with a service track, listening_to with its title (unless it reads
            // no_track) plus the current item's URI; otherwise the playlist's current item
            // description; an empty result falls back to the display name for themeColor.
            case R.id.share: {
                String d = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        d = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (d.length() > 0) {
                            d += " ";
                        }
                        d += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    d = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                String s2;
                if ((s2 = d).length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getDisplayName(this, this.themeColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and playback state are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each section's heading, rule and text are shown (0) or hidden (8) together,
            // depending on whether its text is non-empty; a missing title shows track_has_no_title
            // instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio217787.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            // Every showDialog(3) passes through here, so this is where the metadata request
            // starts. The listeners below act only while this.metadataTask is set. A cancelled task
            // calls no listener, so a cancelled or superseded task never opens the info dialog.
            final AudioItem trackItem = this.pendingTrackItem;
            // Live streams: a URL without a recorded failure starts StreamInfoTask2; a URL that
            // failed last time skips the request and shows the item's own title and description.
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (this.hasNewFailedUrl(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        final StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(new StreamInfoTask2.AudioLoadListener() {
                            public final void onLoaded(final StreamMetadata streamMetadata) {
                                if (Audio217787.this.metadataTask != null) {
                                    Audio217787.this.showTrackInfo(trackItem, streamMetadata);
                                }
                            }

                            public final void onError(final String url, final int code) {
                                if (Audio217787.this.metadataTask != null) {
                                    // Recording the URL before showing makes a later reopen take
                                    // the quick path.
                                    Audio217787.this.lastFailedUrl = trackItem.uri;
                                    Audio217787.this.showTrackInfo(trackItem, StreamMetadata.empty());
                                }
                            }
                        });
                        this.metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                // Non-live tracks use a TrackInfoListener that clears the lookup state and hands
                // the result to Audio217787TrackInfoDialogListener.
                this.pendingTrackItem = trackItem;
                final TrackInfoListener onTrackInfoTaskListener = new TrackInfoListener() {
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        if (Audio217787.this.metadataTask != null) {
                            Audio217787.this.metadataTask = null;
                            Audio217787.this.pendingTrackItem = null;
                            new Audio217787TrackInfoDialogListener(Audio217787.this, trackItem).onTrackInfo(trackInfo);
                        }
                    }
                };
                // Asset tracks are read from the app's assets; the path is folder/uri, or uri
                // alone when the folder is null or empty. Example: folder music and uri a.mp3 give
                // music/a.mp3.
                if (trackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(onTrackInfoTaskListener);
                    this.metadataTask = assetInfoTask;
                    try {
                        final String fileName = trackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio217787.this.removeDialog(3);
                                    Audio217787.this.showToast(Audio217787.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other track is queried by URI with StreamInfoTask.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(onTrackInfoTaskListener);
                this.metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[] { trackItem.uri });
                return;
            }
            // No pending item: the progress dialog is closed and an error toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio217787.this.removeDialog(3);
                        Audio217787.this.showToast(Audio217787.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes; repeat OFF is the
     * default selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Grant result 0 is PERMISSION_GRANTED; an empty result array counts as denied. Codes map to
     * sound types 1, 2 and 4 as in requestStorageAndSet, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n,
                                           final String[] array,
                                           final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startRingtoneService(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startRingtoneService(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startRingtoneService(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Returning from the stopped state: for an expandable playlist, ads refresh and the playlist
     * is re-obtained according to the manager's status, EXPANDED triggering a new expansion and
     * SAVED a load that accepts a copy up to one day old; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio217787_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to rebuild the dialogs and menu progress after recreation; onCreate
     * reads the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The current scroll offset of the info dialog is read from its scroll view and also kept
        // in trackInfoScrollY.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService and AudioCacheService once per start and registers the three local
     * receivers if they are not registered yet, then syncs the controls. The same flag pair that
     * onStop checks guards both binds.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; flag 1 is
            // BIND_AUTO_CREATE, so binding creates the service if needed.
            final Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.MiviVan.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.MiviVan.Audio217787.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Undoes onStart. It also saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels the cache sync task.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio217787_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both connections are unbound together, matching the paired binds in onStart, and the
        // flags reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped and found again later; hideRefreshAction also cancels a pending
        // progress request.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * themeColor -1 means no swatch color, so the control background is left as it is; n is passed
     * on, where -1 means resolve from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int themeColor,
                                        final int n) {
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds our
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            if (!Audio217787.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // The state extra names an AudioService.PlaybackState constant. Preparing shows
                // the new title and the pause button with a rewound bar; Playing does a full
                // refresh; Paused shows play and starts blinking; Stopped rewinds and clears a
                // real title.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio217787.this.audioService != null) {
                            Audio217787.this.setTrackTitle(Audio217787.this.audioService.getTrackTitle());
                        }
                        Audio217787.this.updatePlayPauseButtons(true);
                        Audio217787.this.startTrackBlink();
                        if (Audio217787.this.seekBar != null) {
                            Audio217787.this.seekBar.setProgress(0);
                        }
                        Audio217787.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio217787.this.updatePlayerUi();
                        Audio217787.this.updatePlayPauseButtons(true);
                        Audio217787.this.startTrackBlink();
                        break;
                    }
                    case Paused: {
                        Audio217787.this.updatePlayPauseButtons(false);
                        if (Audio217787.this.blinker != null) {
                            Audio217787.this.blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        Audio217787.this.resetSeekBar();
                        Audio217787.this.updatePlayPauseButtons(false);
                        Audio217787.this.startTrackBlink();
                        // Stopped keeps a null or no_track status as it is and blanks any other
                        // title.
                        if (Audio217787.this.statusText == null || Audio217787.this.statusText.equals(Audio217787.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio217787.this.setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = Audio217787.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text; ignored until the seek bar has
                // been found.
                if (Audio217787.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    Audio217787.this.seekBar.setProgress(intExtra2);
                    Audio217787.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped and already showing a real title, the
                // incoming text is replaced by an empty string.
                String setTrackTitle = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if (setTrackTitle == null || setTrackTitle.length() == 0) {
                    setTrackTitle = Audio217787.this.getString(R.string.no_track);
                }
                else if (Audio217787.this.audioService != null && Audio217787.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio217787.this.statusText != null && !Audio217787.this.statusText.equals(Audio217787.this.getString(R.string.no_track))) {
                    setTrackTitle = "";
                }
                Audio217787.this.setTrackTitle(setTrackTitle);
            }
            else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                final String stringExtra2 = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio217787.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with files on storage and with the service's
     * playback, on a worker thread, reading and writing through the activity field. It returns
     * whether anything changed, and onPostExecute redraws the list only then and only when not
     * cancelled.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio217787 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; with only a playlist, nothing is done.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the audio service bound, playback states are reconciled too; without it,
                // only the download flags are.
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside our playlist, the current item is AudioItem.empty(), so no row
                    // counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry gets setItemFlag false when
                                // CachePreferences.isCacheEnabled is false or its file is gone. An
                                // unpinned DOWNLOADED entry gets setItemFlag true when the file is
                                // present, or state NONE when not.
                                if (item.pinned) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // With auto-download on, a QUEUED entry for a downloadable
                                // non-live track is requested again; an entry still marked PLAYING
                                // or STREAMING that is not the service's current item becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state it is left
                            // alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, the same flag reconciliation runs, with changed
                    // set for every entry it touches.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws only for a true result from an uncancelled run.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b) {
                if (this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies load, expansion and error results from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service receives the new list
                // afterwards only if it had none or held the old version of ours.
                boolean hasTargetService = Audio217787.this.audioService != null
                        && (Audio217787.this.audioService.getPlaylist() == null
                        || Audio217787.this.audioService.getPlaylist().isSameAs(Audio217787.this.playlist));
                // Current modes are read first so the loaded playlist keeps the user's shuffle and
                // repeat choices.
                Playlist.RepeatMode currentRepeatMode = Audio217787.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio217787.this.getShuffleMode();
                Playlist loadedList = Audio217787_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    Audio217787.this.playlist = loadedList;
                    Audio217787.this.playlist.repeatMode = currentRepeatMode;
                    Audio217787.this.playlist.shuffleMode = shuffleMode;
                    Audio217787.this.syncServicePlaylist(Audio217787.this.playlist);
                    Audio217787.this.refreshList();
                    Audio217787.this.updateShuffleIndicator(Audio217787.this.getShuffleMode());
                    Audio217787.this.updateRepeatIndicator(Audio217787.this.getRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    Audio217787.this.savePlaylist();

                    if (hasTargetService) {
                        Audio217787.this.audioService.setPlaylist(Audio217787.this.playlist);
                        Audio217787.this.audioService.startPosition = 0;
                    }
                    Audio217787.this.updatePlayerUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if (Audio217787.this.audioService != null && Audio217787.this.isPlayingCurrentPlaylist()) {
                        if (Audio217787.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio217787.this.blinker != null) {
                                Audio217787.this.blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            // No usable saved copy, so the playlist is rebuilt from the resource arrays.
            if ("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio217787.this.expandPlaylist();
                return;
            }

            // Expansion result: handled like a load but without the save and the control refresh;
            // progress is hidden even if no playlist arrived.
            if ("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasTargetService = Audio217787.this.audioService != null
                        && (Audio217787.this.audioService.getPlaylist() == null
                        || Audio217787.this.audioService.getPlaylist().isSameAs(Audio217787.this.playlist));
                Playlist.RepeatMode currentRepeatMode = Audio217787.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio217787.this.getShuffleMode();
                Playlist loadedList = Audio217787_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    Audio217787.this.playlist = loadedList;
                    Audio217787.this.playlist.repeatMode = currentRepeatMode;
                    Audio217787.this.playlist.shuffleMode = shuffleMode;
                    Audio217787.this.syncServicePlaylist(Audio217787.this.playlist);
                    Audio217787.this.refreshList();
                    Audio217787.this.updateShuffleIndicator(Audio217787.this.getShuffleMode());
                    Audio217787.this.updateRepeatIndicator(Audio217787.this.getRepeatMode());
                    if (hasTargetService) {
                        Audio217787.this.audioService.setPlaylist(Audio217787.this.playlist);
                        Audio217787.this.audioService.startPosition = 0;
                    }
                }
                Audio217787.this.hideRefreshAction();
                return;
            }

            if ("com.MiviVan.Audio217787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Only an ERROR_EXPANDING status hides the progress; a null status is ignored, and a
            // name that is not a PlaylistStatus constant makes valueOf throw.
            if ("com.MiviVan.Audio217787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio217787.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both actions it listens for return without any visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

}
