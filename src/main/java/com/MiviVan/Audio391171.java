/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService handles downloads of single tracks. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Audio391171_PlaylistManager. That manager's local broadcasts swap a new Playlist into this
 * screen and, when the service already plays this screen's list, into the service too. onStart
 * binds both services and registers three local receivers, and onStop unbinds and unregisters
 * them, so broadcasts reach the screen only while it is started. Per-track context menu choices
 * are routed by group id to track-info dialogs, download actions and a permission chain for
 * setting a track as a ringtone, notification or alarm sound. Shuffle and repeat choices are kept
 * in shared preferences and pushed to both the local playlist and the service playlist.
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
import com.MiviVan.Playlist.PlaylistLoader;

/**
 * Acts as its own click listener for the control buttons and as both listeners of the
 * PlaylistAdapter, which refreshTrackList creates with this activity passed in for all three
 * roles.
 */
public class Audio391171 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog. The info dialog shows fields that fillTrackInfo
     * has gathered. The wait dialog starts the actual info fetch from onPrepareDialog, so showing
     * it is what triggers the request.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    // Request codes of the storage permission, one per kind of sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go to ActivityCompat.requestPermissions as request codes and are also stored in
     * pendingRingtoneType; onRequestPermissionsResult and handleRingtoneRequest map them back to
     * RingtoneManager types.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult matches on it to resume a ringtone request after the user returns.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id tells onContextItemSelected which action was picked, while the menu item id
     * carries the track index, so one id space serves every track in the list.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Download, playback and cache groups. Like the groups above, each carries the track index as
     * its menu item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_CACHED = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). It is passed as the maximum age of the
     * saved playlist file when loading, both on a normal start and after a restart.
     */
    private static final long DEFAULT_PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

    /**
     * Key for the first fully visible row. It is stored in the activity's own preferences rather
     * than the instance bundle, so the scroll position survives a full restart.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Bundle key for lastFailedHtml, the stream uri whose info request last failed.
     */
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores progressPending, so a refresh spinner requested before the menu existed is shown
     * again after recreation.
     */
    private static final String KEY_REFRESH_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Written by saveListPosition to the activity preferences, next to the list index, together
     * with the player state below.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_TITLE_TEXT = "StatusText";

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances of this screen because it is static; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.MiviVan.R.array.activity_000_classes);
    }

    private static boolean firstRun = true;

    //
    // Instance variables
    //

    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType declared above, this remembers which track and which
     * request code (1 to 3) are waiting on a storage-permission or write-settings result. Both are
     * reset to -1 whenever such a flow finishes or is refused.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text put into the title view. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or cleared. It is saved in the instance state
     * and shown again in onCreate.
     */
    private String statusText;
    /**
     * ARGB white with alpha 0xDF, used until applyThemeColors replaces it with a theme or toolbar
     * color. accentColor follows the same rule but is used to tint the shuffle and repeat icons in
     * their off state.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set only from onToolbarSwatchReady, when the toolbar reports a background color other than
     * -1.
     */
    private int controlsBackgroundColor;

    /**
     * Refresh menu item whose action view is expanded while a playlist expansion runs. It is null
     * until onCreateOptionsMenu runs, and stays null when needRefresh is false.
     */
    private MenuItem refreshItem;

    /**
     * True when showRefreshItem was called while refreshItem was still null. onCreateOptionsMenu
     * replays the request once the menu exists, and the flag survives recreation through the
     * bundle.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * either directly or when the playlist manager is already busy.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View infoView;
    /**
     * The dialog fields below are filled by fillTrackInfo, restored from the bundle in onCreate
     * and rendered by onPrepareDialog. showingTrackInfo is cleared when the dialog is confirmed or
     * cancelled, so a dismissed dialog is not restored later.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int infoScrollY;

    /**
     * Uri of the last live stream whose info request reported an error. While it matches, a new
     * request for that stream skips the network and shows the dialog with empty metadata. It is
     * kept across recreation.
     */
    volatile String lastFailedHtml;

    // Item whose track info is being fetched
    AudioItem pendingItem;

    // Task fetching the track info
    TrackInfoTask infoTask;

    /**
     * Cached view lookups. titleView is set back to null in onStop and playTrack, so the next
     * setTrackTitle call looks the view up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again on every refreshPlayerControls call and set to null in onStop.
     * progressRunnable stops updating it once it is null.
     */
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is replaced by playlist-manager broadcasts, and by the
     * service's own instance when both are the same list.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingConfig;

    // Which player is used
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * autoPlayTrack comes from the starting intent's AutoPlayTrack extra, with -1 meaning none. It
     * is read only on a fresh start and used at most once, by onServiceConnected or
     * refreshTrackList; autoPlayPending makes those same places play track 0 instead.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * A single Toast is reused by showToast, so quick repeated mode changes replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Filled from ThemeHelper.getThemeColor in onCreate and passed to ThemeHelper.getDisplayName
     * to build the fallback share text.
     */
    int sourceId = -1;
    private int displayRotation = -1;

    /**
     * Flags for the per-track context menu entries. onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Service instance obtained from the binder in onServiceConnected. serviceBound becomes true
     * on connection, and serviceBindRequested becomes true as soon as bindService is called;
     * together they stop onStart from binding twice, and onStop from unbinding when nothing was
     * bound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cache service from the second connection. Actions that find it null fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Background reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles AudioCacheService entries for every playlist track with the files on disk and
     * with the player's state. The Boolean result tells onPostExecute whether the list rows need
     * redrawing. All the state it reads lives on the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        Audio391171 activity;

        /**
         * Walks the playlist once per call. With an audio service present it also rewrites
         * playing, streaming and paused states; without one it only checks that downloaded files
         * exist. Null items are skipped, and the loop ends early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // When caching is disabled, every fileExists test below is false, so pinned
                // entries get unpinned and downloaded entries fall back to NONE.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If the service is playing another playlist, playingItem is the empty item,
                    // so no track in this list counts as the one playing.
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistLen = activity.playlist.size();
                    for (int currTrack = 0; (currTrack < playlistLen) && !isCancelled(); ++currTrack) {
                        AudioItem item = activity.playlist.getItem(currTrack);
                        if (item == null) {
                            continue;
                        }
                        final String key = item.uri;
                        final boolean playing = item.isSameAs(playingItem);

                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A pinned entry whose file is gone, or any pinned entry while caching
                            // is off, is unpinned; a pinned entry whose file is present is left as
                            // it is.
                            if (cacheItem.pinned) {
                                final boolean fileExists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(key, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is pinned when its file exists and
                                // reset to NONE when it does not; either way the rows need a
                                // redraw.
                                final boolean fileExists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }

                            // state was read from cacheItem before the updates above, so this step
                            // sees the state as it was at the start of this iteration.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED track is requested again, but only
                            // when it is downloadable and not a live stream.
                            if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !playing)) {
                                // A PLAYING or STREAMING entry left on a track the service no
                                // longer plays becomes STOPPED. For example, the entry for track 2
                                // while the service plays track 5 of the same list.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                updateNeeded = true;
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while audio runs,
                        // and PAUSED when paused. In any other service state the loop continues
                        // and the entry is left unchanged.
                        if (samePlaylist && playing) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(key, newState);
                            updateNeeded = true;
                        }
                    }
                } else {
                    // Without a service, only file existence is checked. Pinned entries with their
                    // file present, and unpinned entries that are not DOWNLOADED, are skipped and
                    // do not set updateNeeded.
                    final int playlistLen = activity.playlist.size();
                    for (int currTrack = 0; (currTrack < playlistLen) && !isCancelled(); ++currTrack) {
                        AudioItem item = activity.playlist.getItem(currTrack);
                        if (item == null) {
                            continue;
                        }
                        final String key = item.uri;
                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.pinned) {
                                final boolean fileExists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                final boolean fileExists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            updateNeeded = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return updateNeeded;
        }

        /**
         * Does nothing once the task has been cancelled. A null result counts as no change, and
         * the redraw also needs the list and its adapter to exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean updateNeeded = false;
                if (result != null) {
                    updateNeeded = (Boolean) result;
                }
                if (updateNeeded && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts while the screen is started. It reacts only
     * while the service is playing this screen's playlist, so events about another list never
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra carries an AudioService.PlaybackState constant name; valueOf throws
            // IllegalArgumentException for any other name.
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState curState = AudioService.PlaybackState.valueOf(stateText);
                switch (curState) {
                    // A new track is starting: show its title, switch to the pause button and
                    // reset the seek bar and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        Audio391171.this.updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Clears the title unless it already reads no_track, so a stopped player does
                    // not keep showing the last track's name.
                    case Stopped:
                        resetSeekBar();
                        Audio391171.this.updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(com.MiviVan.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerControls sets the seek bar range from the new duration and
                    // starts the one-second position polling.
                    case Playing:
                        refreshPlayerControls();
                        Audio391171.this.updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused: show the play button and make the elapsed time blink.
                    case Paused:
                        Audio391171.this.updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows show a per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which
                // refreshPlayerControls sets from getDuration; TimeFormatter turns it into the
                // elapsed-time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A real text that arrives while the
                // service is stopped and the title was already set to something other than
                // no_track blanks the title instead.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(com.MiviVan.R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(com.MiviVan.R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message leaves the
                // title alone.
                String errorText = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's list, a missing file triggers an expansion, and errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old playlist. The service gets the new list only when it had none or was playing
                // this screen's previous list.
                boolean updatePlayingList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap. Saved preferences win, and the fallback still
                // sees the old playlist, so a freshly loaded list never overrides the user's last
                // shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio391171_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state into the new list when
                    // both lists are the same, then hands it to the service.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Writes the loaded list back to the manager's file, so the state just applied
                    // to it is kept.
                    savePlaylistState();
                    if (updatePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except that it does not save here (the expand
                // request already asked the manager to save) and it does not refresh the player
                // controls.
                boolean updatePlayingList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio391171_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (updatePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.MiviVan.Audio391171.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING changes the
                // screen, by stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the ringtone service's two result actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MiviVan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only for a non-null url that differs from the last failed stream. For example, with
     * lastFailedHtml set to uri A, A gives false and B gives true; a null url always gives false.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return (url != null) && !url.equals(lastFailedHtml);
    }

    /**
     * Cache entries hold file names, so the bound cache service is needed to turn a name into a
     * full path. A missing service, or a null or empty name, means no file.
     */
    private boolean isCachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The metadata counts as present only when it is not null and not the shared
     * StreamMetadata.empty() instance (an identity check), so callers pass empty() to mean no
     * stream statistics. Artist, album and year are always cleared, which hides those sections in
     * the dialog.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; with no song title the item title is used alone.
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each formatted from a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? com.MiviVan.R.string.metadata_status_online
                            : com.MiviVan.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.MiviVan.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(com.MiviVan.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(com.MiviVan.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(com.MiviVan.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the fetch references right away, so a later cancel of the wait dialog finds no task.
     * The dialog work is posted to the main-thread handler because fetch callbacks may run off the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed, not dismissed, so the next showDialog call
                    // creates it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state when both lists are the same. When the service plays a different list, it returns
     * early and leaves the service list untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index transfer is skipped when the service list already matches this screen's
                // playlist; then only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by item and then by uri; -1 means not found.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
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
     * soundType is a RingtoneManager TYPE_ constant. Live streams, missing items, a missing
     * playlist, missing external storage and, for ringtones only, devices without telephony each
     * end with a toast. Otherwise SetRingtoneService receives the item, folder and type, and its
     * result comes back as a local broadcast.
     */
    private void setAsSound(int track, int soundType) {
        if (!isStorageMounted()) {
            String text = getString(com.MiviVan.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String errorText = getString(com.MiviVan.R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));

                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed without telephony; only the
                // ringtone type is refused.
                if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, com.MiviVan.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, com.MiviVan.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName() {
        String activityType = "Audio";

        // Always "audio_event": "Audio" lowercased plus the suffix.
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Builds "Title (Artist, Album, Year)" with missing parts left out, and adds a space and the
     * uri when the item has a url. For example, title "Song", no artist, album "LP" and year
     * "1999" give "Song (LP, 1999)". An item without a title falls back to its uri, and the result
     * is always wrapped in the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String trackTitle;
        String listeningLabel = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (albumYear != null) && (albumYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle += artistName;
                        if (hasAlbum) {
                            trackTitle += (", " + albumName);
                        }
                        if (hasYear) {
                            trackTitle += (", " + albumYear);
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasYear) {
                            trackTitle += (", " + albumYear);
                        }
                    } else if (hasYear) {
                        trackTitle += albumYear;
                    }
                    trackTitle += ")";
                    title = trackTitle;
                }
                if (item.hasUrl()) {
                    listeningLabel = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningLabel = title;
                }
            } else {
                // Untitled items are described by their uri; if that is empty too, the label stays
                // "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningLabel = item.uri;
                }
            }
        }
        trackTitle = getString(com.MiviVan.R.string.listening_to, listeningLabel);
        return trackTitle;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built by onCreateItemContextMenu use the track index as their id, so -1 marks an
        // item this screen did not create, and it goes to the superclass.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Only records the item and shows the wait dialog; onPrepareDialog starts the fetch
            // for pendingItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem infoItem = playlist.getItem(track);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // From API 23 on, writing the system sound settings needs a separate grant,
                    // obtained through the settings screen. That path resumes in onActivityResult,
                    // while the storage-permission path resumes in onRequestPermissionsResult.
                    if (canWriteSystemSettings()) {
                        handleRingtoneRequest(REQUEST_SET_RINGTONE, track);
                    } else {
                        handleWriteSettingsRequest(REQUEST_SET_RINGTONE, track);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        handleRingtoneRequest(REQUEST_SET_NOTIFICATION, track);
                    } else {
                        handleWriteSettingsRequest(REQUEST_SET_NOTIFICATION, track);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        handleRingtoneRequest(REQUEST_SET_ALARM, track);
                    } else {
                        handleWriteSettingsRequest(REQUEST_SET_ALARM, track);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(track);
                        if (shareItem != null) {
                            // If the built text is empty, the share text falls back to the display
                            // name resolved from sourceId.
                            String message = getListeningText(shareItem);
                            if (message.length() == 0) {
                                message = getString(com.MiviVan.R.string.listening_to, ThemeHelper.getDisplayName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, com.MiviVan.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.MiviVan.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    // Live streams and items that cannot be downloaded are ignored without a
                    // message.
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // because Android reuses an existing PendingIntent whose request code and
                        // intent match, even when the extras differ.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                                AudioService.class);
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix and a PendingIntent that reloads the saved playlist file,
                        // so the service can play the download even after this screen is gone.
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio391171_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio391171_PlaylistManager.createLoadIntent(this,
                                "Audio391171_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service takes the download with autoplay directly;
                            // without it, the same request is sent as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (cacheService != null) {
                                cacheService.downloadAudio(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.MiviVan.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        // Same fallback as above: a start intent when unbound, a direct request
                        // when bound; no autoplay in either case.
                        if (cacheService == null) {
                            intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(downloadItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; if it is not bound, nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cancelledItem = playlist.getItem(track);
                    if (cancelledItem != null) {
                        cacheService.cancelDownload(cancelledItem.uri);
                    }
                }
                break;

            // Both playback groups start the same path through playTrack, which hands this
            // screen's playlist to the service.
            case MENU_GROUP_PLAY_CACHED:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only to the track the service is on, in this screen's
                // playlist; for any other track the menu choice does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case MENU_GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    // For the current track the player seeks to 0 and the cache entry's value is
                    // reset. For other tracks only the cache value is reset, which needs the bound
                    // cache service. Rows redraw only when one of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(track), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(track), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(track);
                    if (deletedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", deletedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(deletedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its guards stopped it from doing anything.
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int track) {
        // Nothing is added for an invalid index, so no menu appears for it. The ringtone entry
        // also needs telephony, matching the check in setAsSound.
        if ((playlist != null) && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, track, 0, com.MiviVan.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.MiviVan.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(MENU_GROUP_RINGTONE, track, 0, com.MiviVan.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, track, 0, com.MiviVan.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, track, 0, com.MiviVan.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, track, 0, com.MiviVan.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the saved ringtone
     * request, and handleRingtoneRequest then clears the pending fields itself. A refusal only
     * clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result comes from the ACTION_MANAGE_WRITE_SETTINGS
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSystemSettings()) {
                    int requestType = pendingRingtoneType;
                    int track = pendingTrackIndex;
                    if ((requestType != -1) && (track != -1)) {
                        handleRingtoneRequest(requestType, track);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Will inflate the layout from XML and attach it to the root view
        setContentView(com.MiviVan.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(com.MiviVan.R.string.Audio391171_activity_title);
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum accepted age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final String FILENAME = "Audio391171" + "_" + "playlist.json";

        Intent intent = new Intent("com.MiviVan.Audio391171.PlaylistManager.action.LOAD", null, this, Audio391171_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void applyThemeColors(int color) {
        // A color of -1 means none was supplied, and the primary color of the toolbar theme is
        // used instead; if that theme cannot be resolved, iconColor keeps its previous value.
        if (color != -1) {
            iconColor = color;
        } else {
            int styleId = ThemeUtils.resolveResourceId(this, com.MiviVan.R.attr.toolbar_theme);
            if (styleId != 0) {
                Context themeResId = ThemeUtils.resolveTheme(this, styleId);
                iconColor = ThemeUtils.getPrimaryColor(themeResId);

            }
        }
        // Set the accent color based on the toolbar theme
        accentColor = iconColor;
        // The accent comes from the toolbar theme's secondary color with iconColor as its
        // fallback; it tints the shuffle and repeat icons, which updateShuffleIcon and
        // updateRepeatIcon then re-tint by mode.
        int styleId = ThemeUtils.resolveResourceId(this, com.MiviVan.R.attr.toolbar_theme);
        if (styleId != 0) {
            Context themeResId = ThemeUtils.resolveTheme(this, styleId);
            accentColor = ThemeUtils.getSecondaryColor(themeResId, iconColor);
        }
        ImageButton button = (ImageButton) findViewById(com.MiviVan.R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton) findViewById(com.MiviVan.R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.MiviVan.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(com.MiviVan.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        button = (ImageButton) findViewById(com.MiviVan.R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageButton) findViewById(com.MiviVan.R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageButton) findViewById(com.MiviVan.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.MiviVan.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        if (sharedPref != null) {
            int index = sharedPref.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when one row is taller than the list;
            // 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, the list
     * gets its layout manager before any adapter is set, and the saved state is restored before
     * deciding between loading the playlist and building it. The theme colors are applied last,
     * once every control exists.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.MiviVan.R.string.Audio391171_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.MiviVan.R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.MiviVan.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);

            View stubView = stub.inflate();

            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.MiviVan.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.MiviVan.R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.MiviVan.R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.MiviVan.R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.MiviVan.R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;

        // trackInfoPending is true when the info dialog was showing or a fetch was running, and it
        // is used below to choose the playlist load timeout.
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean(KEY_SHOW_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedHtml = savedState.getString(KEY_LAST_HTML);
            pendingItem = (AudioItem) savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(KEY_TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean(KEY_REFRESH_ACTION_PENDING);
            needRefresh = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Autoplay extras are read only on a fresh start, so recreating the activity after
        // rotation does not start playback again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation; the service connection and refreshTrackList read it.
        autoPlayPending = false;

        // When the manager is idle, this creation decides how the list is obtained. When it is
        // already loading or expanding, its broadcast will deliver the list.
        if (!Audio391171_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.MiviVan.R.array.Audio391171_track_types, com.MiviVan.R.array.Audio391171_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A fresh screen accepts a saved file up to 24 hours old. With a track-info dialog
                // showing or pending, 0 is passed instead.
                long timeout = !showingTrackInfo && !trackInfoPending ? DEFAULT_PLAYLIST_EXPIRATION_MILLISECS : 0L;
                loadPlaylistFile(timeout);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio391171/playlist_19";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, com.MiviVan.R.array.Audio391171_track_files,
                        com.MiviVan.R.array.Audio391171_track_titles,
                        com.MiviVan.R.array.Audio391171_track_descriptions,
                        com.MiviVan.R.array.Audio391171_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id. isSameAs checks between this
                // screen and the service depend on it.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the bundle already supplied it. The spinner is shown only for an
            // expansion.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.MiviVan.R.array.Audio391171_track_types, com.MiviVan.R.array.Audio391171_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio391171_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Adjust the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The rotation at creation time is recorded in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme defaults; onToolbarSwatchReady may apply the toolbar's colors
        // later.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once and then reused until removeDialog, while onPrepareDialog fills
     * it in before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(com.MiviVan.R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is neither
                // saved nor shown again after recreation.
                Dialog alertDialog = new AlertDialog.Builder(this).setTitle(com.MiviVan.R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = alertDialog;
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.MiviVan.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops a running fetch and removes the dialog,
                        // so the next request builds it from scratch. If no task is running, the
                        // dialog is just cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.MiviVan.R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.MiviVan.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.MiviVan.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.MiviVan.R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(com.MiviVan.R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.MiviVan.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.MiviVan.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always just shows the no_current_track toast.
            case com.MiviVan.R.id.goto_current_track:
                Toast.makeText(this, com.MiviVan.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, because the rebuilt list restores it when the
            // manager's broadcast arrives.
            case com.MiviVan.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.MiviVan.R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices leave handled false, so the superclass also receives these
                // items.
                handled = false;
                break;

            case com.MiviVan.R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case com.MiviVan.R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.MiviVan.R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.MiviVan.R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.MiviVan.R.id.share:
                String listeningLabel = "";

                // When the service has a track, the share text is its title (unless that is
                // no_track) followed by its url. Otherwise the current item of this screen's
                // playlist is described, and an empty result falls back to the display name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(com.MiviVan.R.string.no_track))) {
                        listeningLabel = getString(com.MiviVan.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (listeningLabel.length() > 0) {
                            listeningLabel += " ";
                        }
                        listeningLabel += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningLabel = getListeningText(playlist.getCurrentItem());
                }
                if (listeningLabel.length() == 0) {
                    listeningLabel = getString(com.MiviVan.R.string.listening_to, ThemeHelper.getDisplayName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningLabel);
                startActivity(shareIntent);
                handled = true;
                break;

            case com.MiviVan.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            default:
        }
        // The superclass sees an item only when no case above set handled.
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the list position is stored even if the process is killed
        // afterwards.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog it fills each section from the fields, hiding empty ones. For the wait
     * dialog it starts the fetch that fits the item: a live stream, a bundled asset or a remote
     * file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (infoView != null)) {
                    TextView text = (TextView) infoView.findViewById(com.MiviVan.R.id.title_text);
                    if (text != null) {
                        String label = (infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(com.MiviVan.R.string.track_has_no_title);
                        text.setText(label);
                    }
                    // Each section has a heading, a line and a value. All three are shown when the
                    // field has text and hidden with GONE otherwise; album, year, stream
                    // statistics and description below follow the same pattern.
                    View heading = infoView.findViewById(com.MiviVan.R.id.artist_heading);
                    View field = infoView.findViewById(com.MiviVan.R.id.artist_line);
                    TextView value = (TextView) infoView.findViewById(com.MiviVan.R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(infoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(com.MiviVan.R.id.album_heading);
                    field = infoView.findViewById(com.MiviVan.R.id.album_line);
                    value = (TextView) infoView.findViewById(com.MiviVan.R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(infoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(com.MiviVan.R.id.year_heading);
                    field = infoView.findViewById(com.MiviVan.R.id.year_line);
                    value = (TextView) infoView.findViewById(com.MiviVan.R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(infoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(com.MiviVan.R.id.shoutcast_heading);
                    field = infoView.findViewById(com.MiviVan.R.id.shoutcast_line);
                    value = (TextView) infoView.findViewById(com.MiviVan.R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(infoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(com.MiviVan.R.id.description_heading);
                    field = infoView.findViewById(com.MiviVan.R.id.description_line);
                    value = (TextView) infoView.findViewById(com.MiviVan.R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(infoDescription);
                            value.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(com.MiviVan.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have no height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // With no pending item, the wait dialog is removed through a posted runnable,
                // which runs after this showDialog call has returned.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A stream whose last request failed is not fetched again; its dialog
                        // opens at once with empty metadata.
                        if (isDifferentFromLastFailed(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.AudioLoadListener callback = new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public void onLoaded(StreamMetadata infoObject) {
                                    StreamMetadata info = (StreamMetadata) infoObject;
                                    // A null result becomes StreamMetadata.empty(), which
                                    // fillTrackInfo treats as no stream statistics.
                                    showTrackInfo(item, info != null ? info : StreamMetadata.empty());
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the stream so the next request shows the info without fetching;
                                    // onLoaded follows with StreamMetadata.empty().
                                    lastFailedHtml = item.uri;
                                }
                            };
                            // Can only execute once! A new instance is required for each execution!
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // File and asset info goes to Audio391171TrackInfoReadyListener, after the
                        // references have been cleared so a late cancel finds nothing to stop.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                new Audio391171TrackInfoReadyListener(Audio391171.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String folder;
                                String path = item.uri;
                                // With no folder the uri is used as the asset path; otherwise they
                                // are joined, for example folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                if ((playlist == null) || (playlist.folder == null) || "".equals(playlist.folder)) {
                                    folder = path;
                                } else {
                                    folder = playlist.folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(folder));
                            } catch (IOException ioEx) {
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own title and description.
                                ioEx.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Marks the shuffle and repeat radio items that match the current modes, so the menu
        // reflects choices made with the control buttons as well.
        item = menu.findItem(com.MiviVan.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? com.MiviVan.R.id.shuffle_mode_off
                        : com.MiviVan.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.MiviVan.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = com.MiviVan.R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = com.MiviVan.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = com.MiviVan.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 map to the ringtone, notification and alarm types. A denied or
            // empty result does nothing, and there is no message for it.
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an expanded status triggers a new expansion,
        // and a saved status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio391171_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DEFAULT_PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // AudioItem is stored as a Parcelable, so a fetch that was running resumes through the
        // wait dialog after recreation.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_HTML, lastFailedHtml);
        outState.putBoolean(KEY_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the bundle gets no scroll entry.
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(com.MiviVan.R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_REFRESH_ACTION_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_TITLE_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together and unbound together in onStop; this guard keeps a
        // second start from binding again before the first bind is released.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.MiviVan.audio.action.START", null, this,
                    AudioService.class);

            serviceIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // extra go with this binding intent.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.MiviVan.Audio391171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.MiviVan.Audio391171.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Called even before a service is connected; with no service it shows the no_track state,
        // and onServiceConnected refreshes again later.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when no save or expansion is running, so a running manager
        // job is not overlapped by another write.
        if (playlistExpandable && !Audio391171_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are released together, matching the paired bind in onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // With the views set to null, a progressRunnable already posted stops at its seekBar check
        // instead of updating a stopped screen.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch, so its callback no longer touches this instance after it is
        // destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        // -1 means the toolbar gave no background color, and the controls keep their own
        // background.
        if (toolbarBgColor != -1) {
            controlsBackgroundColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(com.MiviVan.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and asks it to play the current
            // index, or track 0 when there is no playlist.
            if (id == com.MiviVan.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.MiviVan.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == com.MiviVan.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == com.MiviVan.R.id.prev) {
                // When the service plays this list, prev and next are handled by the service.
                // Otherwise only the local current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.MiviVan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.MiviVan.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.MiviVan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.MiviVan.R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast for each change.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.MiviVan.R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.MiviVan.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.MiviVan.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.MiviVan.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.MiviVan.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(com.MiviVan.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the title view is missing, so the text can still be
     * saved and shown after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.MiviVan.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int id) {
        int soundNameId;
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameId = com.MiviVan.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameId = com.MiviVan.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundNameId = com.MiviVan.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }

        String label = getString(soundNameId);

        return label;
    }

    /**
     * No TelephonyManager counts as having phone service; otherwise the device must report a phone
     * type other than NONE.
     */
    private boolean hasPhoneService() {
        boolean status;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            status = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Below API 23 writing the settings needs no runtime grant, so the result is always true
     * there.
     */
    private boolean canWriteSystemSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;

        boolean status = true;
        if (sdkVersion >= 23) {
            status = Settings.System.canWrite(this);
        }
        return status;
    }

    /**
     * Stores the pending request, then either shows the rationale dialog or asks for storage
     * permission directly, using the request type as the request code. When permission is already
     * granted, it maps the type to a RingtoneManager type, sets the sound at once and clears the
     * pending fields.
     */
    private void handleRingtoneRequest(final int requestType, final int track) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(com.MiviVan.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // default sits before the negative case and falls through to it,
                                // so every button other than positive clears the pending request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType when
                                        // the button is pressed, and onRequestPermissionsResult
                                        // maps it back.
                                        ActivityCompat.requestPermissions(Audio391171.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system page where the user can let this package change system settings. Its result
     * comes back to onActivityResult with code 50, and cancelling the dialog clears the pending
     * request.
     */
    private void handleWriteSettingsRequest(final int requestType, final int track) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = track;

        final String message = getString(com.MiviVan.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri = Uri.parse("package:com.MiviVan");
                                intent.setData(packageUri);
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this screen's list; in
        // any other case the play button shows. For example, playing true while the service plays
        // another list still shows play.
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.MiviVan.R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.MiviVan.R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu does not exist yet, only the request is remembered; onCreateOptionsMenu acts on
     * it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    /**
     * False when no service is bound or no playlist exists; otherwise the service's list must be
     * the same list as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With no service, or with the service playing another list, the controls are reset to an
     * idle, disabled state. Otherwise the range, time, title and button come from the service, and
     * a seek listener is attached.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(com.MiviVan.R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.MiviVan.R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when there is none yet or it reads no_track,
                    // so a title set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.MiviVan.R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling only while audio runs; the runnable posts
                        // itself again for as long as playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // setOnSeekBarChangeListener replaces any earlier listener, so repeated refreshes
                // do not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the list the service is playing; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.MiviVan.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Marks the track as the current one and asks the audio service to play it,
     * binding to the service first if it is not bound yet.
     *
     * @param track the index of the track that will be played
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The current index is set even when the service is missing, so the rows still show
            // the selection.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track must exist in the adapter and the service must be connected, otherwise nothing
        // is sent to the service.
        if (((adapter != null) ? (AudioItem) adapter.getItem(track) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", track);
            startService(playIntent);
            // Forces the next title update to look the view up again.
            titleView = null;
            // Without a bound connection it binds with the play intent and returns;
            // onServiceConnected then performs the control refresh.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.MiviVan.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.MiviVan.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The adapter is created on the first call and later just given the new playlist. After the
     * scroll position is restored, any pending autoplay runs once when the service is stopped, or
     * paused on a different list.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.MiviVan.R.layout.audio_list_row_audio391171));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // An explicit autoplay track is cleared even when it did not play, for example because
            // the service was already busy with this list.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending this returns early; the flag is already false in that case.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the shuffle and repeat modes, apart from the activity's own preferences, which hold
     * the list position.
     */
    private SharedPreferences getAppPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.MiviVan.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The default is SEQUENTIAL when nothing is saved; a stored name that is not a ShuffleMode
     * constant makes valueOf throw. Null is returned only when no preferences are available.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            final String STORE_KEY = "PLAYLIST_MODE";
            String name = prefs.getString(STORE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Same rules as for shuffle, with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            final String STORE_KEY = "REPEAT_MODE";
            String name = prefs.getString(STORE_KEY, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * A saved preference wins; otherwise the value falls back to the playlist, then the service,
     * then SEQUENTIAL.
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
     * Same fallback order as getShuffleMode, ending at OFF.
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

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and the other modes the plain repeat drawable. OFF is
     * tinted with accentColor and the two active modes with iconColor, so the active state shows
     * in the color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(com.MiviVan.R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, com.MiviVan.R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then the local playlist, then the icon and the preferences.
     * The toast appears only for a non-empty text, so menu choices, which pass null, change the
     * mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to iconColor; SEQUENTIAL resets
     * the drawable and uses accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(com.MiviVan.R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(com.MiviVan.R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is reshuffled each time SHUFFLE is chosen. The service list is reshuffled
     * only when its order differs from the local one, so when both are the same instance it is not
     * shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;

            boolean mustShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (mustShuffle && ((playlist == null) || !curPlaylist.hasSameOrder(playlist))) {
                curPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }


    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }


    /**
     * Created while the activity is constructed, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the position once per second while audio plays. It stops once the service is not
     * playing, the service is gone, or onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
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
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // The toast is created with empty text and then reused for every message.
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
     * The playlist is handed to the manager through its static setter before the SAVE request
     * starts; the service saves whatever is current then.
     */
    private void savePlaylistState() {
        final String FILENAME = "Audio391171" + "_" + "playlist.json";
        // Will save the playlist to the file
        Intent intent = new Intent("com.MiviVan.Audio391171.PlaylistManager.action.SAVE", null, this, Audio391171_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", FILENAME);
        Audio391171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty playlist with this screen's key, id and modes in the manager, then asks it
     * to fill that list from the resource arrays and save it afterwards. The application context
     * is used for the intent, and the spinner runs until the EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        final String FILENAME = "Audio391171" + "_" + "playlist.json";
        Intent intent = new Intent("com.MiviVan.Audio391171.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio391171_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio391171/playlist_19";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio391171_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", com.MiviVan.R.array.Audio391171_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", com.MiviVan.R.array.Audio391171_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.MiviVan.R.array.Audio391171_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.MiviVan.R.array.Audio391171_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; once the service is
            // connected, the controls refresh at once and a paused track starts blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // When the service already holds the same non-empty list, this screen adopts the
            // service's instance so indexes and states match. When the service holds nothing, it
            // gets this screen's list. A different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist initialPlaylist = audioService.getPlaylist();

                if ((initialPlaylist != null) && (initialPlaylist.size() != 0)) {
                    if (playlist.isSameAs(initialPlaylist)) {
                        playlist = initialPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(initialPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay runs here when the service connects after the playlist was built, and
                // refreshTrackList covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service switches to the shared cache file and merges this
            // screen's own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio391171_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };


    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id; cancelling the
        // dialog calls the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Stops the blinking of the current time and shows it again
    private void resetTimeBlink() {
        // Needs the time view to exist; it then stops the blinker and makes the time visible
        // again, whatever the last blink left it as.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while the playback is paused
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the time and the next
     * one shows it again.
     */
    private boolean timeVisible = false;

    /**
     * Each time BlinkController runs this runnable, the elapsed-time label flips between visible
     * and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

}
