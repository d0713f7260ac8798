/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService with start-service
 * intents, updating seek bar, times, title and buttons from the service's local broadcasts. Tracks
 * come either straight from string-array resources or through Audio395489_PlaylistManager, which
 * loads, expands and saves them and reports back through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
 * Binding and receiver registration happen in onStart and end in onStop, so updates only arrive
 * while the screen is visible. Row context menus offer track info, sharing, caching and ringtone
 * actions. Shuffle and repeat modes live in shared preferences and are mirrored into both this
 * screen's playlist and the service's.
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
import java.net.URL;

/**
 * Acts as its own click listener and as the adapter's item-click and context-menu listener;
 * refreshList passes this same object to the PlaylistAdapter constructor for those three roles.
 */
public class Audio395489 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up unconditionally in onCreate and later used without null checks in most places, so
     * the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row through the activity's own
     * preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. Null until it is built in onCreate or delivered by the playlist
     * manager. It may be swapped for the service's instance when both describe the same list, so
     * both then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Views here are looked up lazily and cached; onStop clears trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on every blink tick. It starts false, so the first tick hides the elapsed time and
     * the second shows it again.
     */
    private boolean labelVisible = false;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing.
     * Comparing it with R.string.no_track tells whether a real title is currently shown. It is
     * saved as "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Static, so every instance of this screen shares the same checker used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean isFirstRun = true;
    /**
     * Set true when the activity hands out its non-configuration instance and back to false in
     * onPause.
     */
    private boolean retained;
    /**
     * True while a refresh progress indicator is wanted but refreshMenuItem does not exist yet.
     * onCreateOptionsMenu shows it once the menu is built. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set for playlists that go
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * That switches onCreate, onRestart and onStop onto the load, expand and save paths.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the first service connection or refreshList
     * starts track 0, then clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh item is removed.
     * showRefreshAction and hideRefreshAction then only record the wanted state.
     */
    private MenuItem refreshMenuItem;
    /**
     * This field and the trackInfo fields below hold the content of track-info dialog 2.
     * onSaveInstanceState stores them and onCreate reads them back, so onPrepareDialog can refill
     * the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata read reported an error. isNewHtml compares
     * against it so the same location is not queried again. Written from a handler-posted runnable
     * and read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched. It is non-null while progress dialog 3 is
     * pending and is saved as a parcelable, so a recreated screen can restart the read.
     */
    AudioItem pendingItem;
    /**
     * The running background read for dialog 3. It is cancelled when that dialog is cancelled and
     * in onDestroy, and set to null by every completion path.
     */
    TrackInfoTask metadataTask;
    /**
     * A ringtone request waiting for a permission: type 1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups and the permission request codes; -1 means nothing is
     * pending. Both values are cleared together once the request finishes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Stays -1 until onCreate fills it from ThemeHelper.getThemeColor. It is passed to
     * ThemeHelper.getDisplayName to build the fallback share text.
     */
    int shareSourceId = -1;
    /**
     * These flags gate which context-menu entries are added and which selections act. All start
     * true.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Placeholders until applyToolbarColors(-1) in onCreate replaces both from the toolbar theme.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested becomes true as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart binds only when both are false, which prevents double binding
     * while a connection is still pending; onStop unbinds when either is true.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Last background colour from onToolbarSwatchReady, applied to the control panel.
     */
    private int toolbarColor;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is consumed, and reset to -1, by whichever of onServiceConnected or
     * refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager,
     * from onStart until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection. audioCacheService stays null until the cache service connects, so
     * context-menu actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheObserver;
    private AudioService audioService;

    /**
     * Created while the activity object is constructed on the main thread. Background task
     * callbacks post dialog and field changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    // Service connection to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the AudioService is bound. It stores the service, redraws the controls,
        // reconciles this screen's playlist with the service's, and then performs any pending
        // autoplay, which needs both the service and the playlist.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is a ServiceBinder whose serviceReference holds the service instance, so
            // this only works for an in-process binding.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Must follow the assignment above, because refreshPlaybackUi decides between the live
            // and idle layouts through isPlayingCurrentPlaylist, which needs audioService.
            refreshPlaybackUi();

            // Blink the elapsed time while paused
            if (Audio395489.this.audioService != null && isPlayingCurrentPlaylist()) {
                if (Audio395489.this.audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (Audio395489.this.playlist != null && Audio395489.this.audioService != null) {
                Playlist servicePlaylist = Audio395489.this.audioService.getPlaylist();

                // Hand our playlist to the service if it has none
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has nothing to play, so it takes this screen's list, with
                    // startPosition 0 and autoplay off, as playTrack also sets them.
                    Audio395489.this.audioService.setPlaylist(playlist);
                    // Resets both the start position and autostart, as playTrack and the pause and
                    // stop actions do before they talk to the service.
                    Audio395489.this.audioService.startPosition = 0;
                    Audio395489.this.audioService.setAutoStart(false);
                }
                else {
                    // Use the service's copy of the same playlist
                    if (Audio395489.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes index changes made by the service,
                        // such as next or previous, visible to the adapter without copying.
                        Audio395489.this.playlist = servicePlaylist;
                        Audio395489.this.audioService.startPosition = 0;
                        Audio395489.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the generic autoplay of track
                // 0. Both flags are cleared so refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    // Playing a track specified in the intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Repaints both indicators, because the playlist object may have just changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared: audioService keeps its reference, and bindRequested stays
        // true, so onStart will not bind again until onStop has run.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds the audio cache service. The cast works only for an in-process binder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file before passing this screen's own cache file name to
            // mergeAndDelete, so the call order matters.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio395489_cache.dat");
        }
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick applies the current labelVisible value and then flips it, so successive ticks
     * alternate hidden and shown. stopBlink stops the controller and forces the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reads the position, moves the seek bar and elapsed time,
     * and reposts itself only while the service is playing, so a pause or stop ends the loop until
     * refreshPlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            AudioService audioService = Audio395489.this.audioService;
            if (audioService != null) {
                SeekBar seekBar = Audio395489.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the
     * service's playlist is this screen's playlist, so another screen's playback never touches
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra carries the name of an AudioService.PlaybackState. Enum.valueOf
            // throws if the name is null or unknown, so the service must always send a valid name.
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing redraws everything through refreshPlaybackUi, which also restarts
                    // the one-second position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // While a track is preparing, the service's title is shown and the pause
                    // button appears early. The time resets to 0:00 until real positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Pausing shows the play button and starts blinking the elapsed time. The next
                    // Playing, Preparing or Stopped state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again. A
                    // real title is blanked on stop, but the "no track" placeholder is left in
                    // place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)){
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the "no track" placeholder.
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Clear the text when playback is stopped and a track title is shown
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Once playback has stopped, a new text is blanked rather than shown while
                        // a real title is still displayed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title, and statusText then holds the error
                // text.
                String text = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. Loaded and expanded playlists replace this screen's
     * list and are pushed to the service. A missing saved list triggers an expansion, and errors
     * end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old screen list. A service with no playlist at all also counts as playing
                // it.
                boolean isPlayingPlaylist = (audioService != null &&
                                                    (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist)));
                // The user's current modes are read before the swap and written into the loaded
                // list, so loading never resets shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio395489_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the adapter first shows the loaded list already
                    // carrying the service's current track and playback state.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Persists the loaded list together with the modes just applied.
                    savePlaylist();
                    // When the service was playing the old list, it is pointed at the new one and
                    // starts from position 0.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Same redraw and paused-blink logic as in onServiceConnected, now against the
                    // new list.
                    refreshPlaybackUi();
                    // Blink the elapsed time while paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding. It also always
                // ends the refresh progress.
                boolean isPlayingPlaylist = (audioService != null &&
                                                    (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio395489_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.MiviVan.Audio395489.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only an expansion error is acted on, by
                // hiding the refresh progress.
                String statusString = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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


    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. The grant is read from canWriteSettings, not from
     * resultCode. If granted and a ringtone request is pending, it continues with the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-panel buttons. Play, pause and stop go to the service as start-service
     * intents. Previous and next go to the service only when it is playing this list; otherwise
     * they just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands this screen's playlist to the service, then starts its play action
            // at the playlist's current index, or 0 when there is no playlist. Nothing happens
            // before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                                                    null, this, audioService.getClass());
                    startIntent.putExtra("com.MiviVan.extra.TRACK_INDEX",
                                         playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, it moves the track itself and its
                // broadcasts update the UI, hence the early return.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null){
                    // Not playing this list: only the highlighted index moves back and the rows
                    // redraw; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null){
                    // MANUAL tells the playlist the advance came from the user.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle. The toast text states the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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
     * Inflates the controls, wires the buttons, restores saved dialog and status state, then
     * obtains the playlist by one of three routes: wait for a manager already loading, ask the
     * manager to load, or build the list directly from resources. Colours are applied last.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio395489_activity_title);

        // The controls live in a ViewStub. Setting NO_ID as the inflated id lets the inflated root
        // keep the id from its own layout instead of taking the stub's id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility. The other buttons are only wired here.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of its
        // parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = ThemeHelper.getThemeColor(this);
        }

        // True when a track-info dialog was open or a track-info read was pending. It makes the
        // playlist load below pass a maximum age of 0 instead of the normal one.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                // Shows the saved title again at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Launch extras are only read on a fresh start, so recreation after rotation does not
        // replay the requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager load is already running, so no new one starts; on a fresh start the refresh
        // flags are still worked out. If it is expanding, the progress indicator is shown.
        if (Audio395489_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio395489_track_types,
                                      R.array.Audio395489_track_files);
            }
            if (Audio395489_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // No load is running. An expandable list is loaded through the manager, whose result
            // arrives as a broadcast; any other list is built here synchronously.
            playlistExpandable =
            Playlist.isExpandable(this,
                                  R.array.Audio395489_track_types,
                                  R.array.Audio395489_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the manager's maximum age for the saved
                // playlist.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // No expandable tracks: build the playlist from the resources directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key and id match those used by expandPlaylist, so lists built either way
                // get the same identity.
                builder.key = "Audio395489/playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio395489_track_files, R.array.Audio395489_track_titles,
                        R.array.Audio395489_track_descriptions, R.array.Audio395489_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Modes come from the saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme, before
        // onToolbarSwatchReady may later supply one.
        applyToolbarColors(-1);

    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is read.
     * Android caches each dialog after creation, and onPrepareDialog refills it every time it is
     * shown. removeDialog(3) discards the cached progress dialog.
     */
    @Override protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        case 2: // Show track info

            // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
            // read the scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                      // reopen the dialog.
                      @Override public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
            break;

        case 3: // Reading track info
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog abandons the running read and forgets the item, so
            // onSaveInstanceState no longer stores it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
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
     * Each context-menu item carries the track position as its item id and the action as its group
     * id. The group ids match those added in onCreateItemContextMenu. An item id of -1 has no
     * track and goes to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3. Its onPrepareDialog starts the
        // background read.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {

        // Groups 1, 2 and 3 set the ringtone, notification or alarm sound. The write-settings
        // grant comes first; setRingtoneWithPermission then checks storage access before doing the
        // work.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case 4: // Share
            // Shares a text line describing the chosen track through the system chooser for
            // ACTION_SEND. The fallback names the site instead.
            if (shareEnabled) {
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        String trackName = describeItem(item1);
                        if (trackName.length() == 0) {
                            String siteName = ThemeHelper.getDisplayName(this, shareSourceId);
                            trackName = getString(R.string.listening_to, siteName);
                        }
                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", trackName);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;

        // Play on demand builds the PLAY intent for AudioService and wraps it in a PendingIntent
        // that the cache service fires once the download finishes. Only downloadable, non-live
        // items qualify.
        case 11: // Play on demand
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                    // Every PendingIntent gets its own request code from IdGenerator. Otherwise
                    // PendingIntents with equal intents and the same request code would be reused
                    // and carry stale extras.
                    int requestId = IdGenerator.next();
                    Playlist audioPlaylist = playlist;
                    String trackTitle = item1.title;
                    Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    if (audioPlaylist != null) {
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", audioPlaylist.id);
                    }
                    playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio395489_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.MiviVan.extra.TITLE", trackTitle);
                    }
                    // A second PendingIntent lets the service reload this screen's saved playlist
                    // file when it starts playback.
                    Intent loadIntent = Audio395489_PlaylistManager.createLoadIntent(this, "Audio395489_playlist.json");
                    playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 IdGenerator.next(),
                                                                 loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                           requestId, playIntent, 0);

                    if (pendingIntent != null) {
                        // Download the file first, then start playback through the pending intent
                        if (audioCacheService != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // download-then-autoplay request is sent as a start-service intent.
                            audioCacheService.downloadAudio(item1.uri,
                                    false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent =
                                    new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // Download on demand
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                    // Download only, without autoplay, through an intent when unbound or a direct
                    // call when bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        audioCacheService.requestDownload(item1.uri);
                    }
                }
            }
            break;

        case 13: // Cancel download
            // Cancelling needs the bound cache service; when it is not bound, nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    audioCacheService.cancelDownload(item1.uri);
                }
            }
            break;

        // Groups 14 and 15 both start the chosen track through playTrack.
        case 14: // Start playback
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // Pause
            // Pause and stop only act when the service is playing this list and the chosen row is
            // its current track, so another row's menu cannot stop unrelated playback.
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18: // Reset
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean valueChanged = false;
                // Reset puts the track back to its start. When it is the current track of the
                // playing list, the service also seeks to 0. Either way the cache service's stored
                // value for that URI becomes 0 when it is bound, and rows redraw only if something
                // changed.
                if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(position), 0);
                    }
                    valueChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemValue(playlist.getUri(position), 0);
                    valueChanged = true;
                }
                if (valueChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete cached file
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    // Deleting the cached file works bound or unbound, like the download path.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteCachedFile(item1.uri);
                    }
                }
            }
            break;

        default:

            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the options menu. Share is pinned to the action bar or removed. The refresh item is
     * kept only when needRefreshAction, and a progress indicator requested before the menu existed
     * is shown now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Storing the item lets showRefreshAction and hideRefreshAction expand and collapse it
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info read and drops the service reference so no callback reaches a
     * destroyed screen.
     */
    @Override public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Mode items write the same state as the panel buttons but show no
     * toast. Share builds its text from what is playing. Refresh rebuilds the list through the
     * manager.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Repeat items only act when a playlist exists; shuffle items act even without
                // one.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String trackName = "";
                // Share text comes from the service when it has a track: "listening to" plus its
                // title, unless that title is empty or the placeholder, then a space and the
                // item's URL when it has one. Without a service track, the playlist's current item
                // is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        trackName = describeItem(item1);
                    }
                }
                // Neither source produced text, so the text names the site, using the display name
                // for shareSourceId.
                if (trackName.length() == 0) {
                    String siteName = ThemeHelper.getDisplayName(this, shareSourceId);
                    trackName = getString(R.string.listening_to, siteName);
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded list arrives.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, current track and playback state whenever the screen leaves the
     * foreground.
     */
    @Override public void onPause() {

        super.onPause();

        saveListPosition();
        retained = false;
    }

    /**
     * Refills a cached dialog before each show. Dialog 2 shows each non-empty field with its
     * heading and divider and hides all three for an empty one. Dialog 3 starts the background
     * read whose result later opens dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

        case 2: // showing track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a "no title" text rather than hiding the section, so
                    // the title row is always present.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Artist, album, year, stream status and description each use the same rule:
                // visible heading, divider and text when the value is non-empty, all three GONE
                // otherwise.
                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text. Scrolling earlier would have no
                            // content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3: // Reading track info
            // The item is copied into a final local so the listeners below can use it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {

                    // A live stream is queried only when its URI differs from the last one that
                    // failed. On an error the dialog is removed and that URI recorded, so asking
                    // again shows the item without stream details.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
                            @Override public void onLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            // Runs whenever the stream read fails. The dialog removal is posted
                            // through handler so it happens on the main thread whichever thread
                            // calls back.
                            @Override public void onError(String url,
                                                             int errorCode) {

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // Reading this location failed before; show the item without stream metadata
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // For files, the tag reader returns TrackInfo or null. Null closes the
                    // progress dialog without showing anything. Otherwise the info goes to
                    // Audio395489TrackInfoReadyListener together with the item.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override public void onTrackInfo(TrackInfo info) {
                            // The tags could not be read.
                            if (info == null) {

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                            }
                            // The tags go in the dialog with the item's title and description.
                            metadataTask = null;
                            pendingItem = null;
                            new Audio395489TrackInfoReadyListener(Audio395489.this, item).onTrackInfo(info);
                        }
                    };
                    // Packaged assets are opened as file descriptors under the playlist folder;
                    // any other URI is read as a stream.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String assetPath = item.uri;
                            // With folder "music" and uri "a.mp3", the asset opened is
                            // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // openFd failed before the task started, so the state is cleared and
                            // the dialog closed as in the task's own failure path.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending item, as after a recreation that lost it, so the dialog is closed and
                // a "no current track" toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio395489.this,
                                           R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens. Unknown repeat modes tick "off".
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                menuItem = menu2.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                int idMode;
                switch (getRepeatMode()) {
                case OFF:
                    idMode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    idMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    idMode = R.id.repeat_mode_all;
                    break;
                default:
                    idMode = R.id.repeat_mode_off;
                    break;
                }
                menuItem = menu2.findItem(idMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The storage-permission request code equals the ringtone type (1, 2 or 3) from
     * setRingtoneWithPermission. On a grant, the matching sound is set for pendingPermissionTrack.
     * The pending request is cleared afterwards in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack,
                                RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack,
                                RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning from the background re-reads the manager's status for an expandable list. An
     * EXPANDED status triggers a new expansion, and a SAVED one reloads the saved file with a
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio395489_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info, status and refresh state under the keys onCreate reads back. The
     * pending item is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog view only while it is showing;
            // otherwise the previously stored trackInfoScrollY is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once, registers the three local receivers, and redraws
     * the controls. Each receiver field doubles as its "registered" flag, so a repeated onStart
     * never registers a second copy.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // Binding uses an intent with the START action and player type 0. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both bindings always start and
            // end together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter logFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            logFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            logFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            logFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            logFilter.addAction("com.MiviVan.broadcast.ERROR");
            logFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, logFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter logFilter = new IntentFilter(
                    "com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            logFilter.addAction("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            logFilter.addAction("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            logFilter.addAction("com.MiviVan.Audio395489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            logFilter.addAction("com.MiviVan.Audio395489.PlaylistManager.broadcast.ERROR");
            logFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, logFilter);
            }
        }

        // Shows the state as far as it is known now. onServiceConnected redraws again once the
        // binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services and unregisters every receiver. Cached views are dropped, so
     * broadcasts stop and lookups start fresh on return.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist unless a save is already in progress
        if (playlistExpandable && !Audio395489_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {

            // Both connections are unbound together because onStart binds both under one guard.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping these cached views makes the next use look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background colour of -1 leaves the control panel untouched. Any other value becomes its
     * background, and the accent is passed on to colour the controls.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {

        // Use the toolbar color as the control panel background
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);

    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }



    /**
     * Background reconciliation of the cache service's records with files on disk and with
     * playback. Pinned entries are unpinned when caching is off or the file is gone. Downloaded
     * entries are pinned or reset to NONE. Queued ones are re-requested when auto-download is on.
     * Play states are corrected per track. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio395489 owner;

        @Override protected final void onCancelled() {
        }

        @Override protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // Needs both the playlist and the bound cache service; without the service, nothing is
            // checked and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {

                boolean syncStorage = CachePreferences.isCacheEnabled();
                boolean autoLoad = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    boolean isPlayingPlaylist =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item.
                    AudioItem currentItem = (isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int numTracks = owner.playlist.size();
                    // Checking isCancelled on each step lets onStop's cancel end the loop between
                    // tracks.
                    for (int trackIndex = 0;
                            trackIndex < numTracks && !this.isCancelled();
                            trackIndex++) {

                        AudioItem trackItem = owner.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String filePath = trackItem.uri;
                            boolean trackPlayed = trackItem.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(filePath)) {
                                CacheItem itemInfo = owner.audioCacheService.getItem(filePath);
                                // A pinned entry whose file is missing, or any pinned entry while
                                // caching is disabled, loses its flag.
                                if (itemInfo.pinned) {
                                    if (!(syncStorage && owner.isCachedFileAvailable(itemInfo.fileName))) {
                                        owner.audioCacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An unpinned downloaded entry is pinned when its file exists
                                    // and caching is on; otherwise it goes back to NONE, since the
                                    // download cannot be used.
                                    if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (syncStorage && owner.isCachedFileAvailable(itemInfo.fileName)) {
                                            owner.audioCacheService.setItemFlag(filePath, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemStatus(
                                                    filePath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = itemInfo.state;
                                // With auto-download on, a queued downloadable non-live track is
                                // requested again.
                                if (autoLoad && itemState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        owner.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                             itemState == CacheItem.CacheState.STREAMING) {
                                    // Only the track actually playing in this list may keep a
                                    // PLAYING or STREAMING mark; every other one is set to
                                    // STOPPED.
                                    if (!isPlayingPlaylist || !trackPlayed) {
                                        owner.audioCacheService.setItemStatus(filePath,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. No mark is written for other
                            // states.
                            if (isPlayingPlaylist && trackPlayed) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(filePath,
                                            (owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(filePath,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pin checks run, since play states cannot
                    // be known.
                    int numTracks = owner.playlist.size();
                    for (int trackIndex = 0;
                            trackIndex < numTracks && !this.isCancelled();
                            trackIndex++) {

                        AudioItem trackItem = owner.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String filePath = trackItem.uri;
                            if (owner.audioCacheService.containsItem(filePath)) {
                                CacheItem itemInfo = owner.audioCacheService.getItem(filePath);
                                if (itemInfo.pinned) {
                                    if (!(syncStorage && owner.isCachedFileAvailable(itemInfo.fileName))) {
                                        owner.audioCacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (syncStorage && owner.isCachedFileAvailable(itemInfo.fileName)) {
                                            owner.audioCacheService.setItemFlag(filePath, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemStatus(
                                                    filePath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The result tells onPostExecute whether any record changed.
            return changed;
        }

        @Override protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stopping the blink could leave the label hidden mid-cycle, so it is forced visible. Does
     * nothing until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this list only when its playlist isSameAs this screen's; a
        // null on either side means false.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCachedFileAvailable(String path) {
        // A cached file is available when the service is bound, the name is non-empty and the path
        // it resolves to exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True when the device has telephony, or when that cannot be determined
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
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

    private boolean canWriteSettings() {
        boolean result = false;
        // Before Android 6.0 there is no runtime write-settings check, so true is returned
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Records the request and asks for confirmation. OK opens the system write-settings page for
     * this package with request code 50, which onActivityResult resumes. Cancel, dismiss or any
     * other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int positionToPlay) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = positionToPlay;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.MiviVan"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Each entry's item id carries the position, and its group id
        // matches an action in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry only appears on devices that report telephony.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for an item, as in "Song (Album, Band)" plus a space and the URI when
     * the item has a URL. Missing album, artist or year parts are skipped, and no parentheses
     * appear when all three are empty. With no title, the bare URI is used. The result is always
     * wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {

        String serverTrackName = "";

        if (item != null) {
            String serverTitle = item.title;
            if (serverTitle != null && serverTitle.length() > 0) {
                String serverAlbum = item.album;
                String serverArtist = item.artist;
                String serverYear = item.year;
                boolean hasAlbum = serverAlbum != null && serverAlbum.length() > 0;
                boolean hasArtist = serverArtist != null && serverArtist.length() > 0;
                boolean hasYear = serverYear != null && serverYear.length() > 0;
                serverTrackName = serverTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    serverTrackName = serverTitle + " (";
                    if (hasAlbum) {
                        serverTrackName += serverAlbum;
                        if (hasArtist) {
                            serverTrackName += ", " + serverArtist;
                        }
                        if (hasYear) {
                            serverTrackName += ", " + serverYear;
                        }
                    } else {
                        if (hasArtist) {
                            serverTrackName += serverArtist;
                            if (hasYear) {
                                serverTrackName += ", " + serverYear;
                            }
                        } else {
                            if (hasYear) {
                                serverTrackName += serverYear;
                            }
                        }
                    }
                    serverTrackName += ")";
                }
                if (item.hasUrl()) {
                    if (serverTrackName.length() > 0) {
                        serverTrackName += " ";
                    }
                    serverTrackName += item.uri;
                }
            } else {
                String url2 = item.uri;
                if (url2 != null && url2.length() > 0) {
                    serverTrackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, serverTrackName);
    }

    /**
     * Runs after the write-settings grant. It records the pending request, then either sets the
     * sound at once or asks for storage permission, explaining first when Android says a rationale
     * is due. The permission request code is the ringtone type, and onRequestPermissionsResult
     * continues from there.
     */
    private void setRingtoneWithPermission(int ringtoneType, int positionToPlay) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = positionToPlay;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale's OK button issues the real permission
                                        // request, using the stored type as request code.
                                        ActivityCompat.requestPermissions(Audio395489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(positionToPlay, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(positionToPlay, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(positionToPlay, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request completed here, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks external storage, the playlist, a valid index and a non-live item, and that the
     * device is a phone when a ringtone is asked for. It then hands the item, folder and type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item1 = (playlist.isValidIndex(trackIndex) ?
                                               playlist.getItem(trackIndex) : null);
                if (item1 != null) {
                    if (!item1.type.isLive()) {
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item1);
                            intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the elapsed time in the display.
     * @param time Time, formatted for display.
     */
    private void setCurrentTime(String time) {
        // The view is looked up on first use and cached. If it is missing, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the total track time in the display.
     * @param time Time, formatted for display.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives until
     * the view exists.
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
     * Plays one row. The playlist index is set first, then the row's item is read through the
     * adapter. With no adapter item or no service nothing is sent, but the index has still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {

                // Set the playlist and index
                audioService.setPlaylist(playlist);
                // Cleared before starting, so the service neither resumes an old offset nor
                // autostarts on its own.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                startService(startIntent);

                // Clearing the cached title view makes refreshPlaybackUi replace the shown title
                // with the service's new one.
                trackTitleView = null;

                // If the service is not bound yet, binding with the same intent lets
                // onServiceConnected redraw once it arrives; otherwise the UI is redrawn now.
                if (!serviceBound) {
                    // Connect to the service, so we can start tracking its position
                    bindRequested = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the controls from the service. While it plays this list, the seek bar gets range,
     * position, times, title and a user-seek listener, and polling starts if playing. Otherwise
     * everything is reset to the idle "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track, only the progress resets; times and title are left as
                // they are.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when the view is not cached,
                    // nothing is shown, or the placeholder is shown, so error text set from a
                    // broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position or duration of -1 means unknown and shows as 0:00.
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second position polling, which stops itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // elapsed time follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            // Idle state: the seek bar is disabled, times read 0:00, the title shows the
            // placeholder, any blink stops, and rows redraw to drop their playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Display a toast.
     * @param message Message to display.
     */
    private void showToast(String message) {
        // Empty or null messages show nothing.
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
     * Private preference file shared by the shuffle and repeat settings. It is separate from the
     * activity's own preferences, where the list position is stored.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MiviVan.AudioActivity", 0);
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only when playing and the service plays this list, so another screen's
        // playback shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item into its progress view. Without the item, progressActive records
     * the wish so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean showWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showWhenReady = false;
        }
        else {
            // Remember to show the progress once the menu exists
            showWhenReady = true;
        }
        progressActive = showWhenReady;
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * The save intent only names the file; the playlist object itself goes to the manager through
     * its static loaded-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio395489.PlaylistManager.action.SAVE", null,
                this, Audio395489_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395489_playlist.json");
        Audio395489_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, so 0 is stored.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The playback state and current track are stored alongside the scroll
                        // row, but only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent2 = new Intent("com.MiviVan.Audio395489.PlaylistManager.action.LOAD", null,
                this, Audio395489_PlaylistManager.class);
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395489_playlist.json");
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent2);
    }

    /**
     * Rebuilds the playlist from the track resources through the manager. An empty playlist
     * carrying the key, modes and id is placed in the manager's slot, the resource array ids
     * travel as extras, and SAVE_AFTER_EXPANDING asks the manager to write the file afterwards.
     * The progress indicator stays up until PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {

        Intent intent2 = new Intent("com.MiviVan.Audio395489.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio395489_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio395489/playlist_30";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio395489_PlaylistManager.setLoadedPlaylist(builder.build());
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio395489_track_files);
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio395489_track_titles);
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio395489_track_descriptions);
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio395489_track_types);
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio395489_playlist.json");
        intent2.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent2);

        showRefreshAction();

    }

    // Keeps the current track and state of the service's playlist in the new playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the current screen list, the index is only
                // carried over if the service's list isSameAs the new one; any other list is left
                // alone and the service is not touched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by URI; -1 means not found, and then the index is
                    // left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so rows show the right play
                // marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Unless the early return above was taken, the service always ends up holding the new
            // list, with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            // Reached whenever the early return was not taken, including when the service has no
            // playlist yet.
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current list, then restores
     * the scroll row. A requested autoplay runs only when the service is stopped, or paused on
     * some other list, so ongoing playback is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created with a layout specific to this screen's rows.
        if (recyclerView.getAdapter() == null) {
            int adapterStyle = R.layout.audio_list_row_audio395489;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, adapterStyle));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Make sure to autostart the specified track
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Example: when the service is paused on this same list, nothing starts, but
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || ((audioService.isPaused() && !isPlayingCurrent))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without any autoplay request, this returns before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused() && !isPlayingCurrent))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins. The playlist's, then the service's, mode is only consulted when
     * that preference is null; SEQUENTIAL is the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key yields OFF. Unknown stored names throw, as for shuffle.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Sets the shuffle mode on the screen's list and on the service's, persists it, and optionally
     * shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the screen's list immediately.
                playlist.shuffle();
            }
        }

        // The service may hold its own copy of the playlist
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the screen's,
                // so a shared or already matching list is not shuffled twice.
                if (playlist == null ||
                        !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential or unknown modes show the shuffle icon in tintColor. Shuffle keeps the current
     * icon and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service gets the mode as well as the screen's list, so repeat changes reach playback in
     * progress. The mode is then persisted and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OFF shows the repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for a non-null location that is not the last one whose stream read failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when stream metadata is ready. It clears the fetch state and, on the main thread,
     * closes the progress dialog, fills the track-info fields and shows dialog 2. Artist, album
     * and year are emptied, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null metadata object, or the shared empty instance compared by reference,
                    // shows only the item title and no stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after a blank
                        // line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        int statusResId = metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(statusResId)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll offset resets to the top for freshly fetched info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument.
     * Cancelling with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // A color of -1 means: take the primary color of the toolbar theme
    private void applyToolbarColors(int accentColor) {

        // When the toolbar theme attribute is missing and -1 is passed, accentColor keeps its
        // previous value.
        if (accentColor == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResource));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        tintColor = this.accentColor;

        // With a toolbar theme, tintColor becomes the theme's secondary colour derived from the
        // accent; otherwise it stays equal to the accent.
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResource), this.accentColor);
        }

        // Play, pause, previous, next and the three text labels use accentColor; the shuffle and
        // repeat indicators use tintColor.
        ImageView v1 = (ImageView)findViewById(R.id.play);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView)findViewById(R.id.pause);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v2 = (TextView)findViewById(R.id.track_title);
        if (v2 != null) {
            v2.setTextColor(this.accentColor);
        }
        v2 = (TextView)findViewById(R.id.time_current);
        if (v2 != null) {
            v2.setTextColor(this.accentColor);
        }
        v1 = (ImageView)findViewById(R.id.prev);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView)findViewById(R.id.next);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v1 != null) {
            v1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView)findViewById(R.id.indicator_repeat);
        if (v1 != null) {
            v1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (TextView)findViewById(R.id.time_total);
        if (v2 != null) {
            v2.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the lower-cased analytics event name, "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * These overrides give the base activity its analytics type and title and its toolbar and
     * detail-screen choices.
     */
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio395489_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

}
