/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound playback
 * service and a bound download-cache service. The list is either built from resource arrays in
 * onCreate or loaded, expanded and saved by a playlist manager service; that service's local
 * broadcasts make PlaylistManagerReceiver swap the playlist field and hand the new list to the
 * player. onStart binds both services and registers three receivers, and onStop undoes both steps,
 * so service calls made outside that window find no live connection. Track details use dialog 3
 * for progress while a task reads metadata, then dialog 2 for the result. Ringtone requests pass a
 * write-settings step and a storage-permission step, and are held in the pending fields in
 * between.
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

public class Audio218354 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstResume = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the value as not yet resolved. onCreate replaces it with ThemeHelper.getThemeColor.
     * The share actions pass it to ThemeHelper.getDisplayName to build fallback text when no track
     * text is available.
     */
    int defaultTextColor = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart; the service intents built
     * here pass player type 0 regardless of its value.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick second message replaces the text of the toast
     * on screen instead of queueing a new toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time texts. It is
     * also the "on" colour of the shuffle and repeat indicators. applyTheme overwrites this
     * starting value once it resolves a theme colour.
     */
    private int accentColor = -536870913;
    /**
     * "Off" colour of the shuffle and repeat indicators. applyTheme sets it to the toolbar theme's
     * secondary colour, or leaves it equal to accentColor when no toolbar theme resolves.
     */
    private int iconColor = -536870913;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; it is painted behind the music
     * controls container.
     */
    private int toolbarColor;

    /**
     * Holds a PlaylistAdapter once refreshPlaylistView has run. Several handlers cast its adapter
     * to PlaylistAdapter, so any other adapter type set here would throw ClassCastException.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the rows show. onCreate's static build or PlaylistManagerReceiver replaces it as a
     * whole. After onServiceConnected it may be the very object the player service holds, so index
     * and mode changes made here then reach the service too.
     */
    private Playlist playlist;
    /**
     * Assigned on each connect and set to null in onDestroy. onServiceDisconnected and onStop
     * leave it as it is, so handlers check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. When it is false,
     * playTrack binds the service again with its play intent.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop. Together with serviceBound it keeps
     * onStart from binding twice and tells onStop whether there is anything to unbind.
     */
    private boolean serviceBinding = false;
    /**
     * Compared with a track URI by isDifferentFromLast, and saved and restored under the
     * "LastBad7Html" bundle key. Being volatile, a write to it is seen by reads on any thread.
     */
    volatile String lastErrorHtml;

    /**
     * Each of these three flags adds its row context-menu entry and also gates the matching
     * handler in onContextItemSelected, so turning one off removes the option and ignores picks
     * from that group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Controls the share entry in the row context menu and its group 4 handler; both are skipped
     * while the flag is false.
     */
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an always-visible
     * action or removed from the menu.
     */
    private boolean shareActionEnabled = false;

    // For blinking the current time while paused
    private boolean titleBlinkVisible = false;
    /**
     * The no-argument constructor ties it to the looper of the thread building the activity, the
     * main thread. Task callbacks post through it so that dialogs and fields are touched on that
     * thread.
     */
    private final Handler handler = new Handler();

    // Controls
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the "StatusText" bundle
     * key, and callers compare it with the no_track string to tell whether the placeholder is
     * showing.
     */
    private String statusText;
    /**
     * Found lazily and set to null in onStop. Code that runs after onStop either looks it up again
     * or skips the work; updatePlayerUi looks it up on every call.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; while playback is paused the blinker also toggles its
     * visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons makes exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Rotation detection
    private int lastRotation = -1;

    /**
     * Whether the options menu keeps its refresh item. It is set whenever the playlist is
     * expandable, and it is saved in the bundle so a recreated activity builds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays have to be expanded by the playlist manager. It decides whether
     * onCreate loads a saved file, whether onRestart reloads or re-expands, and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;

    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then expands the item's action view, so a refresh started before the menu was built still
     * shows its progress.
     */
    private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;

    // Refresh action
    private MenuItem refreshMenuItem;

    // Autoplay
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track plays as soon as both the service and
     * a playlist are available. onCreate resets it to false.
     */
    private boolean startPending;

    // Cache
    private CacheSyncTask cacheTask;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoadTask streamTask;
    /**
     * Taken from the binder's reference on connect and null before that. Without it, the download
     * and delete actions send intents to AudioCacheService instead, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Mirrors the cache connection: true after onServiceConnected and false after
     * onServiceDisconnected.
     */
    private boolean cacheBound;

    // Track info
    private View trackInfoView;
    /**
     * True while dialog 2 is open; its OK button and cancel both clear it. It is saved in the
     * bundle, it lets onSaveInstanceState capture the dialog's scroll, and while it is set
     * onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live ScrollView,
     * and onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays; a null or empty one hides its heading, divider and
     * text. fillStreamInfo and the file-tag callback fill them, and the bundle carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Dialog 3's onPrepareDialog reads it to choose the
     * task, results are dropped once it no longer matches, and it is parcelled into the bundle so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy, and
     * set to null once a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * -1 means nothing is pending. These two fields carry a ringtone request across the
     * write-settings screen and the permission dialog. pendingRingtoneType holds the track index,
     * because callers pass the item id as the ringtoneType argument and setRingtone uses it as an
     * index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Connection for the playback service, bound in onStart and also from playTrack when not yet
     * bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference taken from serviceReference may be null, and every later use of audioService
            // in this callback checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshing right away makes the seek bar, times and title match whatever the service
            // is already playing when the activity reconnects.
            updatePlayerUi();
            traceSeekBar();
            // A service already paused on this list gets the blinking time at once, because the
            // pause may have happened before the receiver was registered.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkPausedTime();
            }
            // There are two cases. When the service holds a non-empty list that isSameAs this one,
            // the activity adopts the service's object and points the adapter at it, so both share
            // index and state. When the service has no list or an empty one, the activity's list
            // is handed to it. A non-empty but different service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(cacheEnabled());
                        cacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(cacheEnabled());
                }
                cacheEnabled();
                // An AutoPlayTrack extra from the launching intent takes priority over
                // startPending. Both are consumed here, so a later reconnect does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // With a service connected, the mode getters can fall back to it, so both indicators
            // are redrawn.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last value, so the null checks
            // elsewhere still pass.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and then mergeAndDelete is called with this
            // activity's own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio218354_cache.dat");
            cacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            streamTask = null;
            cacheEnabled();
        }

    };

    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips titleBlinkVisible, so repeated runs from BlinkController alternate
            // the current-time view between visible and invisible. Before the view has been found,
            // a run does nothing.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // chain ends by itself on pause or stop. A position of -1 shows "0:00". When the seek
            // bar is missing, the runnable neither updates nor reschedules.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                traceSeekBar();
            }
        }

    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218354_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text: the title, then artist, album and year in brackets, then the URI for
     * remote items, all wrapped in the listening_to string. Example: title "Song", artist "A" and
     * year "1999" with no album give "Song (A, 1999)". Album "B" with no artist or year gives
     * "Song (B)". An untitled item falls back to its URI alone, and a null item gives listening_to
     * with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtistSet = artist != null && artist.length() > 0;
                boolean isAlbumSet = album != null && album.length() > 0;
                boolean isYearSet = year != null && year.length() > 0;
                if (isArtistSet || isAlbumSet || isYearSet) {
                    trackTitle += " (";
                    if (isArtistSet) {
                        trackTitle += artist;
                        if (isAlbumSet) {
                            trackTitle += ", " + album;
                        }
                        if (isYearSet) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (isAlbumSet) {
                            trackTitle += album;
                            if (isYearSet) {
                                trackTitle += ", " + year;
                            }
                        } else if (isYearSet) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                // The title is non-empty on this branch, so a space always separates it from the
                // URI.
                if (item.hasUrl()) {
                    listeningText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    listeningText = trackTitle;
                }
            } else {
                String trackAddress = item.uri;
                if (trackAddress != null && trackAddress.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean traceRefresh() {
        return true;
    }

    private static boolean traceSeekBar() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    /**
     * Always false. Every setAutoStart(cacheEnabled()) call therefore turns autostart off.
     */
    private static boolean cacheEnabled() {
        return false;
    }

    /**
     * Delegates to TimeFormatter, so the seek callbacks, the progress runnable and the position
     * broadcasts show the same format as updatePlayerUi.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The request is stored first because the rationale dialog and onRequestPermissionsResult read
     * the pending fields, not the arguments. If storage permission is already granted it acts at
     * once: codes 1, 2 and 3 map to ringtone, notification and alarm, and ringtoneType is passed
     * on as the track index. Any other code does nothing, and on this granted path the pending
     * fields are then cleared.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, the user confirms first.
            // OK requests the permission with the stored code so onRequestPermissionsResult can
            // map it back; Cancel, back or an outside tap drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Audio218354.this,
                                                new String[]{permission}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The request code doubles as the sound kind, 1 to 3, and
                // onRequestPermissionsResult reads it back.
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: { // Set as ringtone
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // Set as notification sound
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // Set as alarm sound
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Opens the system screen where this package can be allowed to modify system settings, using
     * request code 50. onActivityResult continues the request only if canWriteSettings is true
     * afterwards. Declining the prompt clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.MiviVan"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, and its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE. The separate cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the largest
     * acceptable age in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which expands the resource arrays
     * in the second case.
     */
    private void loadPlaylist(long maxMillisecs) {
        Intent intent = new Intent("com.MiviVan.Audio218354.PlaylistManager.action.LOAD", null,
                this, Audio218354_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                "Audio218354_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxMillisecs);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The result code is not read;
        // canWriteSettings is checked directly. When permission is present and a request is
        // stored, setSoundWithPermission runs next and still checks the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the info fields for a live stream. With metadata present, item title "Radio" and song
     * "Tune" give "Radio", a blank line, then "Tune"; an empty song title keeps "Radio" alone.
     * Status, current and unique listeners, peak, maximum and bitrate follow on separate lines.
     * Null metadata, or the object StreamMetadata.empty() returns, leaves these stats blank.
     * Artist, album and year are always blanked, so their rows hide.
     */
    private void fillStreamInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String EOL = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + EOL +
                    EOL + metadata.getSongTitle() : item.title;
            shoutcast =
                    getString(metadata.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + EOL +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + EOL +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * May be called from a task callback. It clears the task and pending item at once, then posts
     * the UI work to the main handler: remove the progress dialog, fill the fields, reset the
     * scroll and show dialog 2. removeDialog discards the cached progress dialog, so the next
     * fetch builds a fresh one.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * A null path gives false. Example: with lastErrorHtml "x", the URI "y" gives true and "x"
     * gives false. With lastErrorHtml null, any non-null URI gives true.
     */
    private boolean isDifferentFromLast(String path) {
        return path != null && !path.equals(lastErrorHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it asks
     * the service for the full path and checks that the file exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the player while keeping the player's place. If the service's list does
     * not match the activity's list, that list must be the same as newPlaylist, or the method
     * returns without handing over anything. The current index then comes from the service's list
     * when that entry equals its current item; otherwise it is searched in newPlaylist. The
     * playback state is copied, and newPlaylist replaces the service's list with start position 0.
     * When the service has no list, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: service index 4 whose entry equals the current item keeps 4. If
                    // that item now sits at 7 in newPlaylist, indexOf finds 7. If only the URI
                    // still matches, indexOfUri supplies the index. A null current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The seek bar is looked up again because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinking of the current time shown while paused; startTitleBlink stops it.
     */
    private void blinkPausedTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the row menu. The group id encodes the action and the item id carries the track
     * index, which onContextItemSelected decodes. An invalid index gets no entries. The ringtone
     * entry also needs a telephony-capable device, and the track info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's list to the service and starts playback
     * at the list's current index, or 0 when there is no list. Previous and next go to the service
     * only while it plays this list; otherwise they move the local selection and redraw rows.
     * Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast. Before the service connects, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MiviVan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else { // Not playing
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else { // Not playing
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes row-menu picks: the group id selects the action and the item id is the track index.
     * Item id -1 and unknown groups go to the superclass. Groups 1 to 3 pass the write-settings
     * check first, groups 11 to 19 act on the cache or the player, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows dialog 3; onPrepareDialog for that dialog starts
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Without write-settings permission the request waits for the system screen; with it,
            // the storage permission is checked next. In both cases the item id travels on as the
            // track index.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Sends plain text through ACTION_SEND. buildListeningText wraps its result in
            // listening_to, and an empty result falls back to the display name text. A missing
            // playlist or item shows a toast and starts nothing.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String listeningText = buildListeningText(selected);
                            String text = listeningText.length() == 0
                                    ? getString(R.string.listening_to,
                                    ThemeHelper.getDisplayName(this, defaultTextColor)) : listeningText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it when the download is done. The play
            // request becomes a PendingIntent carrying the track index, playlist id, manager
            // prefix, optional title and a second PendingIntent that reloads the playlist. Each
            // PendingIntent gets a fresh IdGenerator request code, because the system matches
            // PendingIntents without comparing extras. The bound cache service is called directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY is sent.
            case 11: {
                // Download and play when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio218354_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio218354_PlaylistManager.createLoadIntent(this,
                                "Audio218354_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download without playing, through the bound cache service when there is one and
            // otherwise through a DOWNLOAD intent with AUTOPLAY false. Live and non-downloadable
            // items are ignored.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                        cacheService.requestDownload(selected.uri);
                    }
                }
                break;
            }
            // Without a bound cache service nothing is cancelled, and the method still returns
            // true.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop below, act only when the service plays this list and the chosen row
            // is its current track. Autostart and start position are reset before the intent is
            // sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewind. For the current track of the playing list it seeks to 0 and, when a cache
            // service is bound, zeroes the value stored for that URI. For other tracks it only
            // zeroes the stored value, which needs the cache service. Rows are redrawn only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(itemId), 0);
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
            }
            // Removes the track's cached copy through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19: {
                // Delete from cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", selected.uri);
                            startService(intent);
                            return true;
                        }
                        cacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls are inflated before their buttons are looked up, state is restored before the
     * playlist decision reads showingTrackInfo, and the playlist is chosen before the volume
     * stream, the ad and the theme are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218354_activity_title);

        // Set up the controls
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub that is inflated before the buttons below are looked
        // up. setInflatedId(View.NO_ID) keeps the inflated layout's own id.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            if (inflated == null) {
                music_controls.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a recreated instance starts at -1 again and resolves the
        // colour here.
        if (defaultTextColor == -1) {
            defaultTextColor = ThemeHelper.getThemeColor(this);
        }
        boolean info;
        // A pending fetch forces info to true, so the playlist load below uses a maximum age of 0,
        // just as it does while the info dialog is open. The saved title is applied again at once.
        if (savedInstanceState != null) {
            info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = info;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                info = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            info = false;
        }

        // Request that the service start playing a track at the requested index
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;

        // Load or expand the playlist if needed.
        if (!Audio218354_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded from the saved file. It is accepted up to 86400000 ms
            // (one day) old, or with a maximum age of 0 while the info dialog or a fetch is being
            // restored. Otherwise the list is built directly from the arrays with the saved modes
            // and the class name as its id.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218354_track_types, R.array.Audio218354_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist from file.
                loadPlaylist(!showingTrackInfo && !info ? 86400000L : 0L);
            } else {
                // Static playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same key and id, so both ways of building the list carry
                // the same identity.
                builder.key = "Audio218354/playlist_14";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio218354_track_files,
                        R.array.Audio218354_track_titles,
                        R.array.Audio218354_track_descriptions,
                        R.array.Audio218354_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Loading or expanding
            if (savedInstanceState == null) {
                // While the manager is busy no load is started. A fresh start only recomputes the
                // two flags, and a later broadcast delivers the list. A running expansion shows
                // the refresh progress at once.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218354_track_types, R.array.Audio218354_track_files);
            }
            if (Audio218354_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure the audio is played at the volume level displayed by the
        // indicators on the device
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyTheme to take the colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * These are managed dialogs: the framework calls this method once per id and caches the
     * result, which is why finished progress dialogs are removed with removeDialog. Dialog 2 keeps
     * its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK
     * button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and
     * cancelling it stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Share is either pinned as an always-visible action or removed. The refresh item is kept only
     * when needRefreshAction is set, and its reference is stored so showRefreshAction can expand
     * its action view. A refresh that started before the menu existed shows its progress here
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata task and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that the switch handles set handled, so the superclass is skipped. Refresh saves the
     * list scroll and expands again. Share takes text from the service's title and URI, else from
     * the list's current item, else from the display name. The repeat items need a playlist. The
     * shuffle items leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This action only reports that there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                handled = true;
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            ThemeHelper.getDisplayName(this, defaultTextColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            default: {
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the top visible row and playback info whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    /**
     * For dialog 2 it fills the views from the trackInfo fields; for dialog 3 it starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section is shown only when its text is non-empty. Otherwise its heading,
                // divider and text are set to GONE, so no empty block remains. Only the
                // description restores the scroll, through post, so it runs after the dialog is
                // laid out.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // item is captured as final so the callbacks compare their result with the item
                // this fetch was started for. If pendingItem has changed or been cleared, the
                // result is discarded.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams a fetch runs only when the URI differs from lastErrorHtml.
                    // Otherwise the dialog shows with empty metadata, that is, the item's title
                    // and description.
                    if (item.type.isLive()) {
                        // Get shoutcast info
                        if (isDifferentFromLast(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public void onLoaded(StreamMetadata streamMetadata) {
                                    if (pendingItem != null &&
                                            pendingItem.uri.equals(item.uri)) {
                                        showTrackInfo(item, streamMetadata);
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onLoaded follows with StreamMetadata.empty(), which shows the
                                    // item's title and description.
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // For files the callback clears the task, then posts to the main handler,
                    // which removes the progress dialog and fills the fields from the tags. A null
                    // TrackInfo only removes the progress dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (metadata != null) {
                                            // A file without a title tag shows the item's title.
                                            trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShoutcast = "";
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors from the app's assets, with the
                    // playlist folder prefixed when one is set.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // Example: folder "music" and path "a.mp3" give the asset path "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !("".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The dialog then shows the item's own title and
                            // description instead.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is treated as a remote file, and its URI goes to
                    // StreamInfoTask.
                    StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item, the progress dialog is removed by a posted runnable
                    // after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus that match the effective modes, so
     * the menu reflects toggles made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem found = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (found != null) {
                    found.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem found = submenu.findItem(id);
                if (found != null) {
                    found.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. On a grant, setRingtone gets the stored track
     * index and the sound kind that matches the code; a denial or an empty result does nothing.
     * The pending fields are cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // Set as ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Set as notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Set as alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are checked. When the manager reports EXPANDED the list is expanded
     * again, and when it reports SAVED the file is reloaded with a one-day maximum age; other
     * states do nothing. The ad manager is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Check playlist status.
            PlaylistStatus status = Audio218354_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is saved and onCreate falls back to 0. Null strings are stored as null and come back as null
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds the player, with a START action and player type 0, and the cache service in one step.
     * The two flags guard this step, so a second onStart or a bind still under way does not bind
     * again. Each receiver is registered only while its field is null. updatePlayerUi then draws
     * the disabled or current state before the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.MiviVan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to broadcasts from the service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening to broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start listening to broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync task, unbinds both services, unregisters the receivers and forgets cached
     * views so they are looked up again later. Both connections are unbound under one flag check,
     * matching how onStart bound them together.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio218354_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister from broadcasts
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
        hideRefreshAction();
    }

    /**
     * -1 means no toolbar colour was found, and the controls' background is left unchanged. The
     * text colour goes on to applyTheme, where -1 again means "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text) {
        if (toolbar != -1) {
            toolbarColor = toolbar;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This preferences file holds the shuffle and repeat modes shared by every instance of this
     * activity. It is separate from the per-activity preferences that hold the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MiviVan.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadSavedRepeatMode returns null, which happens only if getPrefs returns null.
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
     * Reads "REPEAT_MODE", with OFF as the default when the key is absent. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE", with SEQUENTIAL as the default. As with repeat mode, an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, not the "com.MiviVan.AudioActivity" file that holds
     * the modes. The default is row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means no row is fully visible and is stored as 0. playbackState must be non-null for
     * name(). commit() writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Example: with defaultColor -1 and a toolbar theme attribute that resolves, accentColor
     * becomes that theme's primary colour; if nothing resolves, accentColor keeps its previous
     * value. Any other argument becomes the accent directly. iconColor then takes the theme's
     * secondary colour, with accentColor as the fallback argument, or accentColor when there is no
     * toolbar theme. The buttons and texts are then retinted.
     */
    private void applyTheme(int defaultColor) {
        if (defaultColor == -1) {
            // Use the color derived from the toolbar theme, if any.
            int foundStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (foundStyle != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, foundStyle));
                accentColor = defaultColor;
            }
        } else {
            accentColor = defaultColor;
        }
        iconColor = accentColor;
        int foundStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (foundStyle != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, foundStyle), accentColor);
        }
        // Recolor the buttons.
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * True when both exist and the service's list isSameAs this one. It decides whether controls
     * talk to the service or only move the local selection, and whether player broadcasts are
     * applied.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE is treated as one without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager kinds to display names, and any other value throws.
     * setRingtone's callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the off colour. SHUFFLE keeps the current icon and
     * tints it with the accent colour.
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
     * OFF and ALL_TRACKS set the plain repeat icon, and ONE_TRACK sets the repeat-one icon. OFF
     * ends in iconColor, and the other two end in accentColor from the last setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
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
     * Applies the mode to the service and the local list, redraws the indicator and persists the
     * mode with commit, so getRepeatMode reads it back at once. A null or empty message shows no
     * toast; the options menu uses that path.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles the local list. The service's list is reshuffled too, unless hasSameOrder
     * reports its order equal to the local one; with no local list it is always shuffled. The mode
     * is saved with commit, and the indicator is redrawn.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * index is a track index, not a sound kind. Checks run in order: storage mounted, playlist
     * present, valid index with a non-null item, not a live stream, and for the ringtone kind a
     * telephony-capable device. Each failure shows its own toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the kind.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).
                                show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current index is set on the list first, but the item is read from the adapter, so a
     * missing adapter or empty row plays nothing. The service gets the list and a PLAY intent for
     * the index, and trackTitleView is cleared so the next title update looks the view up again.
     * When the service is not bound, the same intent binds it, and the UI update waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the service (implicitly starts it)
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Service is bound so update UI
            updatePlayerUi();
        }
    }

    /**
     * Creates the adapter on first use; later calls only swap its playlist, so row views are
     * reused. It then restores the saved scroll row and serves a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Create new PlaylistAdapter if needed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio218354));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list; a
            // service that is playing, or paused on this same list, is left alone. autoPlayTrack
            // is consumed either way, startPending is cleared after either branch, and with
            // nothing pending the method returns early.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPending = false;
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty messages are dropped. The first call creates the shared toast with empty text, and
     * later calls only replace the text and show it again.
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
     * If the menu item exists, its action view is expanded now. Otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a kept request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the paused-time blinking and leaves the current time visible. It runs whenever
     * playback prepares, starts or stops.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the manager an EXPAND request naming the resource arrays for files, titles,
     * descriptions and types, and the JSON file to save to afterwards. First the manager's current
     * playlist is set to one built with only this activity's key, origin, modes and id. The result
     * arrives as PLAYLIST_EXPANDED or ERROR; both paths can hide the progress started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.MiviVan.Audio218354.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218354_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio218354/playlist_14";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio218354_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218354_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218354_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218354_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218354_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                "Audio218354_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The list is handed over through a static setter before the SAVE intent starts, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio218354.PlaylistManager.action.SAVE", null,
                this, Audio218354_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                "Audio218354_playlist.json");
        Audio218354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button is shown only while the service is playing this very list; in every other
     * case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * There are two outcomes. When the service plays this list, the seek bar is enabled with the
     * track duration as its maximum, times and title are filled, the progress runnable is
     * scheduled if playing, and a listener seeks on user drags. Otherwise everything resets: a
     * disabled bar, "0:00" times, the no_track title, no blinking and redrawn rows. The seek bar
     * is looked up on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable controls
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when nothing meaningful is
                    // showing: no view yet, no text, or the no_track placeholder.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ?
                            TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int newPos, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code also calls this
                        // method, with fromUser false, and must not seek the player back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPos);
                            }
                            setCurrentTime(formatTime(newPos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disable controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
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
     * Applies the playlist manager's results: a loaded or expanded list replaces the playlist
     * field, a missing saved list starts an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameList is computed before the playlist field is replaced, so it compares the
            // service with the old list. It is false without a service and true when the service
            // has no list. The loaded list takes the saved modes, goes to the service through
            // syncServicePlaylist, is redrawn and is saved again. When sameList is true, the list
            // is handed to the service once more with start position 0.
            if ("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio218354_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceRefresh();
                    updatePlayerUi();
                    traceSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkPausedTime();
                    }
                    cacheEnabled();
                }
            } else if ("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except the save, because the EXPAND request
                // already asked the manager to save afterwards. The refresh progress is hidden
                // whether or not a list came back.
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio218354_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    cacheEnabled();
                }
                hideRefreshAction();
            } else if (!"com.MiviVan.Audio218354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.MiviVan.Audio218354.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its status extra names a
                // PlaylistStatus constant, and ERROR_EXPANDING stops the refresh progress. A name
                // that is not a constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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
            cacheEnabled();
        }

    }

    /**
     * Applies the player service's broadcasts (state, position, now-playing text and errors) to
     * the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // playback of another list leaves these controls unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException. Preparing shows
                // the title, the pause button and a zeroed bar. Stopped resets progress and blanks
                // a real title. Playing redraws the full player. Paused shows the play button and
                // blinks the time. Rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        traceRefresh();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkPausedTime();
                        break;
                    }
                    default:
                        break;
                }
                // Refresh adapter tracks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, and 0 when it is absent.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(formatTime(newPos));
                    return;
                }
                traceSeekBar();
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String trackTitle = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text is replaced by a blank
                // while the service is stopped and a real title is showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.MiviVan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.MiviVan.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a non-null message replaces the
                // title.
                String error = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    // Brings the cache states of the playlist items up to date with the player and storage
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and both
         * services on the background thread.
         */
        Audio218354 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute knows whether to redraw
            // rows. The loop stops early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player, the selected item is its current item only while it plays
                    // this list. Otherwise AudioItem.empty() is used, so no row counts as current.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = playingThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean selectedIsCurrent = item.isSameAs(selectedItem);
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Pinned entries are unpinned when caching is off or the file is
                                // gone. Unpinned DOWNLOADED entries are pinned when the file
                                // exists, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are re-requested only when
                                // CachePreferences.isAutoDownloadEnabled() allows it, and only for remote,
                                // non-live items.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Add only remote items.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !selectedIsCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current track of this list is set to STOPPED.
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays,
                            // and PAUSED while it is paused. In any other player state the entry
                            // is left unchanged.
                            if (playingThisList && selectedIsCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
