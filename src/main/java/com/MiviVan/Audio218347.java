/*
 * An Android screen that lists a track playlist, mirrors an audio playback service in its
 * transport controls, and lets a track be played, downloaded, shared, inspected or set as a
 * ringtone, notification or alarm sound. The playlist either comes straight from resource arrays
 * or is loaded and expanded by a playlist manager service, and that service's results come back as
 * local broadcasts. The activity keeps its own playlist and compares it by content with the one
 * the playback service holds. The two must match before broadcasts, seek moves or play and pause
 * buttons touch the UI. onStart binds the playback and cache services and registers the receivers,
 * and onStop undoes both, so every reference to those services may be null between the two calls.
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

/**
 * The activity is its own click listener for the transport and mode buttons, and it also receives
 * row taps and context-menu creation from PlaylistAdapter, so the playlist index given by the
 * adapter flows straight into playTrackAt or into the context menu's item id.
 */
public class Audio218347
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constants

    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * These request codes, together with the ringtone code just above, go both to
     * requestPermissions and into pendingRequestCode, so onRequestPermissionsResult and
     * onActivityResult can tell which sound type the user asked for once the permission flow
     * returns.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /** Name of the shared preferences file */
    private static final String PREFS_PREFIX = "com.MiviVan.AudioActivity";

    /**
     * Ids for the managed dialogs. The track-info id is the alert that shows the collected fields,
     * and DIALOG_GET_INFO is the indeterminate progress dialog that stays up while metadata is
     * being fetched; onCreateDialog builds each one and onPrepareDialog fills or starts it.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GET_INFO = 3;

    // context menu group ids
    private static final int OPTION_MENU_ID_SELECT_RINGTONE = 1;
    /**
     * Context menu group ids. The group id picks the action in onContextItemSelected, while the
     * item id of every entry carries the playlist index of the long-pressed row, so both are
     * needed to act on a track.
     */
    private static final int OPTION_MENU_ID_SELECT_NOTIFICATION_SOUND = 2;
    private static final int OPTION_MENU_ID_SELECT_ALARM_SOUND = 3;
    private static final int OPTION_MENU_ID_SHARE_TRACK = 4;
    private static final int OPTION_MENU_ID_TRACK_INFO = 6;
    private static final int OPTION_MENU_ID_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int OPTION_MENU_ID_DOWNLOAD_TRACK = 12;
    private static final int OPTION_MENU_ID_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int OPTION_MENU_ID_PLAY_TRACK = 14;
    private static final int OPTION_MENU_ID_PLAY_CACHED_TRACK = 15;
    private static final int OPTION_MENU_ID_PAUSE_TRACK = 16;
    private static final int OPTION_MENU_ID_STOP_TRACK = 17;
    private static final int OPTION_MENU_ID_RESET_TRACK = 18;
    private static final int OPTION_MENU_ID_REMOVE_TRACK_FROM_CACHE = 19;

    /**
     * Shared by all instances and created once in the static initializer; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and swaps the outcome of a load or expand
     * request into the activity, the adapter and, when it already plays this list, the playback
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // on load from file, replace the current playlist
                boolean audioServicePlaying = false;
                // Worked out before the playlist field is replaced, because afterwards isSameAs
                // would compare the service against the new list. True when the service holds no
                // playlist yet or holds content equal to the outgoing one, meaning the service
                // should receive the replacement.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    audioServicePlaying = true;
                }

                // Captured before the swap so the modes shown to the user carry over to the loaded
                // playlist instead of whatever modes were stored with the file.
                Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();

                // The manager hands the result over through a static slot rather than the intent;
                // a null here means nothing was loaded and the branch leaves the current playlist
                // alone.
                Playlist newPlaylist = Audio218347_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // At this point the field already holds the new list, so syncServicePlaylist
                    // compares the service's playlist against it and may keep the service's
                    // current track index.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // save the loaded playlist to update the date stamp
                    savePlaylist();

                    // if the playing playlist is the same, replace it
                    if (audioServicePlaying) {
                        // Passing the object again makes the service play from the reloaded list;
                        // startPosition is zeroed with it, as in every other hand-over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws seek bar, times and title from the service, since the replaced list
                    // may or may not be the one being played.
                    updatePlaybackUi();

                    // activate the "Now Playing" label if needed
                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // When playback is paused on this playlist, the elapsed time starts
                        // blinking again, because replacing the list went through
                        // updatePlaybackUi, which may stop the blinker.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays; the
                // later PLAYLIST_EXPANDED broadcast brings the result back to this receiver.
                expandPlaylist();
            } else if ("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // on expand from file, replace the current playlist
                boolean audioServicePlaying = false;
                // Same decision as in the loaded branch: it has to be made before the field is
                // overwritten.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    audioServicePlaying = true;
                }

                Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();

                // The expanded list replaces the current one in the same way as a loaded one.
                // savePlaylist is not called here because the expand request already asked the
                // manager to save after expanding.
                Playlist newPlaylist = Audio218347_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh spinner started by
                // expandPlaylist is collapsed in every expanded outcome.
                hideRefreshItem();
            } else if ("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.MiviVan.Audio218347.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name. valueOf throws
                // IllegalArgumentException for a string that is not one of PlaylistStatus's names.
                String stateValue = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    switch (state) {
                        // Only a failed expansion needs UI work, because only expansion showed the
                        // refresh spinner; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's state, position, text and error broadcasts into the controls,
     * but only while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving while the service is unbound, must
            // not change this screen's controls, so they are dropped here before the action is
            // examined.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // A new track is being prepared: its title is shown, the pause button replaces
                    // play, blinking stops and the seek bar and elapsed time go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showNowPlayingLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showNowPlayingLabel();
                        // if the current status is not "No track" then clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek range, times and title and starts the
                        // once-a-second progress updater when the service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showNowPlayingLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused state is shown by blinking the elapsed time; showNowPlayingLabel
                        // stops the blinking on the next state change.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every handled state change redraws all rows so the adapter can re-mark the
                // current track. recyclerView is assigned in onCreate, before this receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                // The position extra is in the same units as the seek bar's max, which
                // updatePlaybackUi takes from getDuration, and TimeFormatter turns it into the
                // elapsed label.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // when the service is stopped and the title is not already "no track", matching
                // what the Stopped state case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getPlaybackState();
                    if (playerState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't show it when the player has stopped
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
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
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * what the playback service is doing, off the main thread. The activity field must be set
     * before execute, and the Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218347 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a bound cache service there are no records to reconcile, and the task
            // returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowDownloading = CachePreferences.isCacheEnabled();
                boolean allowResume = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // comparison target, so no item of this playlist counts as the playing one.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each step lets onStop's cancel(true) end a long loop
                    // early; a partial pass still returns whatever changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            boolean equalsPlayingItem = item.isSameAs(playingItem);

                            // check if we are tracking it in the cache service
                            if (activity.audioCacheService.containsItem(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);

                                // look for local files
                                if (cacheItem.pinned) {
                                    // A pinned record loses its pin when caching is switched off
                                    // or its file no longer exists. For example, with caching
                                    // enabled but the file deleted, setItemFlag(uri, false) runs
                                    // and the change is recorded.
                                    if (!(allowDownloading && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(currentUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded record whose file is present is
                                    // re-pinned; otherwise its state drops back to NONE. Both
                                    // outcomes count as a change.
                                    if (allowDownloading && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the record fetched above, before any
                                // setItemStatus made in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when the auto-download
                                // preference allows it and the item can be downloaded and is not a
                                // live stream.
                                if (allowResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // restart the queued download
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !equalsPlayingItem)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // if this item is playing then we can update it
                            if (samePlaylist && equalsPlayingItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state
                                // the loop goes on to the next item and leaves the record as it
                                // is.
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(currentUri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // simpler sync when no service is available
                    int count = activity.playlist.size();
                    // Without the playback service only the pin and file checks run; nothing is
                    // marked as playing, stopped or queued.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            if (activity.audioCacheService.containsItem(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);
                                // A pinned record with caching on and its file present needs no
                                // change. Otherwise the pin is cleared, and the change flag is set
                                // below.
                                if (cacheItem.pinned) {
                                    if (allowDownloading && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(currentUri, false);
                                } else {
                                    // Only DOWNLOADED records are checked when unpinned; for them
                                    // the same re-pin or reset-to-NONE rule applies as in the
                                    // fuller pass.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownloading && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a task cancelled in the
            // meantime, or one with no changes, leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Variables

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical offset of the track-info dialog's scroll view. It is saved in onSaveInstanceState,
     * zeroed for each new track and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are written by fillTrackInfo or by the track-info callback, read by
     * onPrepareDialog, and saved and restored through the instance state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, so a recreated
     * activity sees that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty. hasNewHtml compares
     * against it so the same stream is not fetched again. It is volatile because the loader's
     * callback may write it on another thread.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoadTask trackStateCache;
    /**
     * -1 means the theme color has not yet been resolved; onCreate fills it, and the share
     * fallback text uses it.
     */
    int defaultColor = -1;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner should show but the menu item may not exist yet;
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean progressActive;
    /**
     * True only for playlists that the manager expands, which are the only ones that need the
     * refresh menu action; onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    boolean showingTrackInfo;
    /**
     * The activity's own list. Its content is compared with the service's playlist by isSameAs to
     * decide whether this screen reflects current playback.
     */
    private Playlist playlist;
    private Audio218347.CacheSyncTask cacheSyncTask;
    /**
     * Together with pendingItemIndex, this remembers a sound-type request across a permission
     * prompt or the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The text last put in the title view, kept even when the view is missing. Several checks
     * compare it with the "no track" string, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * Views looked up lazily on first use. trackTitleView and seekBar are nulled in onStop and in
     * playTrackAt so they are found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio218347.SetRingtoneReceiver setRingtoneReceiver;
    private Audio218347.PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Placeholder colors until applyThemeColors overwrites them from the theme or the toolbar
     * swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Callers check for null and otherwise send a plain
     * intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean blinkState = false;
    private AudioService audioService;
    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * to it can show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position once a second while it plays; it is built in the constructor
     * because it has to reschedule itself.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private int lastRotation = -1;
    private int toolbarColor;
    private View trackInfoView;
    private static boolean firstRun;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read on a fresh start only. -1
     * means none, and it is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service from its binder, then reconciles the two playlists and
     * performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through serviceReference.get(). The result is checked for
            // null below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marks the binding as live before any UI update, so later onStart calls do not bind
            // again.
            serviceBound = true;
            updatePlaybackUi();

            // Restarts the blinking time when reconnecting to a service that is paused on this
            // playlist.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Only a non-empty service playlist with the same content is adopted, so the activity
            // shows the service's current index and order; an empty or null service list receives
            // ours.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // replace the old playlist only if the content is the same
                    if (playlist.isSameAs(newPlaylist)) {
                        // The adopted object is also given to the adapter, so row highlights
                        // follow the list the service advances.
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        // Every hand-over of a playlist to the service in this class also zeroes
                        // startPosition. Keep them together.
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the intent takes priority over the generic auto-play of
                // track 0; both flags are cleared once a track is started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are updated here because getEffectiveShuffleMode and
            // getEffectiveRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at the shared cache file, folding in any file left
     * under this screen's own name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the playback connection, this result is used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // switch to the generic cache file name
            audioCacheService.selectFile("audio_cache.dat");

            // merge the activity specific store if present
            audioCacheService.mergeAndDelete("Audio218347_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // trackStateCache is dropped together with the binding, since it relies on the
            // service's records.
            cacheBound = false;
            trackStateCache = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes it blink
     * while paused; showNowPlayingLabel stops it and makes the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });


    static {
        // Runs once per class load, so firstRun is true only for the first instance created in the
        // process.
        parentHelper = new AndromoActivity.ParentChecker();
        firstRun = true;
    }

    /**
     * The updater runs on the seek bar's queue. A position of -1 displays 0:00, and it reschedules
     * itself after 1000 ms only while the service reports playing, so a pause ends the polling.
     */
    public Audio218347() {
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text from the title with any artist, album and year in parentheses, plus the
     * URI for remote tracks. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title the URI alone is used, and the result is always wrapped in the
     * listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        String s;
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            s = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean bArtist = artist != null && artist.length() > 0;
            boolean bAlbum = album != null && album.length() > 0;
            boolean bYear = year != null && year.length() > 0;
            if (bArtist || bAlbum || bYear) {
                s = s + " (";
                if (bArtist) {
                    s = s + artist;
                    if (bAlbum) {
                        s = s + ", " + album;
                    }
                    if (bYear) {
                        s = s + ", " + year;
                    }
                } else if (bAlbum) {
                    s = s + album;
                    if (bYear) {
                        s = s + ", " + year;
                    }
                } else if (bYear) {
                    s = s + year;
                }
                s = s + ")";
            }
            if (item.hasUrl()) {
                if (s.length() > 0) {
                    s = s + " ";
                }
                s = s + item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            s = item.uri;
        } else {
            s = name;
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the request, then checks the storage write permission. If it is missing, the method
     * explains and asks, or asks directly, and the result arrives in onRequestPermissionsResult.
     * If it is granted, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int request, int item) {
        pendingRequestCode = request;
        this.pendingItemIndex = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still equals
                                // request unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio218347.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation clears the pending
                                // request, so a later permission result does not act on a stale
                                // item.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // request selects the RingtoneManager type; an unknown code sets nothing but still
            // clears the pending values.
            switch (request) {
                case REQUEST_RINGTONE_PERMISSION:
                    setSoundAsType(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setSoundAsType(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setSoundAsType(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the allowed age in
     * milliseconds. The outcome arrives at PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent;
        intent = new Intent("com.MiviVan.Audio218347.PlaylistManager.action.LOAD", null,
                this, Audio218347_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218347_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the current song follows the item
     * title after a blank line, and the status lines report online state, listeners and bitrate.
     * Without metadata only the title and description are set. Artist, album and year are always
     * cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata meta) {
        String statusPart;
        if ((meta != null) && (meta != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + newLine + newLine + meta.getSongTitle() : item.title;
            statusPart = getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            statusPart += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newLine;
            statusPart += getString(R.string.metadata_peak_listeners, meta.peakListeners) + newLine;
            statusPart += getString(R.string.metadata_max_listeners, meta.maxListeners) + newLine;
            statusPart += getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusPart = "";
        }
        trackInfoShoutcast = statusPart;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posted to the main-thread handler because the metadata callback may run on another thread,
     * while dialog calls and field updates for onPrepareDialog must happen on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog rather than just dismissing it makes the next
                    // request create it afresh, so onPrepareDialog runs again.
                    removeDialog(DIALOG_GET_INFO);
                    fillTrackInfo(item, meta);

                    // reset the offset
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the neutral icon color. SHUFFLE keeps
     * the current drawable and tints it with the accent color, so the color alone marks shuffle as
     * on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int filterColor;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = iconColor;
                    break;

                case SHUFFLE:
                    filterColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's list and then the service's list. The service list is shuffled again
     * only when hasSameOrder returns false against the activity's playlist, or when the activity
     * has none. The mode is stored under PLAYLIST_MODE, and a non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !newPlaylist.hasSameOrder(playlist))) {
                newPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value at once,
                // for example in onPrepareOptionsMenu.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the single or looped repeat icon and tints it: the neutral icon color for OFF and
     * the accent color for ONE_TRACK and ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filterColor;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = iconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    filterColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it at once; the activity's playlist, the
     * indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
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
     * One listener handles both buttons, and it tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The argument means "playing". It is forced to false unless the service plays this playlist,
     * and when true the play button is hidden and the pause button shown.
     */
    private void updatePlayPauseButtons(boolean playButtonVisible) {
        playButtonVisible = playButtonVisible && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise the cache service
     * resolves the name to a path, which is then checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose stream metadata came back empty, so
     * each stream is retried once after it succeeds elsewhere.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user grants this app permission to modify system settings.
     * Request code 50 brings the user back to onActivityResult, which retries
     * setSoundWithPermission with the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.MiviVan"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Gives newPlaylist to the service while keeping its current track. If the service playlist
     * neither matches the activity's playlist nor has the same content as the new one, the method
     * returns and the service keeps its list. For example, if the service plays item X at index 3
     * and X sits at index 5 in the new list, index 5 becomes current there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track that the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index really is
                    // the service's current item; otherwise the item is looked up by identity and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied over so saveListPosition later stores the service's
                // real state for this list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the visible text instead of queuing
     * another toast behind it.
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
     * With -1, the accent is taken from the toolbar theme's primary color, or kept as before if
     * there is no toolbar theme. The icon color is the toolbar theme's secondary color, falling
     * back to the accent. The accent tints the transport buttons and time labels, and the icon
     * color tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tbTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        iconColor = accentColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tbTheme), accentColor);
        }

        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * menuItemId is a playlist index. Storage, playlist, item, live-stream and telephony checks
     * each end in a toast; otherwise SetRingtoneService receives the item, its folder and the
     * type, and reports back through local broadcasts.
     */
    private void setSoundAsType(int menuItemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuItemId)) {
                    item = playlist.getItem(menuItemId);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes position current in the activity's list, then hands the whole list to the service and
     * starts playback at that index through an intent. If the service is not bound yet, the same
     * intent is used to bind it. It relies on recyclerView being set and the adapter holding the
     * same list.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached view makes setTrackTitleText look it up again, and it also lets
            // updatePlaybackUi replace the title with the service's track title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to user-facing labels; any other value throws
     * IllegalArgumentException, so callers pass only those types.
     */
    private String getRingtoneTypeLabel(int type) {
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
     * statusText is updated even when the view cannot be found, so checks against "no track" and
     * the saved instance state keep the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The builder is stored in the manager before the EXPAND request starts, so the service
     * expands that exact seed. The track lists travel as resource ids. The key matches the one
     * onCreate uses for non-expandable playlists.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.MiviVan.Audio218347.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio218347_PlaylistManager.class);

        // we need to save the data that will be expanded later
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio218347/playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        // Without a resource-built track list, this stored seed carries the playlist's key,
        // origin, modes and id to the manager.
        Audio218347_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218347_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218347_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218347_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218347_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218347_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress while the expansion runs; the expanded or ERROR_EXPANDING broadcast
        // collapses it again.
        showRefreshItem();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then runs a pending
     * auto-play. Auto-play happens only when the service is stopped, or paused on another
     * playlist. For example, with autoPlayTrack 4 and the service paused on this same list,
     * nothing starts, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // if we have no adapter create a new one otherwise replace the current playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio218347));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // If asked to autoplay do it now
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }

            // play automatically if stopped or paused on another playlist
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * A named file shared by every instance of this screen, holding the shuffle and repeat modes;
     * the scroll row goes to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
    }

    // the persisted repeat mode, falling back to the playlist and service modes
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // getSavedRepeatMode yields a mode whenever prefs exist, defaulting to OFF, so the
        // playlist and service fallbacks apply only when it returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    // the persisted shuffle mode, falling back to the playlist and service modes
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String current = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(current);
        }
        return mode;
    }

    /**
     * Missing values default to SEQUENTIAL; like the repeat mode, a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String current = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(current);
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the row index written by saveListPosition; 0, the top row, is used when nothing
        // was saved yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION).
     * playlist.playbackState must be non-null when a playlist exists, because name() is called on it.
     */
    private void saveListPosition() {
        // save the visible index of the playlist
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state and current index are stored next to the row under
                        // the keys playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Content comparison, not object identity: a reloaded copy with equal tracks still counts as
     * playing. Always false while the service is unbound or no playlist exists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so true is
     * returned without asking the system.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A device without a TelephonyManager is treated as able to take calls; only a reported phone
     * type of NONE counts as no telephony.
     */
    private boolean isPhoneServiceAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted, writable state counts; read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * If the menu item does not exist yet, progressActive stays true and onCreateOptionsMenu
     * expands it later; otherwise it is expanded now and the flag is cleared.
     */
    private void showRefreshItem() {
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a spinner that was only requested is not shown
     * later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Fetches the seek bar each time and shows either this playlist's live playback, meaning
     * range, position, times, title, seek listener and polling, or a reset idle state. The idle
     * state disables seeking, zeroes the times, shows "no track" and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if our playlist is playing then show the current playback state and track
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title is shown yet or the title
                    // still reads "no track", so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String repText;
                    // -1 from the service means no position yet; the bar and label show the start
                    // instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        repText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        repText = "0:00";
                    }
                    setCurrentTimeText(repText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        repText = TimeFormatter.format(duration);
                    } else {
                        repText = "0:00";
                    }
                    setTotalTimeText(repText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The service seeks only while it plays this list,
                        // though the elapsed label follows the drag even when it does not.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // if not current track, reset the UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // clear the current text and the blinking effect
                setTrackTitleText(getString(R.string.no_track));
                showNowPlayingLabel();

                // unhighlight the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it must be stored there before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        // save the playlist
        Intent intent = new Intent("com.MiviVan.Audio218347.PlaylistManager.action.SAVE", null,
                this, Audio218347_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218347_playlist.json");
        Audio218347_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used whenever the state leaves Paused, so the elapsed time is visible again; without the
     * view, the blinker is left running.
     */
    private void showNowPlayingLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a tap on a row plays that index at once.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu appears only for valid indices. Each entry gets the index as its item id, so
        // onContextItemSelected can find the track again.
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTION_MENU_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as being enabled, which matches the check
            // in setSoundAsType.
            if (ringtoneEnabled && isPhoneServiceAvailable()) {
                menu.add(OPTION_MENU_ID_SELECT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(OPTION_MENU_ID_SELECT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(OPTION_MENU_ID_SELECT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(OPTION_MENU_ID_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218347_activity_title);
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
        // Asks the shared ParentChecker, with the "material" argument, whether the parent screen
        // can be reached.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Code 50 comes back from the system write-settings screen. If writing is now allowed, the
        // pending request goes on to the storage permission step; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play sends the whole playlist with its current index, or index 0 without a playlist.
        // Pause and stop only forward the action, and each needs a bound service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the list's cursor moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
            // effective mode, which may come from preferences.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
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
     * The item id is the playlist index set in onCreateItemContextMenu. -1 marks an item that is not
     * one of these rows, and it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case OPTION_MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            case OPTION_MENU_ID_SELECT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                break;

            case OPTION_MENU_ID_SELECT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;

            case OPTION_MENU_ID_SELECT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                }
                break;

            case OPTION_MENU_ID_SHARE_TRACK:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The text is the track's description. The listening_to fallback with
                            // the display name covers an empty result.
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, defaultColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case OPTION_MENU_ID_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // downloads do not resolve to the same PendingIntent and overwrite each
                        // other's extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;

                        // the intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio218347_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio218347_PlaylistManager.buildLoadIntent(this,
                                "Audio218347_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pending != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same URI, auto-play flag and
                                // PendingIntent go in a DOWNLOAD intent that starts the service.
                                audioCacheService.downloadAudio(trackItem.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case OPTION_MENU_ID_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // Without a binding, a DOWNLOAD intent with auto-play off is used instead
                        // of requestDownload.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;

            case OPTION_MENU_ID_CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case OPTION_MENU_ID_PLAY_TRACK:
            // Playing a cached track uses the same path as normal play; the service decides where
            // the audio comes from.
            case OPTION_MENU_ID_PLAY_CACHED_TRACK:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case OPTION_MENU_ID_PAUSE_TRACK:
                // Pause and stop act only when the long-pressed row is the current track of the
                // list the service is playing; otherwise they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case OPTION_MENU_ID_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case OPTION_MENU_ID_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean invalidateList = false;
                    // For the current track the service also seeks to 0. Either way, the cache
                    // record's value for that URI is set to 0 and the rows are redrawn, but
                    // without a cache service only the current track is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(index), 0);
                        }
                        invalidateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(index), 0);
                        invalidateList = true;
                    }
                    if (invalidateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case OPTION_MENU_ID_REMOVE_TRACK_FROM_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Deletes the cached copy directly when bound, or through a DELETE intent
                        // to the cache service otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for onStart and onStop, which register and
        // unregister the three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218347_activity_title);

        // The transport controls live in a ViewStub that is inflated with the music_controls
        // layout. NO_ID keeps the inflated root's own id, and the stub is hidden if inflation
        // produced no view.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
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

        // recyclerView is used without null checks by several methods, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean isTrackInfo = false;
        // Restores the dialog, title and refresh-action state. The bundle keys, including
        // "LastBad7Html", must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so recreating the activity, for
        // example on rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file. The maximum
        // age is 0 while the track-info dialog is showing or pending, otherwise 24 * 60 * 60 *
        // 1000 = 86,400,000 ms. A list that cannot be expanded is built directly from the four
        // resource arrays and shown at once.
        if (!Audio218347_PlaylistManager.isLoading(this)) {
            // if is expandable start loading the saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218347_track_types, R.array.Audio218347_track_files);
            if (playlistExpandable) {

                // we'll need a refresh option
                needRefreshAction = true;

                long maxAge = showingTrackInfo || isTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            } else {
                // if is not expandable generate the playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio218347/playlist_1";
                builder = builder.fromResources(this, R.array.Audio218347_track_files, R.array.Audio218347_track_titles, R.array.Audio218347_track_descriptions, R.array.Audio218347_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // If the manager is already busy, its broadcast will deliver the playlist. Only the
            // refresh flags are set here, from resources on a fresh start, and the spinner is
            // shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218347_track_types, R.array.Audio218347_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio218347_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // find the banner ad in the layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply theme colors, if possible, defaults otherwise
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. Removing the dialog makes the
                // next request rebuild it, since its preparation is what starts a fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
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
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action shows only when showShareAction is set; the refresh item stays only for
        // expandable playlists, and a spinner requested earlier is applied now.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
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
     * Cancels a running fetch so its callback does not show dialogs on a destroyed activity, and
     * drops the service reference left over from the last binding.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // save current index and playlist state
                saveListPosition();

                // refresh it
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // Prefers the service's current track title and remote URI. Without a service
                // track it describes the list's current item, and if both are empty it falls back
                // to the display name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    // append the URI of a remote track
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = describeTrack(trackItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, defaultColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // processed stays false for the shuffle items, so after the mode changes the
                // superclass's result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so returning from the background can restore
        // it.
        super.onPause();

        saveListPosition();

        // set this here (before onRetainCustomNonConfigurationInstance is called)
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each block shows heading, separator and text only when its field is non-empty,
                // and hides all three otherwise, so the dialog shows only the fields that have
                // values.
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
                        // restore the saved scroll offset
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
        } else if (id == DIALOG_GET_INFO) {
            // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask2
            // unless the URI last failed. Assets are read through a file descriptor, and all other
            // items use StreamInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.AudioLoadListener callback = new StreamInfoTask2.AudioLoadListener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                // Recording the URI makes hasNewHtml false for it, so a second
                                // request for the same stream shows the item's own title and
                                // description without fetching again.
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onLoaded follows with StreamMetadata.empty(), which records the
                                // URI and shows the item's title and description.
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The stream failed last time, so the dialog opens right away with the item's
                    // own fields.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_INFO);
                        // A null result falls back to the fields of the tapped item, so the dialog
                        // always opens. A file without a title tag shows the item's title.
                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info != null ? info.artist : item.artist;
                        trackInfoAlbum = info != null ? info.album : item.album;
                        trackInfoYear = info != null ? info.year : item.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. For example,
                        // folder "audio" and file "a.mp3" open "audio/a.mp3", and with no folder
                        // or an empty folder the file name alone is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Preparing with no pending item, as after a recreation that lost it, removes the
            // progress dialog instead of leaving it spinning.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective modes each time the menu opens, so
        // changes made with the buttons show up there.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // Each grant sets the remembered item as the requested sound type; a denial does
                // nothing. The pending values are cleared in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. If the status is EXPANDED the list is
        // expanded again, and if it is SAVED the saved file is reloaded with a maximum age of one
        // day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio218347_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                // reload the saved file if it is older than a day
                loadPlaylistFile(24 * 60 * 60 * 1000);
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
        // Marks a configuration-change recreation; onPause resets the flag before this is called.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value stays in the field, but it is not written to the bundle.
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.MiviVan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every start gets exactly one registration.
        if (audioServiceReceiver == null) {
            // register the service receiver (only once)
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // register the ringtone receiver (only once)
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // register the playlist manager receiver (only once)
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio218347.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date at once, though the service reference may still be null
        // until the connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless a save is already running, so the manager's
        // file keeps the latest order and modes.
        if (playlistExpandable && !Audio218347_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound when a bind was even requested, matching the paired
        // bindService calls in onStart.
        if (serviceBound || bindRequested) {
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

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultText, int color) {
        // A usable swatch color paints the controls' background. The second value goes to
        // applyThemeColors, where -1 means resolve the accent from the toolbar theme.
        if (defaultText != -1) {
            toolbarColor = defaultText;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the screen layout that onCreate's findViewById calls rely on, including the
        // recycler and the music_controls stub.
        setContentView(R.layout.audio_main);
    }
}
