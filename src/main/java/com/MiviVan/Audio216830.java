/*
 * Drives an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView
 * and controls playback through a bound AudioService, with AudioCacheService bound alongside for
 * downloads and cached files. onStart binds both services and registers three local broadcast
 * receivers. serviceConnection then reconciles this screen's playlist with the service's, and the
 * receivers keep the seek bar, buttons and title in step with playback and with load, expand and
 * save results from Audio216830_PlaylistManager. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local and the service playlist. Track metadata is fetched
 * in two dialog steps, a progress dialog whose preparation starts a background task and then an
 * info dialog filled from the result. onStop saves, unbinds and unregisters what onStart set up.
 */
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
 * Deprecation warnings are suppressed because the class relies on the managed-dialog API
 * (showDialog, removeDialog, onCreateDialog, onPrepareDialog), ProgressDialog and
 * Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class Audio216830 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog whose
     * preparation starts the metadata fetch; when the fetch ends, the progress dialog is removed
     * and DIALOG_TRACK_INFO is shown with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it whether
     * the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted onto the music controls
     * bar; -1 from the swatch leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, compared
     * with the no_track string to decide whether the service title should replace it, and saved
     * under StatusText.
     */
    private String statusText;
    /**
     * Set from the binder in serviceConnection and cleared in onDestroy; it is null until the bind
     * completes, so every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound tracks the cache service connection; audioCacheService is null until that
     * connection arrives, and callers then fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The three local-broadcast receivers are created and registered in onStart and unregistered
     * and nulled in onStop; the null checks in onStart keep them from being registered twice.
     */
    private SetRingtoneReceiver ringtoneSetReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio216830.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the DIALOG_TRACK_INFO dialog, inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog, filled either by fillStreamTrackInfo for live streams
     * or by the TrackInfoListener in onPrepareDialog. All of it is saved and restored so a
     * recreated activity can rebuild the dialog; trackInfoScrollY holds the description's vertical
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, a result, cancel or failure clears it, and it is saved as a parcelable so a
     * recreated activity prepares the progress dialog again and restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup failed or gave no metadata. isNewHtml
     * compares against it so the same stream is not queried again; it is saved under the
     * LastBad7Html key. volatile makes writes from the fetch callbacks visible on any thread.
     */
    volatile String lastHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; the playlist is then
     * loaded, expanded and saved through Audio216830_PlaylistManager instead of being built inline
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once both playlist and service are known; refreshList and
     * serviceConnection consume and clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh action, or null when the menu has none.
     * refreshInProgress means a refresh animation should start as soon as that item exists; it is
     * false once the animation actually runs. needRefreshAction decides whether the refresh item
     * is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated activity restores the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's equal playlist on
     * connect or by a loaded or expanded playlist from the manager receiver.
     */
    private Playlist playlist;
    private CacheLoadTask cacheDb;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate then fills it from ThemeHelper. It is used for the app
     * display name in share text.
     */
    int appColor = -1;
    /**
     * Pending system-sound request kept across permission prompts, -1 meaning none. The request
     * code is 1 for ringtone, 2 for notification and 3 for alarm; pendingRingtoneType holds the
     * track index passed to saveToSystemSound.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so successive messages update one Toast.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors once the toolbar theme or swatch colour is
     * known.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight; onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu and options-menu entries; each is checked both when the menu
     * is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * Phase of the blinking time label, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread; fetch callbacks post dialog work through it so
     * dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra on first creation, -1 meaning none.
     * Whichever of serviceConnection or refreshList runs with both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder, refreshes the controls and reconciles the local playlist
     * with the one the service holds, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder and serviceReference.get() yields the service;
            // the null checks below cover a null result.
            Audio216830.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio216830.this.serviceBound = true;
            // The controls are repainted first so a paused session of this playlist can then
            // switch the time label to blinking.
            Audio216830.this.refreshPlaybackUi();
            if (Audio216830.this.audioService != null && Audio216830.this.isPlayingThisPlaylist()
                    && Audio216830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio216830.this.startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs this one, the screen
            // adopts the service's instance so the list shows its current index and state. If the
            // service has no playlist or an empty one, it is handed this playlist without
            // auto-starting. A different non-empty service playlist is left untouched.
            if (Audio216830.this.playlist != null && Audio216830.this.audioService != null) {
                Playlist servicePlaylist = Audio216830.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio216830.this.playlist.isSameAs(servicePlaylist)) {
                        Audio216830.this.playlist = servicePlaylist;
                        Audio216830.this.audioService.startPosition = 0;
                        Audio216830.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio216830.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio216830.this.audioService.setPlaylist(Audio216830.this.playlist);
                    Audio216830.this.audioService.startPosition = 0;
                    Audio216830.this.audioService.setAutoStart(false);
                }
                // An explicit launch track wins over the generic autoPlayPending flag, which plays
                // track 0. Both are cleared so playback is started only once.
                if (Audio216830.this.autoPlayTrack >= 0) {
                    Audio216830.this.playTrack(Audio216830.this.autoPlayTrack);
                    Audio216830.this.autoPlayTrack = -1;
                    Audio216830.this.autoPlayPending = false;
                } else if (Audio216830.this.autoPlayPending) {
                    Audio216830.this.playTrack(0);
                    Audio216830.this.autoPlayPending = false;
                }
            }
            Audio216830.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio216830.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder; on each connection the cache file is selected first
     * and mergeAndDelete is then called with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio216830.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio216830.this.cacheBound = true;
            Audio216830.this.audioCacheService.selectFile("audio_cache.dat");
            Audio216830.this.audioCacheService.mergeAndDelete("Audio216830_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio216830.this.cacheBound = false;
            // Losing the cache connection also drops cacheDb.
            Audio216830.this.cacheDb = null;
        }
    };
    /**
     * Toggles currentTimeView between visible and invisible on each BlinkController tick. Starting
     * from blinkVisible false, tick 1 hides the label and tick 2 shows it. resetBlinkState stops
     * the blinker and forces the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio216830.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio216830.this.blinkVisible) {
                    view = Audio216830.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio216830.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio216830.this.blinkVisible = !Audio216830.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and time
     * label, then reposts itself only while isPlaying() is still true, so the loop ends by itself
     * when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio216830.this.audioService != null) {
                if (Audio216830.this.seekBar != null) {
                    int position = Audio216830.this.audioService.getPosition();
                    // -1 means the service has no position; the label then falls back to 0:00.
                    if (position != -1) {
                        Audio216830.this.seekBar.setProgress(position);
                        Audio216830.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio216830.this.seekBar.setProgress(position);
                        Audio216830.this.setCurrentTimeText("0:00");
                    }
                    if (Audio216830.this.audioService.isPlaying()) {
                        Audio216830.this.seekBar.postDelayed(Audio216830.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. A titled item becomes the title with a parenthesised list of the
     * non-empty album, artist and year, followed by a space and the uri when the item has a url.
     * An untitled item gives just its uri. Example: title Song, empty album, artist Band, year
     * 1999 gives Song (Band, 1999). Every result, even for a null item, is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is held before a system sound is set. Without it, either a
     * rationale dialog is shown whose OK requests the permission, or the permission is requested
     * at once; the answer reaches onRequestPermissionsResult, which reads the pending fields
     * stored here. With it, request code 1, 2 or 3 becomes ringtone type 1, 2 or 4 and the pending
     * state is cleared.
     */
    private void saveToSystemSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; any other button, or
                        // a cancel, drops the pending request.
                        switch (which) {
                            case -2:
                                Audio216830.this.pendingRequestCode = -1;
                                Audio216830.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio216830.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio216830.this.pendingRequestCode);
                                return;
                            default:
                                Audio216830.this.pendingRequestCode = -1;
                                Audio216830.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio216830.this.pendingRequestCode = -1;
                        Audio216830.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the only values
        // getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.MiviVan.Audio216830.PlaylistManager.action.LOAD", null, this,
                Audio216830_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio216830_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the current song is appended
     * to the item title after a blank line (Radio and Song give Radio, blank line, Song), and the
     * shoutcast field lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Null or empty metadata leaves only the item title. Artist, album and
     * year are blanked.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // The empty check is by reference, so only the shared StreamMetadata.empty() instance
        // counts as empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result path for live-stream fetches. The task and pending item are cleared at once, so a
     * later save no longer restarts the fetch. The dialog work is posted to the handler: remove
     * the progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, not dismiss, makes the managed-dialog system recreate the
                    // progress dialog next time, so its preparation runs again for the next track.
                    Audio216830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio216830.this.fillStreamTrackInfo(item, metadata);
                    Audio216830.this.trackInfoScrollY = 0;
                    Audio216830.this.showingTrackInfo = true;
                    Audio216830.this.showDialog(DIALOG_TRACK_INFO);
                    Audio216830.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the button's current drawable and tints it accentColor; SEQUENTIAL and any
     * other mode show the plain shuffle icon tinted iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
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
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL changes the mode field alone.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from the freshly
            // shuffled local one, so a service holding the same order keeps it. With no local
            // playlist it is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads these preferences
                // back, sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor
     * and ALL_TRACKS the plain icon in accentColor; the final setColorFilter decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play or pause. Pause appears only when playing is true and the service's
     * playlist is this one, so playback of another playlist still shows play here. The button
     * views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise the cache service
     * resolves the path and the file's existence on disk decides.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream recorded as giving no metadata; a
     * null uri gives false, so a live item without a uri skips the network lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * On Android 6 and later, WRITE_SETTINGS must be granted on a system settings screen. OK opens
     * that screen for this package with request code 50; onActivityResult re-checks the grant and
     * replays saveToSystemSound with the pending values stored here. Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio216830.this.pendingRequestCode = -1;
                        Audio216830.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.MiviVan"));
                        Audio216830.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio216830.this.pendingRequestCode = -1;
                        Audio216830.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio216830.this.pendingRequestCode = -1;
                Audio216830.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service's playlist is neither matched by the shown one nor isSameAs the new one, the method
     * returns and changes nothing. If it differs from the shown one but is the same as the new
     * one, the new playlist's current index is taken from the service. The service's playback
     * state is then copied onto the new playlist before it is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's own index is used only when it still points at the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri. A miss leaves -1, which isValidIndex
                    // rejects, so the new playlist keeps its own index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service holds no playlist; the new one is then set without any
            // index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses a single Toast, changing its text, instead of creating one per message; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the playback controls. -1 means no colour was given: the accent then comes from the
     * toolbar theme's primary colour if that theme attribute resolves, and otherwise the previous
     * accentColor stays. iconColor starts as the accent and, with a toolbar theme, becomes that
     * theme's secondary colour, with the accent passed in. Play, pause, previous, next, title and
     * time views get accentColor; shuffle and repeat get iconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item, and
     * phone service when type 1 (ringtone) is requested. Each failure shows its own long toast. If
     * all pass, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), 1).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then, if the adapter has an item at that index and the
     * service is known, hands the playlist to the service and starts its play action with the
     * index. trackTitleView is dropped so the next setTrackTitle looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind with flag 1
            // (BIND_AUTO_CREATE), and serviceConnection refreshes the UI on arrival; when already
            // bound, the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            refreshPlaybackUi();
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps type 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value,
     * request code 3 included, throws IllegalArgumentException, so callers must pass a type and
     * not a request code.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so the latest text survives even
     * when the title view is not inflated yet.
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
     * Seeds the manager through setLastPlaylist with a playlist built from key, origin, the
     * current modes and this class's name as id. It then asks the manager to expand the track
     * resource arrays and save the result to the JSON file. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio216830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio216830_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio216830/playlist_10";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio216830_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio216830_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio216830_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio216830_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio216830_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio216830_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. With both a playlist and the service known, any pending auto-play is
     * handled and cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio216830));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence reads as isStopped() or (isPaused() and a different playlist).
                // Auto-play therefore never interrupts a session that is playing; for example,
                // autoPlayTrack 3 while the service plays another playlist plays nothing, yet the
                // request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
     * getPreferences(0), which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MiviVan.AudioActivity", 0);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when there is no preferences
     * object, and otherwise defaults to OFF, so the playlist and service fallbacks apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same lookup as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, and the
     * playlist or service only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * valueOf throws IllegalArgumentException for a string that is not a constant name. Values are
     * written with mode.name(), so they round-trip.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the listIndex stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row, as in an empty list)
     * stored as 0. It also records the playlist's playback state and current index in the same
     * commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Most UI updates are gated on this so another screen's playback does not drive
     * these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a TelephonyManager counts as having
     * phone service here.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts the animation once the item is created. It
     * is saved as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Re-finds the seek bar and either ties the controls to the service's current track or resets
     * them all. The reset path runs when the bar exists but this playlist is not the service's;
     * without a seek bar, nothing changes.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when no title view is cached,
                    // no text is stored, or the no_track text is showing, so a NOW_PLAYING text
                    // already set is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown length and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls made by
                        // progressUpdater and the broadcasts, so only drags by the user seek.
                        if (fromUser && Audio216830.this.audioService != null) {
                            if (Audio216830.this.isPlayingThisPlaylist()) {
                                Audio216830.this.audioService.seekTo(progress);
                            }
                            Audio216830.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkState();
            // The list is redrawn so rows drop any now-playing marking.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist before starting SAVE, so
     * the manager saves this instance to the JSON file and answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio216830.PlaylistManager.action.SAVE", null, this,
                Audio216830_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio216830_playlist.json");
        Audio216830_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Draws both indicators from the stored modes via getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both the blinker and the label must exist; the label is made visible after the blinker
     * stops, so it does not stay hidden on an off phase.
     */
    private void resetBlinkState() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id encodes the row position; onContextItemSelected decodes both. Track
     * info is offered only when the item exists, and ringtone only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio216830_activity_title);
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the grant is now present and a request
     * is pending, saveToSystemSound resumes it, which may still ask for storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveToSystemSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts at the local
     * current index, or 0 without a playlist; pause and stop send the matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // Previous and next go through the service only while it plays this playlist;
                // otherwise they just move the local index and redraw the list, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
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
    }

    /**
     * Dispatches context-menu actions: the group id selects the action and the item id is the row
     * position. Item id -1 and unknown groups go to the superclass; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    // pendingTrackItem must be set before showDialog, because preparing
                    // DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 need WRITE_SETTINGS first: with the grant they go straight to
        // saveToSystemSound, otherwise through the settings screen and onActivityResult.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = describeTrack(track);
                            // The app display name is used as a fallback when the track text is
                            // empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable track and plays it when done. The play
            // intent carries the track index, playlist id, manager prefix, title and a
            // PendingIntent that loads the playlist file, and is wrapped in a PendingIntent handed
            // to the download.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Equal
                        // intents with the same code would otherwise resolve to one shared
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio216830_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio216830_PlaylistManager.loadIntent(this, "Audio216830_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download goes through it directly;
                            // otherwise a DOWNLOAD intent carries the same uri and autoplay
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Group 12 only downloads, with no autoplay, either directly through the bound cache
            // service or through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets a track's position. For the service's current track it also seeks to
            // 0; for any other track only the cache service's stored value is zeroed, so nothing
            // changes there without the cache service. The list is redrawn only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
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
     * Builds the controls, restores saved state, and then either asks the manager for the playlist
     * or builds it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio216830_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own id in place instead of the
            // stub's inflated id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) lets the RecyclerView skip relayout of its own size when adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = ThemeHelper.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // On recreation the track-info fields, status text and refresh flags come back from the
        // bundle under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as restoring track info; this makes the playlist
            // load below use max age 0 instead of one day.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a rotation does not start
        // playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist, and only the refresh flags and animation are set up here.
        if (!Audio216830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio216830_track_types,
                    R.array.Audio216830_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old (86,400,000 ms); a
                // recreation that is showing or fetching track info passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four track resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio216830/playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio216830_track_files,
                        R.array.Audio216830_track_titles, R.array.Audio216830_track_descriptions,
                        R.array.Audio216830_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio216830_track_types,
                        R.array.Audio216830_track_files);
            }
            if (Audio216830_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady may recolour the controls later.
        applyThemeColors(-1);
    }

    /**
     * The managed-dialog system calls this once per id and reuses the dialog until removeDialog,
     * while onPrepareDialog runs on every show. That split is why the fetch starts in
     * onPrepareDialog and why the progress dialog is removed rather than dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio216830.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio216830.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item, so a later save does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio216830.this.trackInfoTask != null) {
                            Audio216830.this.trackInfoTask.cancel(true);
                            Audio216830.this.trackInfoTask = null;
                            Audio216830.this.pendingTrackItem = null;
                            Audio216830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is shown in the toolbar (2 is
        // SHOW_AS_ACTION_ALWAYS) with the share icon; otherwise it is removed.
        if (shareMenuItemEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh that started before
        // the menu existed is picked up here through refreshInProgress.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and references dropped so callbacks arriving after destruction find
     * no pending work.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items need a playlist; the shuffle items apply the mode but
     * return false, so the item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can scroll back after
            // the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's current track: its title, unless that is the no_track text,
            // followed by the item's uri when it has a url. Otherwise the local current item is
            // described; an empty text falls back to the app display name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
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

    /**
     * The scroll position is saved on every pause, so restoreListPosition has a recent value after
     * a reload or expansion.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Prepares the two managed dialogs. For the info dialog, each section's heading, line and text
     * are shown only when that field is non-empty, and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // description; an immediate scrollTo could be clamped to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio216830.this.trackInfoScrollY);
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Prepares the progress dialog by starting the fetch that suits the pending item; with
            // no pending item, the dialog is removed and a toast is shown.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get their status page queried by StreamInfoTask2 unless the uri is
                // the one last recorded as giving nothing.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                // Remember the stream whose status page gave no metadata
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    Audio216830.this.lastHtml = item.uri;
                                }
                                Audio216830.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed lookup is recorded like an empty one, so the same
                                // stream is not queried again, and the dialog still opens with the
                                // item's own title.
                                Audio216830.this.lastHtml = url;
                                Audio216830.this.showTrackInfo(item, null);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream already known to give no metadata skips the network and opens the
                    // dialog at once with empty metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Shared result handler for asset and stream tag lookups. The title falls back to
                // the item title when the tags have none; with null info, artist, album and year
                // are blank; the description always comes from the item.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio216830.this.trackInfoTask = null;
                        Audio216830.this.pendingTrackItem = null;
                        if (Audio216830.this.handler != null) {
                            Audio216830.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio216830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Audio216830.this.trackInfoTitle = info != null && info.title != null
                                            && info.title.length() > 0 ? info.title : item.title;
                                    Audio216830.this.trackInfoArtist = info != null ? info.artist : "";
                                    Audio216830.this.trackInfoAlbum = info != null ? info.album : "";
                                    Audio216830.this.trackInfoYear = info != null ? info.year : "";
                                    Audio216830.this.trackInfoShoutcast = "";
                                    Audio216830.this.trackInfoDescription = item.description;
                                    Audio216830.this.trackInfoScrollY = 0;
                                    Audio216830.this.showingTrackInfo = true;
                                    Audio216830.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are read through an asset file descriptor. With folder audio and uri
                // a.mp3 the path is audio/a.mp3; a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio216830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Audio216830.this.showingTrackInfo = false;
                                    if (item.title != null && item.title.length() > 0) {
                                        Toast.makeText(Audio216830.this, Audio216830.this.getString(
                                                R.string.unable_to_get_info_for_specific_track, item.title),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Audio216830.this, R.string.unable_to_get_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other non-live item is read from its uri by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio216830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio216830.this.getApplicationContext(), R.string.unable_to_get_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Ticks the radio items of the shuffle and repeat submenus to match the stored modes; OFF is
     * the default tick for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from saveToSystemSound. A grant (0 is PERMISSION_GRANTED) sets the
     * pending track as ringtone type 1, 2 or 4; an empty result array, as when the request is
     * interrupted, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Coming back to an expandable playlist, an EXPANDED manager status leads to a fresh expansion
     * and a SAVED status to a load accepting a copy up to one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio216830_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken live from its
     * scroll view, but only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start with flag 1 (BIND_AUTO_CREATE), registers
     * the three receivers, and repaints the controls from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so a second onStart before the connection arrives
        // does not bind again; playTrack uses the same flag.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneSetReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneSetReceiver = new SetRingtoneReceiver();
            if (ringtoneSetReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneSetReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio216830.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio216830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together, because onStart binds both under the same
        // condition.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneSetReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneSetReceiver);
            ringtoneSetReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch background of -1 leaves the controls bar colour unchanged; the foreground colour is
     * always passed to applyThemeColors, which treats -1 as a request for the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
     * and PLAYLIST_NOT_LOADED triggers an expansion. PLAYLIST_SAVED leads to no action, and ERROR
     * stops the refresh animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the playlist about to be replaced: it stays
                // true only when the service exists and either has no playlist or one isSameAs the
                // old local playlist. It is false without a service, which keeps the later
                // setPlaylist call from running on null.
                if (Audio216830.this.audioService == null
                        || Audio216830.this.audioService.getPlaylist() != null
                        && !Audio216830.this.audioService.getPlaylist().isSameAs(Audio216830.this.playlist)) {
                    updateService = false;
                }
                // Modes are read from preferences before the swap, so the stored modes override
                // whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = Audio216830.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio216830.this.getShuffleMode();
                Playlist loaded = Audio216830_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Audio216830.this.playlist = loaded;
                    Audio216830.this.playlist.repeatMode = repeatMode;
                    Audio216830.this.playlist.shuffleMode = shuffleMode;
                    Audio216830.this.syncServicePlaylist(Audio216830.this.playlist);
                    Audio216830.this.refreshList();
                    Audio216830.this.updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager after being
                    // shown.
                    Audio216830.this.savePlaylist();
                    if (updateService) {
                        Audio216830.this.audioService.setPlaylist(Audio216830.this.playlist);
                        Audio216830.this.audioService.startPosition = 0;
                    }
                    Audio216830.this.refreshPlaybackUi();
                    if (Audio216830.this.audioService != null && Audio216830.this.isPlayingThisPlaylist()
                            && Audio216830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio216830.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio216830.this.expandPlaylist();
                return;
            }
            if ("com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio216830.this.audioService == null
                        || Audio216830.this.audioService.getPlaylist() != null
                        && !Audio216830.this.audioService.getPlaylist().isSameAs(Audio216830.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio216830.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio216830.this.getShuffleMode();
                Playlist loaded = Audio216830_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Audio216830.this.playlist = loaded;
                    Audio216830.this.playlist.repeatMode = repeatMode;
                    Audio216830.this.playlist.shuffleMode = shuffleMode;
                    Audio216830.this.syncServicePlaylist(Audio216830.this.playlist);
                    Audio216830.this.refreshList();
                    Audio216830.this.updateModeIndicators();
                    if (updateService) {
                        Audio216830.this.audioService.setPlaylist(Audio216830.this.playlist);
                        Audio216830.this.audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                Audio216830.this.stopRefreshAnimation();
                return;
            }
            if (!"com.MiviVan.Audio216830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.MiviVan.Audio216830.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio216830.this.stopRefreshAnimation();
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
     * Mirrors playback broadcasts onto the controls, but only while the service's playlist is this
     * one; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio216830.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra: a missing one throws NullPointerException and an
                // unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio216830.this.audioService != null) {
                            Audio216830.this.setTrackTitle(Audio216830.this.audioService.getTrackTitle());
                        }
                        Audio216830.this.updatePlayPauseButtons(true);
                        Audio216830.this.resetBlinkState();
                        if (Audio216830.this.seekBar != null) {
                            Audio216830.this.seekBar.setProgress(0);
                        }
                        Audio216830.this.setCurrentTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it is the no_track text.
                    case Stopped:
                        Audio216830.this.resetSeekBar();
                        Audio216830.this.updatePlayPauseButtons(false);
                        Audio216830.this.resetBlinkState();
                        if (Audio216830.this.statusText != null
                                && !Audio216830.this.statusText.equals(Audio216830.this.getString(R.string.no_track))) {
                            Audio216830.this.setTrackTitle("");
                        }
                        break;
                    // Playing re-runs refreshPlaybackUi, which restarts the one-second progress
                    // loop that ended when playback paused or stopped.
                    case Playing:
                        Audio216830.this.refreshPlaybackUi();
                        Audio216830.this.updatePlayPauseButtons(true);
                        Audio216830.this.resetBlinkState();
                        break;
                    case Paused:
                        Audio216830.this.updatePlayPauseButtons(false);
                        Audio216830.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change also redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Audio216830.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio216830.this.seekBar != null) {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    Audio216830.this.seekBar.setProgress(position);
                    Audio216830.this.setCurrentTimeText(formatTime(position));
                }
                return;
            }
            // Empty or missing now-playing text shows no_track. When the service is stopped and a
            // real title is showing, the new text is blanked instead, which matches the Stopped
            // handling above.
            if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio216830.this.audioService != null
                            && Audio216830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio216830.this.statusText != null
                            && !Audio216830.this.statusText.equals(Audio216830.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio216830.this.getString(R.string.no_track);
                }
                Audio216830.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED has no handler here; only ERROR is acted on, showing its message in
            // the title.
            if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.MiviVan.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio216830.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the files on disk and with playback, then
     * redraws the list if anything changed. owner supplies the playlist and both services.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio216830 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is what the tracks are compared against.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked on every iteration, so a cancel from onStop stops the
                    // loop between tracks.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone. A downloaded entry without a pin gets one if its file
                                // exists, and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // requested. Entries marked PLAYING or STREAMING for anything but
                                // the service's current track of this playlist become STOPPED.
                                if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        owner.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state leaves
                            // the entry as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and downloaded-file checks run;
                    // playback states are left alone.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed changed flag from doInBackground; the list is redrawn only
            // when the task was not cancelled, something changed and the RecyclerView exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
